package com.esri.ads.dialect.relationalcatalog;

/**
 * An entity (table or view) of the catalog.
 */
public interface IEntityInfo
{
	String getCatalogId();

	String getAlias();

	boolean isManaged();
}
