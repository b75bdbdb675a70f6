/*
 * Holds the parameters of a time-series request in final fields: the time field, group-by fields,
 * output statistics, interval, and start and end bounds. They come either from explicit arguments
 * or from a TimeSeries view type, and are read back through the ITimeSeriesParameters getters.
 */
package com.esri.ads2.queries.impl.timeseries;

import com.esri.ads.dialect.advancedCapabilities.ITimeSeriesParameters;
import com.esri.ads.dialect.advancedCapabilities.esriTimeInterval;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IOutStatistic;
import com.esri.ads2.view.viewtypes.impl.TimeSeries;

import java.util.List;

public class TimeSeriesParameters implements ITimeSeriesParameters {
	
	final IField field;  // timefield
	final List<IField> groupByFields; 
	final List<IOutStatistic> outStatistics;
	/**
	 * The interval is exposed through getTimeSeriesType rather than through a getter named after
	 * the field.
	 */
	final esriTimeInterval timeInterval;
	/**
	 * Start and end are raw longs, and nothing here checks that startTime lies below endTime.
	 */
	final long startTime;
	final long endTime;
	
	public TimeSeriesParameters (IField field, List<IField>groupByFields, List<IOutStatistic>outStatistics, 
			esriTimeInterval timeInterval, long startTime, long endTime) {
		this.field = field;
		this.groupByFields = groupByFields;
		this.outStatistics = outStatistics;
		this.timeInterval = timeInterval;
		this.startTime = startTime;
		this.endTime = endTime;

	}
	/**
	 * Stores the references returned by the TimeSeries getters as they are; the lists are not
	 * copied here.
	 */
	public TimeSeriesParameters (TimeSeries type) {
		this.field = type.getField();
		this.groupByFields = type.getGroupByFields();
		this.outStatistics = type.getOutStatistics();
		this.timeInterval = type.getTimeInterval();
		this.startTime = type.getStartTime();
		this.endTime = type.getEndTime();

	}
	public IField getField() {
		return this.field;
	}
	public List<IField> getGroupByFields() {
		return this.groupByFields;
	}
	
	public List<IOutStatistic> getStatistics() {
		return this.outStatistics;
	}
	public esriTimeInterval getTimeSeriesType() {
		return this.timeInterval;
	}
	public long getStartTime() {
		return this.startTime;
	}
	public long getEndTime() {
		return this.endTime;
	}



}
