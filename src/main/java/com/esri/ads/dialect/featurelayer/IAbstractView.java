/*
 * Common shape of a view: its id, fields, geometry and object id fields, and a test for a
 * relationship type.
 */
package com.esri.ads.dialect.featurelayer;

import java.util.List;

public interface IAbstractView {
    String getId();
    List<IField> getFields();
    IGeometryField getGeometryField();
    IField getObjectIdField();
    String getOIDFieldName();
    boolean contains(esriEntityRelationshipType type);
}
