/*
 * Geometry column of an entity, with catalog metadata, key fields and the entity fields mapped to
 * each esriExtentField.
 */
package com.esri.ads.dialect.featurelayer;

import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import java.util.List;
import java.util.Map;

public interface IGeometryField extends IEntityField {
    @Override
    ICatalogFieldInfo getFieldInfo();
    List<IEntityField> getKeyFields();
    Map<esriExtentField, IEntityField> getExtentFields();
}
