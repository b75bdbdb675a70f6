/*
 * Parsed query request: filters (where, ids, time, geometry and relation), output shaping (fields,
 * geometry return, offset, precision, output reference), result-mode flags, ordering, statistics
 * with their grouping, and paging by offset and count. In the example host,
 * FeatureLayerParameterBuilder fills where, out fields and returnGeometry.
 */
package com.esri.ads.dialect.featurelayer;

import com.esri.ads.dialect.featurelayer.calculation.ICondition;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import java.sql.Timestamp;
import java.util.List;

public interface IFeatureLayerParameters {
    esriQueryMode getQueryMode();
    ICondition getWhere();
    List<Long> getObjectIds();
    List<Timestamp> getTimeFilter();
    Geometry getGeometry();
    String getSpatialRel();
    List<IField> getOutFields();
    Boolean isReturnGeometry();
    Double getMaxAllowableOffset();
    Integer getGeometryPrecision();
    SpatialReference getOutSR();
    Boolean isReturnDistinctValues();
    Boolean isReturnIdsOnly();
    Boolean isReturnCountOnly();
    Boolean isReturnExtentOnly();
    List<IOrderBy> getOrderByFields();
    List<String> getGroupByForStatistics();
    List<IOutStatistic> getOutStatistics();
    Integer getResultOffset();
    Integer getResultRecordCount();
}
