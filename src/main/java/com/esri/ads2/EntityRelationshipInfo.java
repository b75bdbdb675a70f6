/*
 * Holds the catalog ids that define a relationship: the related entity's id plus the key field ids
 * on both sides. They are kept as PropertySet entries, either set from arguments or taken from an
 * existing JSON object.
 */
package com.esri.ads2;

import com.esri.ads.dialect.relationalcatalog.IEntityRelationshipInfo;

import java.util.List;

import org.json.JSONObject;

public class EntityRelationshipInfo extends PropertySet implements IEntityRelationshipInfo {

    public EntityRelationshipInfo(String catalogId, List<String> keyFields, List<String> parentKeyFields) {
        super(new JSONObject());
        set("catalogId", catalogId);
        set("keyFields", keyFields);
        set("parentKeyFields", parentKeyFields);
    }

    public EntityRelationshipInfo(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public String getEntityCatalogId() {
         return this.getString("catalogId");
    }

    @Override
    public List<String> getKeyFieldCatalogIds() {
        // The unchecked cast assumes the "keyFields" entry holds a list of strings, as the first
        // constructor stores it. The same applies to "parentKeyFields" below.
        return (List<String>) this.get("keyFields");
    }

    @Override
    public List<String> getParentKeyFieldCatalogIds() {
        return (List<String>) this.get("parentKeyFields");
    }
}
