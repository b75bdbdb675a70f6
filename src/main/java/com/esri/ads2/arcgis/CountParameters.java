/*
 * Holds the inputs of a count query and returns each one unchanged through the ICountParameters
 * getters. The inputs are a where condition, object ids, a time filter, a spatial filter
 * (geometry, geometry type, relation and input spatial reference), output fields and a
 * distinct-values flag. Every field is final and set once in the constructor. The lists are stored
 * as given rather than copied, so later changes the caller makes to them show through the getters.
 */
package com.esri.ads2.arcgis;

import com.esri.ads.dialect.featurelayer.ICountParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.calculation.ICondition;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;

import java.sql.Timestamp;
import java.util.List;

public class CountParameters implements ICountParameters
{
  private final ICondition where;
  private final List<Long> objectIds;
  private final List<Timestamp> timeFilter;
  private final Geometry geometry;
  private final String geometryType;
  private final SpatialReference inSr;
  private final String spatialRel;
  private final List<IField> outFields;
  private final Boolean returnDistinctValues;

  /**
   * The argument order puts spatialRel before inSr, unlike the field order, so positional callers
   * must follow this signature. Null arguments are stored as they are.
   */
  public CountParameters(ICondition where, List<Long> objectIds, List<Timestamp> timeFilter, Geometry geometry, String geometryType, String spatialRel, SpatialReference inSr, List<IField> outFields, Boolean returnDistinctValues) {
    this.where = where;
    this.objectIds = objectIds;
    this.timeFilter = timeFilter;
    this.geometry = geometry;
    this.geometryType = geometryType;
    this.spatialRel = spatialRel;
    this.inSr = inSr;
    this.outFields = outFields;
    this.returnDistinctValues = returnDistinctValues;
  }

  @Override
  public ICondition getWhere() {
    return where;
  }

  @Override
  public List<Long> getObjectIds() {
    return objectIds;
  }

  @Override
  public List<Timestamp> getTimeFilter() {
    return timeFilter;
  }

  @Override
  public Geometry getGeometry() {
    return geometry;
  }

  @Override
  public String getGeometryType() {
    return geometryType;
  }

  @Override
  public SpatialReference getInSR() {
    return inSr;
  }

  @Override
  public String getSpatialRel() {
    return spatialRel;
  }

  @Override
  public List<IField> getOutFields() {
    return outFields;
  }

  @Override
  public Boolean isReturnDistinctValues() {
    // Returns null when the caller passed null, which is a different value from false.
    return returnDistinctValues;
  }

}
