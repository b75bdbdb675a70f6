package com.esri.ads.dialect.relationalcatalog;

import java.util.List;

/**
 * A key relationship from an entity to a parent entity.
 */
public interface IEntityRelationshipInfo
{
	String getEntityCatalogId();

	List<String> getKeyFieldCatalogIds();

	List<String> getParentKeyFieldCatalogIds();
}
