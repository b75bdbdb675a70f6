/*
 * Histogram input: the value field, a bin count and a min and max range.
 */
package com.esri.ads.dialect.advancedCapabilities;

import com.esri.ads.dialect.featurelayer.IField;

/**
 * Parameters of a histogram.
 */
public interface IHistogramParameters
{
	IField getField();

	int getBins();

	double getMin();

	double getMax();
}
