/*
 * A named field with column metadata and a statistic type; it can appear as a term in both
 * calculations and conditions.
 */
package com.esri.ads.dialect.featurelayer;

import com.esri.ads.dialect.IFieldInfo;
import com.esri.ads.dialect.featurelayer.calculation.ICalculationTerm;
import com.esri.ads.dialect.featurelayer.calculation.IConditionTerm;

public interface IField extends IFieldInfo, ICalculationTerm, IConditionTerm {
    String getName();
    esriStatisticType getStatistic();
}
