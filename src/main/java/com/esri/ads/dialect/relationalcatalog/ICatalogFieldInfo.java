package com.esri.ads.dialect.relationalcatalog;

import com.esri.ads.dialect.IFieldInfo;

/**
 * Metadata of a column in the catalog.
 */
public interface ICatalogFieldInfo extends IFieldInfo
{
	String getCatalogId();
}
