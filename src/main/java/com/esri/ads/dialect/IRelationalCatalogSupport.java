/*
 * Lets a host browse a data store by catalog id: list entities, look up one, list its fields and
 * relationships, check an object id field and get a field's extent. It is AutoCloseable like the
 * dialect that extends it.
 */
package com.esri.ads.dialect;

import java.util.Iterator;
import java.util.Optional;

import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.ads.dialect.relationalcatalog.IEntityDetailedInfo;
import com.esri.ads.dialect.relationalcatalog.IEntityInfo;
import com.esri.ads.dialect.relationalcatalog.IEntityRelationshipInfo;
import com.esri.core.geometry.Envelope;

/**
 * Browses the entities, fields and relationships of a data store.
 */
public interface IRelationalCatalogSupport extends AutoCloseable
{
	Iterator<IEntityInfo> entityInfos() throws Exception;

	IEntityInfo entityInfo(String entityCatalogId);

	Iterator<ICatalogFieldInfo> fieldInfos(String entityCatalogId) throws Exception;

	Iterator<IEntityRelationshipInfo> relatedEntityInfos(String entityCatalogId) throws Exception;

	@Deprecated
	IEntityDetailedInfo entityDetailedInfo(String entityCatalogId) throws Exception;

	boolean verifyIsOIDField(IField field) throws Exception;

	/**
	 * The example host passes the catalog cache as both target and argument, exports a present
	 * envelope to JSON and prints null when the Optional is empty.
	 */
	Optional<Envelope> getEnvelope(IRelationalCatalogSupport relationalCatalogSupport, String fieldCatalogId) throws Exception;
}
