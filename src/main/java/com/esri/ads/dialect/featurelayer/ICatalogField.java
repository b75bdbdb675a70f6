/*
 * An entity field whose metadata is narrowed to catalog field info.
 */
package com.esri.ads.dialect.featurelayer;

import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;

public interface ICatalogField extends IEntityField {
    @Override
    ICatalogFieldInfo getFieldInfo();
}
