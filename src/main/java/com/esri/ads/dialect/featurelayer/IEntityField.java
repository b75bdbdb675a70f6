/*
 * A field tied to the entity it belongs to, with its column metadata.
 */
package com.esri.ads.dialect.featurelayer;

import com.esri.ads.dialect.IFieldInfo;

public interface IEntityField extends IField {
    IEntity getEntity();
    IFieldInfo getFieldInfo();
}
