package com.esri.ads2.deserialize;

import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;

/**
 * Implementers should be able to expose the available {@link ICatalogFieldInfo}s to {@link CatalogField} instances
 * via a call to {@link #byCatalogId(java.lang.String)}.
 * @see #byCatalogId(java.lang.String)
 * @see CatalogField
 */
public interface CatalogFieldInfoContainer {
    /**
     * May throw any exception; GeometryFieldDeserializer wraps lookup failures in
     * ADSInternalException.
     */
    ICatalogFieldInfo byCatalogId(String catalogId) throws Exception;
}
