/*
 * A field of a view that reuses EntityField's constructors and exposes the stored fieldInfo
 * directly.
 */
package com.esri.ads2;

import com.esri.ads.dialect.IFieldInfo;
import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.IViewField;

public class ViewField extends EntityField implements IViewField {

    public ViewField(IFieldInfo fieldInfo, IEntity entity, String name) {
        super(fieldInfo, entity, name);
    }

    public ViewField(IFieldInfo fieldInfo, IEntity entity, String name, String stat, String alias, String type) {
        super(fieldInfo, entity, name, stat, alias, type);
    }

    @Override
    public IFieldInfo getFieldInfo() {
        return this.fieldInfo;
    }

    @Override
    public String getAlias() {
        // This ignores any alias given to the constructor and always returns the field info's
        // alias, so fieldInfo must be set.
        return getFieldInfo().getAlias();
    }
    
}
