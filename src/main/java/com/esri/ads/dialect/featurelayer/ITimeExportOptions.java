/*
 * A time offset with its unit, and whether time data is cumulative.
 */
package com.esri.ads.dialect.featurelayer;

public interface ITimeExportOptions {
    Integer getTimeOffset();
    esriTimeUnits getTimeOffsetUnits();
    Boolean isTimeDataCumulative();
}
