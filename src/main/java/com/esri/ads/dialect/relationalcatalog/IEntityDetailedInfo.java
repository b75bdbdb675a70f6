package com.esri.ads.dialect.relationalcatalog;

import java.util.List;

/**
 * Keys, indexes and spatial flag of an entity.
 */
public interface IEntityDetailedInfo
{
	boolean isSpatial();

	List<String> getPrimaryKeyFieldCatalogIds();

	List<IIndexInfo> getIndexInfos();

	String getAlias();
}
