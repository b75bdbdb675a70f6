/*
 * A geometry field of an entity that adds a list of key fields and an optional map of extent
 * fields to the base field. Its field info is given as a catalog field info, and Jackson reads it
 * through GeometryFieldDeserializer.
 */
package com.esri.ads2;

import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.IEntityField;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.featurelayer.esriExtentField;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.ads2.deserialize.GeometryFieldDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;
import java.util.Map;

@JsonDeserialize(using = GeometryFieldDeserializer.class)
public final class GeometryField extends EntityField implements IGeometryField {

    private List<IEntityField> keyFields;
    private Map<esriExtentField, IEntityField> extentFields;

    public GeometryField(ICatalogFieldInfo fieldInfo, IEntity entity, String alias, List<IEntityField> keyFields, Map<esriExtentField, IEntityField> extentFields) {
        // The argument named alias fills the parent's name, so getName returns it.
        super(fieldInfo, entity, alias);
        this.keyFields = keyFields;
        this.extentFields = extentFields;
    }

    @Override
    public List<IEntityField> getKeyFields() {
        return keyFields;
    }

    /**
     * Reports only whether a map was supplied, so an empty map still yields true.
     */
    public boolean useExtentFields(){
        if(extentFields != null)
            return true;
        else
            return false;
    }

    @Override
    public Map<esriExtentField, IEntityField> getExtentFields() {
        return extentFields;
    }

    @Override
    public CatalogFieldInfo getFieldInfo() {
        // Narrows the stored field info by cast. The object passed to the constructor must be a
        // CatalogFieldInfo for this getter to succeed.
        return (CatalogFieldInfo) fieldInfo;
    }
}
