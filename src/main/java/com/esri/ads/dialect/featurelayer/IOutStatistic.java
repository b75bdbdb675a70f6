/*
 * A statistic type applied to one field, with the name of its output column.
 */
package com.esri.ads.dialect.featurelayer;

public interface IOutStatistic {
    esriStatisticType getStatisticType();
    IField getOnStatisticField();
    String getOutStatisticFieldName();
}
