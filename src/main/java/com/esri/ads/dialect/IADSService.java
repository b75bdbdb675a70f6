package com.esri.ads.dialect;

import java.util.Map;

/**
 * A service backed by a relational data store.
 */
public interface IADSService
{
	IRelationalDatastoreType getRelationalDatastoreType();

	Map<String, Object> getUserProperties();
}
