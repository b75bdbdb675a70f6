/*
 * Summary-bin request values kept as unparsed strings, except the box size, which is a number.
 */
package com.esri.ads.dialect.featurelayer;

public interface ISummaryBinsParameters {
    String getWhere();
    String getGeometry();
    String getGeometryType();
    String getInSR();
    String getSpatialRel();
    String getOutSR();
    String getOutStatistics();
    Double getBoxSize();
}
