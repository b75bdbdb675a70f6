/*
 * Declares a dialect's analytic queries, each taking a feature layer and a parameter object and
 * returning a JDBC ResultSet. The example host casts its dialect to this type and copies each row
 * into a JSON object keyed by column label.
 */
package com.esri.ads.dialect;

import java.sql.ResultSet;

import com.esri.ads.dialect.advancedCapabilities.IBoxPlotParameters;
import com.esri.ads.dialect.advancedCapabilities.IHistogramParameters;
import com.esri.ads.dialect.advancedCapabilities.ITimeSeriesParameters;
import com.esri.ads.dialect.featurelayer.IFeatureLayer;

/**
 * Analytic queries of a dialect.
 */
public interface IAdvancedCapabilities
{
	ResultSet histogram(IFeatureLayer featureLayer, IHistogramParameters parameters) throws Exception;

	ResultSet timeseries(IFeatureLayer featureLayer, ITimeSeriesParameters parameters) throws Exception;

	ResultSet boxPlot(IFeatureLayer featureLayer, IBoxPlotParameters parameters) throws Exception;
}
