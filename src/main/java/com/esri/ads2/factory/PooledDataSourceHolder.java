package com.esri.ads2.factory;

import com.esri.ads.dialect.IADSService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

/// <summary>
/// Singleton that holds pooled datasources. The pools are cached by a key built from the
/// relational datastore type id and the values of the service's user properties, sorted by name.
/// </summary>
public enum PooledDataSourceHolder {
        INSTANCE;

        public final Map<String, DataSource> dataSourceCache = new ConcurrentHashMap<String, DataSource>();

        public static String getServiceKey(IADSService iadsService) {
                String key = iadsService.getRelationalDatastoreType().getId();
                Map<String, Object> userProps = iadsService.getUserProperties();
                java.util.List<String> sortedKeys=new ArrayList<>(userProps.keySet());
                Collections.sort(sortedKeys);
                for (String k: sortedKeys) {
                        key += "+" + userProps.get(k);
                }
                return key;
        }
}
