/*
 * Names the classification and normalization fields with their types; unique value fields are
 * listed separately by name.
 */
package com.esri.ads.dialect.featurelayer;

import java.util.List;

public interface IClassificationDefinition {
    esriClassificationType getTypeValue();
    String getClassificationField();
    String getNormalizationField();
    esriNormalizationType getNormalizationTypeValue();
    List<String> getUniqueValueFields();
}
