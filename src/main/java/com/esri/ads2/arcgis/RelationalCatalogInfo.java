/*
 * Builds a relational service description from its JSON form. It reads
 * jsonProperties.connectionProperties, resolves the datastore type by name through
 * DialectRegistry, and keeps only those userDefinedProperties whose names the datastore type
 * declares as user parameters. It then creates a RelationalCatalogCache bound to this instance and
 * exposes it through ICachedADSService.
 */
package com.esri.ads2.arcgis;

import com.esri.ads.dialect.IRelationalCatalogSupport;
import com.esri.ads.dialect.IRelationalDatastoreType;
import com.esri.ads2.factory.DialectRegistry;
import com.esri.ads2.rest.RelationalCatalogCache;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RelationalCatalogInfo implements ICachedADSService {

    private JSONObject rawJson;

    private String dialectName = null;
    private IRelationalDatastoreType relationalDatastoreType;
    private Map<String, Object> userProperties = new HashMap<>();
    private final IRelationalCatalogSupport cache;

    public RelationalCatalogInfo(JSONObject jsonObject) {
        rawJson = jsonObject;

        JSONObject jsonProperties = rawJson.getJSONObject("jsonProperties");
        if (jsonProperties != null) {
            JSONObject connectionProperties = jsonProperties.getJSONObject("connectionProperties");
            if (connectionProperties != null) {
                this.dialectName = connectionProperties.getString("relationalDatastoreType");
                
                // The resolved type is needed by the loop below, which checks each user property
                // name against this type's declared parameters.
                this.relationalDatastoreType = DialectRegistry.getInstance().getRelationalDatasoreType(dialectName);

                JSONArray userPropertiesJson = connectionProperties.getJSONArray("userDefinedProperties");

                for (int i = 0; i < userPropertiesJson.length(); i++) {
                    JSONObject keyValue = userPropertiesJson.getJSONObject(i);
                    String name = keyValue.getString("name");

                    // Filters by name. For example, if the type declares a parameter named host
                    // and the JSON lists host and extra, only host is stored.
                    boolean found = relationalDatastoreType.getUserParameters().stream()
                            .anyMatch(param -> param.getName().equals(name));

                    if(found) {
                        // The value is stored as whatever object the JSON holds, without
                        // conversion to a string.
                        userProperties.put(name, keyValue.get("value"));
                    }
                }
            }
        }

        // The cache is created last, after the datastore type and user properties are set, and it
        // receives this instance.
        cache = new RelationalCatalogCache(this);
    }

    @Override
    public IRelationalDatastoreType getRelationalDatastoreType() {
        return relationalDatastoreType;
    }

    @Override
    public Map<String, Object> getUserProperties() {
        return userProperties;
    }

    @Override
    public IRelationalCatalogSupport getCatalogCache() {
        return cache;
    }
}
