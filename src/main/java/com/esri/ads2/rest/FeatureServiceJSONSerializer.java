/*
 * Builds an ArcGIS REST style service description from a FeatureLayerInfo. toJSON reads the
 * jsonProperties object of the service JSON and puts the single layer stored under key "0" into
 * either the layers list or the tables list. It returns a container holding the name, a resources
 * tree and the describeService contents. describeLayers turns each layer into a summary entry and
 * a sub-resource: it attaches field descriptions from describeFields and forces fixed capability
 * values through validateLayerDefinition and its updateProperty overloads. Instance fields carry
 * state between these steps, so the helpers work only inside a toJSON call, which sets
 * jsonProperties, describeService and resources before any of them is read.
 */
package com.esri.ads2.rest;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads2.arcgis.FeatureLayerInfo;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeatureServiceJSONSerializer {
    public static final String FEATURE_LAYER = "Feature Layer";
    
    /**
     * Written as the "name" of the returned container.
     */
    String extensionName;

    FeatureLayerInfo featureLayerInfo;

    /**
     * Stays -1 when no version is known; toJSON replaces it when the service JSON has a numeric
     * currentVersion, and only positive values are copied into layer definitions.
     */
    double currentVersion;

    /**
     * The jsonProperties object of the service JSON, set by toJSON and read again by optProperty
     * for the service-level extents.
     */
    JSONObject jsonProperties;

    JSONObject describeService;

    /**
     * Top-level resources array, recreated on each toJSON call; each describeLayers call appends
     * one group to it, layers first and then tables.
     */
    JSONArray resources;

    /**
     * Replaced on every describeLayers call, like subResources.
     */
    JSONObject resourceLayer;

    /**
     * After toJSON this holds the tables group's entries, because the tables are described last;
     * updateLayerContainer relies on that.
     */
    JSONArray subResources;

    public FeatureServiceJSONSerializer(
        FeatureLayerInfo featureLayerInfo,
        String extensionName) {

        this.featureLayerInfo = featureLayerInfo;
        this.extensionName = extensionName;

        // TODO: Obtain service version information
        currentVersion = -1.0d;
    }

    /**
     * Transform the feature layer information to JSON matching
     * the format of an ArcGIS REST service definition.
     *
     * @return the service definition as a {@link JSONObject}
     */
    public JSONObject toJSON() {

        JSONObject container = new JSONObject();

        // Service name
        container.put("name", extensionName);
        describeService = new JSONObject();

        // Common service properties
        describeService.put("capabilities", "Query");
        describeService.put("supportedQueryFormats", "JSON");
        describeService.put("supportsQueryDomains", false);
        describeService.put("hasVersionedData", false);
        describeService.put("hasStaticData", false);
        describeService.put("allowGeometryUpdates", false);
        describeService.put("enableZDefaults", false);
        describeService.put("syncEnabled", false);
        describeService.put("supportsApplyEditsWithGlobalIds", false);
        describeService.put("supportsDisconnectedEditing", false);
        describeService.put("supportsQueryWithHistoricMoment", false);

        // describeService specific properties
        jsonProperties = featureLayerInfo.getServiceJson().getJSONObject("jsonProperties");

        // Service level properties
        describeService.put("description",
            jsonProperties.optString("description"));
        describeService.put("serviceDescription",
            jsonProperties.optString("serviceDescription"));
        describeService.put("copyrightText",
            jsonProperties.optString("copyrightText"));
        // optDouble returns NaN when the key is missing or not numeric, so the version is set only
        // when a usable number exists.
        if (!Double.isNaN(jsonProperties.optDouble("currentVersion"))) {
            currentVersion = jsonProperties.optDouble("currentVersion");
            describeService.put("currentVersion", currentVersion);
        }
        // Read as a string that defaults to "2000" and is then parsed, so "1000" gives 1000, while
        // a non-integer string makes Integer.valueOf throw NumberFormatException.
        describeService.put("maxRecordCount", Integer.valueOf(jsonProperties.optString(
            "maxRecordCount", String.valueOf(2000))));
        describeService.put("documentInfo",
            jsonProperties.optJSONObject("documentInfo"));
        describeService.put("units",
            jsonProperties.optString("units"));

        // layers and tables
        JSONObject layerMap = jsonProperties.getJSONObject("layers");
        JSONArray lrs = new JSONArray();
        JSONArray tbls = new JSONArray();
        // Only the entry under key "0" is examined; it goes to lrs if its type is "Feature Layer"
        // and to tbls otherwise, so one of the two arrays stays empty.
        if (layerMap.getJSONObject("0").getString("type").equals(FEATURE_LAYER)) {
            lrs.put(layerMap.getJSONObject("0"));
        } else {
            tbls.put(layerMap.getJSONObject("0"));
        }

        resources = new JSONArray();

        // Order matters: layers are described first, so their group sits at index 0 of resources,
        // which updateLayerContainer reads; tables come second and leave their entries in
        // subResources.
        describeService.put("layers", describeLayers(lrs, "layers", FEATURE_LAYER));
        describeService.put("tables", describeLayers(tbls, "tables", "Table"));
        // Must run after both describeLayers calls, because it merges the last call's
        // sub-resources into the first group.
        updateLayerContainer();

        container.put("resources", resources);
        // describeService is stored by reference, so the extents added below still appear in the
        // returned contents.
        container.put("contents", describeService);

        // Add spatial reference and extents
        if (lrs.length() != 0) {
            // Extents are taken only when a feature layer exists, using the first one; a
            // table-only service gets no spatialReference or extents.
            final JSONObject firstLayer = lrs.getJSONObject(0);
            optProperty("spatialReference", firstLayer);
            optProperty("initialExtent", firstLayer);
            optProperty("fullExtent", firstLayer);
        }

        return container;
    }

    /**
     * Prefers the service-level value and falls back to the given layer's value; if neither is an
     * object, put receives null, which org.json treats as removing the key.
     */
    private JSONObject optProperty(final String propertyName, final JSONObject firstLayer) {
        JSONObject property = jsonProperties.optJSONObject(propertyName);
        // Fall back to the first layer's value when the service doesn't define the property.
        if (property == null) {
            property = firstLayer.optJSONObject(propertyName);
        }
        describeService.put(propertyName, property);
        return property;
    }

    /**
     * Returns the summary array for describeService and, as a side effect, appends a group with
     * the given name to resources whose sub-resources are the full layer definitions. The objects
     * in lrs are the ones inside jsonProperties, so they are changed in place: fields are added,
     * constants are forced and hidden keys are removed.
     */
    private JSONArray describeLayers(JSONArray lrs, String name, String type) {
        JSONArray layers = null;

        if (lrs != null) {
            subResources =  new JSONArray();
            resourceLayer = new JSONObject();
            // layers or tables
            resourceLayer.put("name", name);

            layers = new JSONArray();

            for (int i = 0; i < lrs.length(); i ++) {
                JSONObject describeLayer = new JSONObject();
                JSONObject validLayer = lrs.getJSONObject(i);

                // getInt and getString throw JSONException when id or name is absent, before
                // validateLayerDefinition's own checks run.
                describeLayer.put("id", validLayer.getInt("id"));
                describeLayer.put("name", validLayer.getString("name"));
                if (!type.isEmpty()) {
                    describeLayer.put("type", type);
                }

                layers.put(describeLayer);

                // Every layer gets the same field list, built from featureLayerInfo rather than
                // from the layer itself.
                validLayer.put("fields", describeFields());

                // This is the same object as validLayer, so it already carries the fields just
                // added.
                JSONObject layerDef = lrs.getJSONObject(i);

                validateLayerDefinition(layerDef, type);

                JSONObject subResourceLayer = describeLayer(layerDef);
                subResources.put(subResourceLayer);
            }

            resourceLayer.put("resources", subResources);
            resources.put(resourceLayer);
        }

        return layers;
    }

    /**
     * Describes every field of featureLayerInfo that is not hidden; a field with no type is
     * reported as esriFieldTypeString.
     */
    private JSONArray describeFields() {
        JSONArray fields = new JSONArray();

        for (IField iField: featureLayerInfo.getFields()) {
            JSONObject prettyField = new JSONObject();

            if (featureLayerInfo.isFieldHidden(iField.getName())) {
                continue;
            }

            prettyField.put("name", iField.getName());
            prettyField.put("alias", iField.getAlias());

            if (iField.getStatistic() == null) {
                prettyField.put("type", iField.getType() == null ? esriFieldType.esriFieldTypeString.toString() : iField.getType().toString());
            } else {
                // With a statistic, a null or non-numeric type keeps its own type (or String),
                // while any numeric type is reported as esriFieldTypeDouble; for example, a
                // statistic over an integer field reports Double.
                if (iField.getType() == null || !iField.getType().isNumeric()) {
                    prettyField.put("type", iField.getType() == null ? esriFieldType.esriFieldTypeString.toString() : iField.getType());
                } else {
                    prettyField.put("type", esriFieldType.esriFieldTypeDouble.name());
                }
            }

            // Every field is reported as not editable and with a null domain.
            prettyField.put("editable", false);
            prettyField.put("nullable", iField.getNullable());
            prettyField.put("length", iField.getLength());
            // TODO: Support domains properly.
            prettyField.put("domain", JSONObject.NULL);
            prettyField.put("precision", iField.getPrecision());
            prettyField.put("scale", iField.getScale());

            fields.put(prettyField);
        }

        return fields;
    }

    /**
     * Verify a layer to have all of its required properties.
     *
     * @param layerDef The {@link JSONObject} describing the layer definition.
     * @param type The type of the layer or table.
     */
    private void validateLayerDefinition(final JSONObject layerDef, String type) {
        // Keys stripped from the definition at the very end, after all the updates below.
        Set<String> hiddenProperties = new HashSet<>(Arrays.asList(
            "entity",
            "geometryField",
            "uniqueIdFields",
            "havingFilter",
            "whereFilter",
            "maxSampleSize",
            "maxUniqueValues",
            "views"
        ));
        // An id or name whose string form is empty is rejected with ADSInternalException, just as
        // a missing one is.
        if (!layerDef.has("id") || layerDef.get("id").toString().isEmpty()) {
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Layer definition must contain a valid id.");
        }

        if (!layerDef.has("name") || layerDef.get("name").toString().isEmpty()) {
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Layer definition must contain a valid name.");
        }

        // These properties are constants with respect to ADS2
        updateProperty(layerDef, "capabilities", "Query");
        updateProperty(layerDef, "supportedQueryFormats", "JSON");
        updateProperty(layerDef, "type", type);
        updateProperty(layerDef, "syncCanReturnChanges", false);
        // The one-argument overload resets relationships to an empty array.
        updateProperty(layerDef, "relationships");
        updateProperty(layerDef, "isDataVersioned", false);
        updateProperty(layerDef, "supportsRollbackOnFailureParameter", false);
        updateProperty(layerDef, "supportsStatistics", true);
        updateProperty(layerDef, "supportsAdvancedQueries", true);
        updateProperty(layerDef, "supportsApplyEditsWithGlobalIds", false);

        // Geometry flags are forced only for feature layers; tables keep whatever values they had.
        if (FEATURE_LAYER.equals(type)) {
            updateProperty(layerDef, "hasM", false);
            updateProperty(layerDef, "hasZ", false);
            updateProperty(layerDef, "enableZDefaults", false);
            updateProperty(layerDef, "allowGeometryUpdates", false);
        }

        // TODO: Support disabling advanced queries.
        updateProperty(layerDef, "supportsAdvancedQueries", true);

        updateProperty(layerDef, "supportsValidateSQL", false);
        updateProperty(layerDef, "supportsCalculate", false);
        updateProperty(layerDef, "useStandardizedQueries", true);
        updateProperty(layerDef, "supportsCoordinatesQuantization", false);

        updateProperty(layerDef, "objectIdField", featureLayerInfo.getObjectIdField().getName());
        updateProperty(layerDef, "maxRecordCount", featureLayerInfo.getMaxRecordCount());

        updateProperty(layerDef, "globalIdField", "");
        updateProperty(layerDef, "typeIdField", "");

        // minScale and maxScale default to 0 only when absent; existing values are kept.
        if (!layerDef.has("minScale")) {
            layerDef.put("minScale", 0);
        }

        if (!layerDef.has("maxScale")) {
            layerDef.put("maxScale", 0);
        }

        // Created if missing; because put stores the reference, the updates below land inside
        // layerDef.
        JSONObject advancedQueryCapabilities = layerDef.optJSONObject("advancedQueryCapabilities");
        if (advancedQueryCapabilities == null) {
            advancedQueryCapabilities = new JSONObject();
            layerDef.put("advancedQueryCapabilities", advancedQueryCapabilities);
        }

        updateProperty(advancedQueryCapabilities, "supportsReturningQueryExtent", true);
        updateProperty(advancedQueryCapabilities, "supportsStatistics", true);
        updateProperty(advancedQueryCapabilities, "supportsDistinct", true);
        updateProperty(advancedQueryCapabilities, "supportsPagination", true);
        updateProperty(advancedQueryCapabilities, "supportsOrderBy", true);
        updateProperty(advancedQueryCapabilities, "supportsQueryWithDistance", false);
        updateProperty(advancedQueryCapabilities, "supportsCountDistinct", true);

        updateProperty(layerDef, "defaultVisibility", true);

        // Correct the version
        if (currentVersion > 0) {
            // Runs only when the service JSON supplied a positive version; otherwise each layer
            // keeps its own currentVersion.
            updateProperty(layerDef, "currentVersion", currentVersion);
        }

        // Runs after all updates; none of the updated keys is in the hidden set, so nothing
        // written above is lost.
        for (String key : hiddenProperties) {
            layerDef.remove(key);
        }
    }

    /**
     * A helper function to simplify setting the values of properties.
     */
    private void updateProperty(final JSONObject layerDef, String key, String value) {
        // Compares the existing value's string form, so an existing number 5 matched against "5"
        // is left as a number; any other mismatch is overwritten with the string.
        if (!layerDef.has(key) || !layerDef.get(key).toString().equals(value)) {
            layerDef.put(key, value);
        }
    }

    /**
     * A helper function to simplify setting the values of properties.
     */
    private void updateProperty(final JSONObject layerDef, String key, Boolean defaultvalue) {
        // getBoolean throws JSONException when the existing value is neither a boolean nor a
        // boolean string; otherwise the key ends up equal to defaultvalue.
        if (!layerDef.has(key) || (layerDef.getBoolean(key) != defaultvalue)) {
            layerDef.put(key, defaultvalue);
        }
    }

    /**
     * A helper function to simplify setting the values of properties.
     */
    private void updateProperty(final JSONObject layerDef, String key, Integer defaultvalue) {
        // defaultvalue is unboxed for the comparison, so passing null throws NullPointerException.
        if (!layerDef.has(key) || (layerDef.getInt(key) != defaultvalue)) {
            layerDef.put(key, defaultvalue);
        }
    }

    /**
     * A helper function to simplify setting the values of properties.
     */
    private void updateProperty(final JSONObject layerDef, String key, double defaultvalue) {
        // Used for currentVersion; an existing value that is not numeric makes getDouble throw
        // JSONException.
        if (!layerDef.has(key) || (layerDef.getDouble(key) != defaultvalue)) {
            layerDef.put(key, defaultvalue);
        }
    }

    /**
     * A helper function that resets a property to an empty array.
     * @param layerDef The {@link JSONObject} describing the layer definition.
     * @param key The name of the property.
     */
    private void updateProperty(final JSONObject layerDef, String key) {
        // An existing empty array is left as it is; an existing value that is not an array makes
        // getJSONArray throw.
        if (!layerDef.has(key) || layerDef.getJSONArray(key).length() != 0) {
            layerDef.put(key, new JSONArray());
        }
    }

    /**
     * contents is the layerDef object itself, not a copy, so removing advancedViewInfo also
     * removes it from the definition held in jsonProperties.
     */
    private JSONObject describeLayer(JSONObject layerDef) {
        JSONObject layer = new JSONObject();

        layer.put("name", layerDef.getString("name"));

        JSONObject contents = layerDef;

        contents.remove("advancedViewInfo");

        layer.put("contents", contents);
        return layer;
    }

    /**
     * Copies the tables group's sub-resources into the layers group at index 0, so for a
     * table-only service the same table definitions appear under both groups; with no tables,
     * nothing is added.
     */
    private void updateLayerContainer() {
        JSONArray layerSubResources = resources.getJSONObject(0).getJSONArray("resources");
        for (int i = 0; i < subResources.length(); i ++) {
            layerSubResources.put(subResources.get(i));
        }
    }
}
