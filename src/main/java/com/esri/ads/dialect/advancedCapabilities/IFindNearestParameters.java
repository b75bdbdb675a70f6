package com.esri.ads.dialect.advancedCapabilities;

/**
 * Parameters of a find-nearest query.
 */
public interface IFindNearestParameters
{
	double getDistance();

	int getLimit();

	boolean isSameSource();
}
