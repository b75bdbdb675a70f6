/*
 * Wraps a classification definition with limits on unique values and sample size and a parsed
 * where condition.
 */
package com.esri.ads.dialect.featurelayer;

import com.esri.ads.dialect.featurelayer.calculation.ICondition;

public interface IClassificationParameters {
    IClassificationDefinition getClassificationDefinition();
    int getMaxUniqueValues();
    int getMaxSampleSize();
    ICondition getWhere();
}
