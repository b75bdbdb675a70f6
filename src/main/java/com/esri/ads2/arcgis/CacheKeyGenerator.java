/*
 * Builds cache key strings by putting a fixed tag in front of a service name, so a feature server
 * and a relational catalog server with the same name get different keys.
 */
package com.esri.ads2.arcgis;

public class CacheKeyGenerator {

    public static String featureServerKey(final String serviceName)
    {
        final String FEATURE_SERVER_CACHEKEY_PREFIX = "featureserver[ads]:";
        return FEATURE_SERVER_CACHEKEY_PREFIX + serviceName;
    }
    public static String relationalCatalogServerKey(final String serviceName)
    {
        final String FEATURE_SERVER_CACHEKEY_PREFIX = "relationalcatalogserver[ads]:";
        return FEATURE_SERVER_CACHEKEY_PREFIX + serviceName;
    }
}
