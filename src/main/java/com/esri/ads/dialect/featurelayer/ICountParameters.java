/*
 * Filters for a count: a parsed where condition, object ids, a time filter, a spatial filter with
 * its type, input reference and relation, output fields and a distinct flag.
 */
package com.esri.ads.dialect.featurelayer;

import com.esri.ads.dialect.featurelayer.calculation.ICondition;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import java.sql.Timestamp;
import java.util.List;

public interface ICountParameters {
    ICondition getWhere();
    List<Long> getObjectIds();
    List<Timestamp> getTimeFilter();
    Geometry getGeometry();
    String getGeometryType();
    SpatialReference getInSR();
    String getSpatialRel();
    List<IField> getOutFields();
    Boolean isReturnDistinctValues();
}
