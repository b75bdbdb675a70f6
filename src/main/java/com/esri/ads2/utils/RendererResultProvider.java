/*
 * Adapts a feature layer dialect to the renderer's QueryResultProvider. Each callback runs the
 * matching classification query with the layer and classification parameters fixed at
 * construction, then copies the returned records into renderer data types. Any exception from the
 * query or the copying is rethrown as a RendererException carrying an error code, so callers see a
 * single exception type.
 */
package com.esri.ads2.utils;

import com.esri.ads.dialect.IFeatureLayerSupport;
import com.esri.ads.dialect.featurelayer.IClassificationParameters;
import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.results.FrequencyRecord;
import com.esri.ads.dialect.results.StatisticsRecord;
import com.esri.ads.dialect.results.UniqueValueRecord;
import com.esri.common.renderer.QueryResultProvider;
import com.esri.common.renderer.RendererErrorCode;
import com.esri.common.renderer.RendererException;
import com.esri.common.renderer.data.ClassFreqRecord;
import com.esri.common.renderer.data.ClassUniqueValRecord;
import com.esri.common.renderer.data.ClassificationStatistics;
import com.esri.common.renderer.esriClassificationType;
import com.esri.common.renderer.esriNormalizationType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RendererResultProvider implements QueryResultProvider {
  /**
   * The three fields are set only by the constructor and are shared by every query this provider
   * issues.
   */
  IFeatureLayerSupport dialect;
  IClassificationParameters params;
  IFeatureLayer featureLayerInfo;

  public RendererResultProvider(IFeatureLayerSupport dialect, IClassificationParameters params, IFeatureLayer featureLayerInfo) {
    this.params = params;
    this.dialect = dialect;
    this.featureLayerInfo = featureLayerInfo;
  }

  /**
   * Reads min, max, sum, average and standard deviation from one statistics record, and failures
   * use CLASSIFICATION_QUERY_ERROR.
   */
  @Override
  public ClassificationStatistics classificationStatistics(esriClassificationType classificationType, esriNormalizationType normalizationType, String normalizationField, String classificationField) throws RendererException {
    ClassificationStatistics retVal = null;
    try {
      StatisticsRecord stats = dialect.classificationStatistics(featureLayerInfo, params);
      retVal = new ClassificationStatistics(
              stats.min(), stats.max(), stats.sum(), stats.avg(), stats.stddev()
      );
    } catch (Exception ex) {
      throw new RendererException(RendererErrorCode.CLASSIFICATION_QUERY_ERROR, ex);
    }
    return retVal;
  }

  @Override
  public List<ClassFreqRecord> classificationFrequency(esriNormalizationType normalizationType, String normalizationField, String classificationField) throws RendererException {
    try {
      // All records are drained into a list before returning, so the dialect's iterator is fully
      // consumed within this call.
      Iterator<FrequencyRecord> frequencyRecords = dialect.classificationFrequency(featureLayerInfo, params);
      List<ClassFreqRecord> results = new ArrayList<>();

      while (frequencyRecords.hasNext()) {
        FrequencyRecord record = frequencyRecords.next();
        // Value, count and frequency map one to one, in that order, onto ClassFreqRecord.
        ClassFreqRecord freqRecord = new ClassFreqRecord(record.getValue(), record.getCount(), record.getFrequency());
        results.add(freqRecord);
      }
      return results;
    } catch (Exception ex) {
      throw new RendererException(RendererErrorCode.FEQUENCY_QUERY_ERROR, ex);
    }
  }

  @Override
  public List<ClassUniqueValRecord> classificationUniqueValues(String[] uniqueValueFields) throws RendererException {
    try {
      Iterator<UniqueValueRecord> recordIterator = dialect.classificationUniqueValues(featureLayerInfo, params);
      List<ClassUniqueValRecord> results = new ArrayList<>();
      while (recordIterator.hasNext()) {
        UniqueValueRecord record = recordIterator.next();
        // Each record keeps its frequency together with its values as returned by the dialect, in
        // iteration order.
        results.add(new ClassUniqueValRecord(record.getFrequency(), record.getValues()));
      }
      return results;
    } catch (Exception ex) {
      throw new RendererException(RendererErrorCode.FEQUENCY_QUERY_ERROR, ex);
    }

  }

}
