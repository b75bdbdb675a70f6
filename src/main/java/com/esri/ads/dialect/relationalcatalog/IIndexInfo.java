package com.esri.ads.dialect.relationalcatalog;

import java.util.List;

/**
 * An index of an entity.
 */
public interface IIndexInfo
{
	esriIndexType getType();

	List<String> getIndexFieldCatalogIds();

	boolean isUnique();

	String name();
}
