/*
 * Declares the feature-layer queries a dialect answers: each method takes the layer and a
 * parameter object and returns either one result record or an iterator of records. The interface
 * is AutoCloseable, so a caller such as the example host opens the dialect in try-with-resources
 * and consumes the returned iterators inside that block.
 */
package com.esri.ads.dialect;

import java.util.Iterator;

import com.esri.ads.dialect.featurelayer.IClassificationParameters;
import com.esri.ads.dialect.featurelayer.ICountParameters;
import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.ISummaryBinsParameters;
import com.esri.ads.dialect.results.Count;
import com.esri.ads.dialect.results.CountOrExtent;
import com.esri.ads.dialect.results.Feature;
import com.esri.ads.dialect.results.FrequencyRecord;
import com.esri.ads.dialect.results.StatisticsRecord;
import com.esri.ads.dialect.results.UniqueValueRecord;

/**
 * Queries on feature layers.
 */
public interface IFeatureLayerSupport extends AutoCloseable
{
	Count countOnly(IFeatureLayer featureLayer, ICountParameters parameters);

	/**
	 * Returns one combined record for count and extent requests, as the parameters ask.
	 */
	CountOrExtent countOrExtent(IFeatureLayer featureLayer, IFeatureLayerParameters parameters);

	/**
	 * In the example host, loadData consumes this iterator directly, fed by parameters built with
	 * where, outFields * and returnGeometry true.
	 */
	Iterator<Feature> query(IFeatureLayer featureLayer, IFeatureLayerParameters parameters);

	Iterator<Feature> queryDistinct(IFeatureLayer featureLayer, IFeatureLayerParameters parameters) throws Exception;

	Iterator<Integer> objectIds(IFeatureLayer featureLayer, IFeatureLayerParameters parameters);

	Iterator<Feature> outStatistics(IFeatureLayer featureLayer, IFeatureLayerParameters parameters) throws Exception;

	/**
	 * Looks up one feature by an id passed as a long.
	 */
	Feature feature(IFeatureLayer featureLayer, long featureId);

	Iterator<FrequencyRecord> classificationFrequency(IFeatureLayer featureLayer, IClassificationParameters parameters);

	Iterator<UniqueValueRecord> classificationUniqueValues(IFeatureLayer featureLayer, IClassificationParameters parameters);

	StatisticsRecord classificationStatistics(IFeatureLayer featureLayer, IClassificationParameters parameters) throws Exception;

	/**
	 * Unlike the other methods, takes raw string parameters (see ISummaryBinsParameters) instead
	 * of parsed conditions.
	 */
	Iterator<Feature> generateBins(IFeatureLayer featureLayer, ISummaryBinsParameters parameters);
}
