package com.esri.ads.dialect.advancedCapabilities;

/**
 * Time series intervals; the names are the "timeInterval" values of a view.
 */
public enum esriTimeInterval
{
	microseconds,
	milliseconds,
	second,
	minute,
	hour,
	day,
	week,
	month,
	quarter,
	year,
	decade,
	century,
	millennium
}
