/*
 * Represents a generated object id field. It keeps the field info, entity and name from the parent
 * constructor but fixes the type to OID, the alias to the field name, nullability to false and
 * length to 8.
 */
package com.esri.ads2;

import com.esri.ads.dialect.IFieldInfo;
import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.IEntity;

public class GeneratedOIDField extends EntityField {

    public GeneratedOIDField(IFieldInfo iFieldInfo, IEntity entity, String generatedIdField) {
        super(iFieldInfo, entity, generatedIdField);
    }

    @Override
    public esriFieldType getType() {
        return esriFieldType.esriFieldTypeOID;
    }

    @Override
    public String getAlias() {
        return getName();
    }

    @Override
    public Boolean getNullable() {
        return false;
    }

    @Override
    public Integer getLength() {
    	return (Integer) 8;
    }

    @Override
    public IFieldInfo getFieldInfo() {
        // Returns the raw fieldInfo, which the inherited scale, precision, spatial reference and
        // extent getters also read.
        return fieldInfo;
    }

}
