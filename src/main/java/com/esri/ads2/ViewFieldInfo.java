/*
 * Presents an existing field as view field info by forwarding every metadata getter to the
 * referenced field. The field's name serves as the field id. The only value changed is the type:
 * an object id field is reported as a plain integer.
 */
package com.esri.ads2;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.esriGeometryType;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IViewFieldInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

public class ViewFieldInfo implements IViewFieldInfo {
    /**
     * Public and final, so callers can read the referenced field and it cannot be reassigned after
     * construction.
     */
    public final IField referencedField;

    public ViewFieldInfo(IField parentField) {
        referencedField = parentField;
    }

    @Override
    public String getFieldId() {
        return referencedField.getName();
    }

    @Override
    public String getAlias() {
        return referencedField.getAlias();
    }

    @Override
    public esriFieldType getType() {
        esriFieldType type = referencedField.getType();
        // For example, a GeneratedOIDField, whose type is OID, is reported here as
        // esriFieldTypeInteger. Every other type passes through unchanged.
        if (type == esriFieldType.esriFieldTypeOID) {
            type = esriFieldType.esriFieldTypeInteger;
        }
        return type;
    }

    @Override
    public Boolean getNullable() {
        return referencedField.getNullable();
    }

    @Override
    public Integer getLength() {
        return referencedField.getLength();
    }

    @Override
    public Integer getScale() {
        return referencedField.getScale();
    }

    @Override
    public Integer getPrecision() {
        return referencedField.getPrecision();
    }

    @Override
    public SpatialReference getSpatialReference() {
        return referencedField.getSpatialReference();
    }

    @Override
    public esriGeometryType getGeometryType() {
        return referencedField.getGeometryType();
    }

    @Override
    public Envelope getExtent() {
        return referencedField.getExtent();
    }
}
