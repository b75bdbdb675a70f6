/*
 * A layer over a view, exposing its fields, geometry and object id fields, time info and record
 * limit.
 */
package com.esri.ads.dialect.featurelayer;

import java.util.List;

public interface IFeatureLayer {
    Integer getMaxRecordCount();
    ITimeInfo getTimeInfo();
    IAbstractView getView();
    List<IField> getFields();
    IGeometryField getGeometryField();
    IField getObjectIdField();
}
