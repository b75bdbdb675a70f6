/*
 * Writes entities back to the store: the example host asks generateRandomEntityId for a new id,
 * passing isWritable's result as the schema name, then materializes a layer into it.
 */
package com.esri.ads.dialect;

import com.esri.ads.dialect.featurelayer.IFeatureLayer;

/**
 * Creates, indexes and drops entities in a data store.
 */
public interface IWritebackSupport
{
	String isWritable() throws Exception;

	String materialize(IFeatureLayer featureLayer, String catalogId) throws Exception;

	void createIndex(String entityId, String[] fieldNames) throws Exception;

	void drop(String entityId) throws Exception;

	String generateRandomEntityId(String applicationPrefix, String schemaName);
}
