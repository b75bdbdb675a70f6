// Stand-in (small working replacement) for the outside renderer library, written from the project's callers.
package com.esri.common.renderer;

import com.esri.common.renderer.data.ClassFreqRecord;
import com.esri.common.renderer.data.ClassUniqueValRecord;
import com.esri.common.renderer.data.ClassificationStatistics;

import java.util.List;

/** Supplies the data a renderer is computed from. */
public interface QueryResultProvider {
	ClassificationStatistics classificationStatistics(esriClassificationType classificationType, esriNormalizationType normalizationType,
			String normalizationField, String classificationField) throws RendererException;

	/** (value, count, frequency) ascending by value; frequency is the percentage of the total for esriNormalizeByPercentOfTotal. */
	List<ClassFreqRecord> classificationFrequency(esriNormalizationType normalizationType, String normalizationField,
			String classificationField) throws RendererException;

	/** (count, values) ordered by count descending. */
	List<ClassUniqueValRecord> classificationUniqueValues(String[] uniqueValueFields) throws RendererException;
}
