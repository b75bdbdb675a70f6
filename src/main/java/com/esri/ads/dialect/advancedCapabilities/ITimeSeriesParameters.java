package com.esri.ads.dialect.advancedCapabilities;

import java.util.List;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IOutStatistic;

/**
 * Parameters of a time series; getTimeSeriesType() gives the interval.
 */
public interface ITimeSeriesParameters
{
	IField getField();

	List<IField> getGroupByFields();

	List<IOutStatistic> getStatistics();

	esriTimeInterval getTimeSeriesType();

	long getStartTime();

	long getEndTime();
}
