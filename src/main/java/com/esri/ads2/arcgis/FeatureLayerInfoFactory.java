/*
 * Turns a JSON layer definition into a FeatureLayerInfo by resolving its entities, views, fields,
 * geometry field, object-id field and filters against a relational catalog. The private
 * constructor does all the parsing eagerly, and create() then calls build(), which wraps the
 * results in a View. Entities must be resolved before fields, because fields, key fields and
 * filters look entities up by name. The geometry field must exist before the layer filters are
 * parsed, and the object-id field is appended after the declared fields. The parsing steps share
 * several caches and lists: catalog entity infos, field infos per entity name, the flat list of
 * field infos handed to Expressions, and a name generator seeded with the declared field names. A
 * separate static path deserializes a whole feature server with Jackson instead.
 */
package com.esri.ads2.arcgis;

import com.esri.ads.dialect.IADSService;
import com.esri.ads.dialect.IFieldInfo;
import com.esri.ads.dialect.IPropertySet;
import com.esri.ads.dialect.IRelationalCatalogSupport;
import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.exceptions.ADSException;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IAdvancedView;
import com.esri.ads.dialect.featurelayer.ICalculatedField;
import com.esri.ads.dialect.featurelayer.ICatalogField;
import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.IEntityField;
import com.esri.ads.dialect.featurelayer.IEntityRelationship;
import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.featurelayer.IView;
import com.esri.ads.dialect.featurelayer.IViewEntity;
import com.esri.ads.dialect.featurelayer.IViewField;
import com.esri.ads.dialect.featurelayer.calculation.ICalculationTerm;
import com.esri.ads.dialect.featurelayer.calculation.ICondition;
import com.esri.ads.dialect.featurelayer.calculation.ITerm;
import com.esri.ads.dialect.featurelayer.calculation.OIDOperators;
import com.esri.ads.dialect.featurelayer.calculation.SpatialOperators;
import com.esri.ads.dialect.featurelayer.esriExtentField;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.ads.dialect.relationalcatalog.IEntityDetailedInfo;
import com.esri.ads.dialect.relationalcatalog.IEntityInfo;
import com.esri.ads2.CalculatedField;
import com.esri.ads2.CatalogEntity;
import com.esri.ads2.CatalogField;
import com.esri.ads2.CatalogFieldInfo;
import com.esri.ads2.Entity;
import com.esri.ads2.EntityRelationship;
import com.esri.ads2.FeatureServer;
import com.esri.ads2.GeneratedOIDField;
import com.esri.ads2.GeometryField;
import com.esri.ads2.ViewEntity;
import com.esri.ads2.ViewField;
import com.esri.ads2.ViewFieldInfo;
import com.esri.ads2.calculation.Calculation;
import com.esri.ads2.calculation.Expressions;
import com.esri.ads2.deserialize.ReadableInjectableValues;
import com.esri.ads2.deserialize.RelationalCatalogContext;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.utils.ViewUtil;
import com.esri.ads2.view.AdvancedView;
import com.esri.ads2.view.View;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The FeatureLayerInfoFactory class validates an ADS2 JSONObject definition.
 */
public final class FeatureLayerInfoFactory {

    /**
     * JSON key that names an entry of a "views" array; both entity definitions and
     * advancedViewInfo objects use it to point at a view.
     */
    private static final String VIEW_ID = "viewId";

    private static final String FIELDS = "fields";

    /**
     * Cache of catalog entity infos filled by getCatalogEntityById. Entries are stored under the
     * id the info reports, so a lookup only hits the cache when that id equals the requested one.
     */
    private final Map<String, IEntityInfo> catalogEntityInfos;
    /**
     * Entities of the layer's own entity tree, keyed by entity name. Views built by the
     * four-argument createView use their own local map instead, so their entity names never land
     * here.
     */
    private final Map<String, Entity> entitiesByName;
    /**
     * Every View and AdvancedView built, keyed by view id. A later registration under the same id
     * replaces the earlier one, and createRootAdvancedView relies on that.
     */
    private final Map<String, IAbstractView> viewsById;
    /**
     * Catalog field infos per entity name, each inner map keyed by field catalog id. The key is
     * the entity name rather than its catalog id, so a layer entity and a view entity with the
     * same name share whichever field set was loaded first.
     */
    private final Map<String, Map<String, ICatalogFieldInfo>> fieldsByEntityName = new HashMap<>();
    private final IRelationalCatalogSupport catalogSupport;
    private final IADSService iadsService;
    private final JSONObject rawJson;
    private IEntity rootEntity;
    /**
     * Declared output fields in JSON order, followed by the object-id field; build() hands this
     * list to the View.
     */
    private final List<IField> resultFields = new ArrayList<>();
    /**
     * Flat list of every catalog field info loaded for any entity, in load order and with
     * duplicates kept. It is passed to every Expressions call so expressions can resolve catalog
     * fields.
     */
    private final List<ICatalogFieldInfo> fieldInfos = new ArrayList<>();
    /**
     * May already be set while the entities are parsed, when an entity filter uses a spatial
     * operator; the constructor then keeps that instance instead of building a second one.
     */
    private GeometryField geometryField;
    private ICondition whereFilter;
    private ICondition havingFilter;
    /**
     * Base name for the generated object-id field; createOIDField appends numeric suffixes when a
     * declared field already uses it.
     */
    public static final String DEFAULT_OID = "esri_oid";
    /**
     * Seeded with the names of the declared fields, so every internal key, extent and geometry
     * field gets a name that cannot collide with them.
     */
    private final UniqueNameGenerator nameGenerator;

    /**
     * Set only on the layout where the layer has no "entity" but does have "views" and
     * "advancedViewInfo"; build() prefers it over a plain View.
     */
    private IAbstractView rootAdvancedView = null;

    /**
     * Parses everything up front and supports two layouts: an entity-based layer, or a layer made
     * of views that is rooted in an advanced view.
     */
    private FeatureLayerInfoFactory(JSONObject jsonObject, IRelationalCatalogSupport catalogSupport, IADSService iadsService) {
        this.rawJson = jsonObject;
        this.catalogSupport = catalogSupport;
        this.iadsService = iadsService;
        this.catalogEntityInfos = new HashMap<>();
        this.entitiesByName = new HashMap<>();
        this.viewsById = new HashMap<>();
        // The name generator has to exist before any parsing, because entity, key-field and
        // geometry parsing all call generateUniqueName.
        this.nameGenerator = createNameGenerator();

        // Accepts either a bare layer object or a server object wrapped as
        // jsonProperties.layers."0"; getLayerJSONObject unwraps the second form.
        JSONObject layerJson = getLayerJSONObject();
        JSONObject entityJson = layerJson.optJSONObject("entity");

        if (entityJson != null) {

            // Entities are parsed first, since populateFields resolves each field's entityName
            // through entitiesByName. rootEntity is still null during this call, so a spatial
            // entity filter uses the entity itself as the root when it builds the geometry field.
            rootEntity = populateEntities(entityJson, getLayerJSONObject().optJSONArray("views"), entitiesByName);

            // "fields" is required here, and getJSONArray throws a JSONException when it is
            // missing. Entries that have none of catalogId, fieldId or expression become null
            // elements of the list.
            List<IField> fieldList = populateFields(getLayerJSONObject().getJSONArray(FIELDS), entitiesByName, rootEntity);

            resultFields.addAll(fieldList);
            // The object-id field is added after the declared fields so that its name-collision
            // check and its unique-field selection can see all of them.
            resultFields.add(createOIDField(resultFields, getLayerJSONObject()));

            // Skipped when populateEntities already built the geometry field for a spatial entity
            // filter.
            if (geometryField == null) {
                geometryField = populateGeometryField(getLayerJSONObject(), rootEntity, entitiesByName);
            }
            // The filters need to resolve the geometry field by name, so they get a copy that
            // includes it, while resultFields itself never contains the geometry field.
            List<IField> allFields = new ArrayList<>(resultFields);

            if (geometryField != null) {
                allFields.add(geometryField);
            }

            // Each filter is optional and stays null when its key is absent; both are parsed
            // against the same field list and root entity.
            if (getLayerJSONObject().has("whereFilter")) {
                whereFilter = Expressions.fromJson(getLayerJSONObject().getJSONObject("whereFilter"), allFields, rootEntity, fieldInfos, geometryField, nameGenerator);
            } else {
                whereFilter = null;
            }
            if (getLayerJSONObject().has("havingFilter")) {
                havingFilter = Expressions.fromJson(getLayerJSONObject().getJSONObject("havingFilter"), allFields, rootEntity, fieldInfos, geometryField, nameGenerator);
            } else {
                havingFilter = null;
            }
        } else {
            // Without an "entity", the layer must be an advanced view. If "views" or
            // "advancedViewInfo" is also missing, nothing is built: rootEntity stays null and
            // resultFields stays empty.
            createRootAdvancedView(layerJson);
        }
    }

    /**
     * Builds the advanced-view tree and takes the layer's fields from the root advanced view, then
     * appends an object-id field. No geometry field or layer filters are read on this path.
     */
    private void createRootAdvancedView(JSONObject layerJson) {
        JSONArray viewsJson = layerJson.optJSONArray("views");
        if (viewsJson != null) {
            JSONObject advancedViewInfoJson = layerJson.optJSONObject("advancedViewInfo");
            if (advancedViewInfoJson != null) {
                createAdvancedView(advancedViewInfoJson, viewsJson);
                String viewId = advancedViewInfoJson.getString(VIEW_ID);
                // Building the advanced view registers the nested view first and then the
                // AdvancedView under the same id, so this lookup returns the AdvancedView.
                rootAdvancedView = viewsById.get(viewId);
                resultFields.addAll(rootAdvancedView.getFields());
                resultFields.add(createOIDField(resultFields, getLayerJSONObject()));
            }
        }
    }

    /**
     * Factory method that creates an validated FeatureLayerInfo object.
     *
     * @param jsonObject JSON input for validation
     * @param catalogSupport catalogSupport instance to resolve catalog metadata
     * @param iadsService instance of IADSService
     * @return validated FeatureLayerInfo feature layer
     */
    public static FeatureLayerInfo create(JSONObject jsonObject, IRelationalCatalogSupport catalogSupport, IADSService iadsService) {
        // All parsing and validation happen in the constructor, so any invalid definition throws
        // before build() runs.
        FeatureLayerInfoFactory factory = new FeatureLayerInfoFactory(jsonObject, catalogSupport, iadsService);
        return factory.build();
    }

    /**
     * Static factory method that creates a validated FeatureServer object
     *
     * @param jsonObject JSON definition of the Feature Server
     * @param catalogSupport Metadata Catalog
     * @return FeatureServer object
     */
    static FeatureServer createFeatureServer(JSONObject jsonObject, IRelationalCatalogSupport catalogSupport) {
        // Deserializes a whole server definition with Jackson. The catalog context and a name
        // generator are injected so that the deserializers can resolve catalog metadata and name
        // internal fields. An IOException from the reader yields null, while a definition without
        // jsonProperties.layers."0" throws a JSONException while the name generator is built.
        ObjectMapper objectMapper = new ObjectMapper();

        ReadableInjectableValues injectableValues = new ReadableInjectableValues()
                .addValue(RelationalCatalogContext.class, new RelationalCatalogContext(catalogSupport))
                .addValue(UniqueNameGenerator.class, nameGenerator(jsonObject));
        objectMapper.setInjectableValues(injectableValues);
        ObjectReader reader = objectMapper.readerFor(FeatureServer.class);
        try {
            return reader.readValue(jsonObject.toString());
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Static factory method that creates a validated IFeatureLayer object with
     * Jackson
     *
     * @param jsonObject JSON definition of the Feature Server
     * @param catalogSupport Metadata Catalog
     * @return IFeatureLayer object
     */
    static IFeatureLayer buildWithJackson(JSONObject jsonObject, IRelationalCatalogSupport catalogSupport) {
        FeatureServer featureServer = createFeatureServer(jsonObject, catalogSupport);
        // Only layer "0" of the deserialized server is returned; a null server gives null.
        return featureServer != null ? featureServer.jsonProperties.layers.get("0") : null;
    }

    /**
     * Seeds the generator with the declared field names of layer "0". Unlike createNameGenerator,
     * this requires the wrapped jsonProperties form, and every field entry needs a "name" or a
     * JSONException is thrown.
     */
    private static UniqueNameGenerator nameGenerator(JSONObject jsonObject) {
        Set<String> usedNames = new HashSet<>();
        JSONArray fields = jsonObject.getJSONObject("jsonProperties")
                .getJSONObject("layers")
                .getJSONObject("0").optJSONArray(FIELDS);
        if (fields != null) {
            for (int i = 0; i < fields.length(); i++) {
                usedNames.add(fields.getJSONObject(i).getString("name"));
            }
        }

        return new UniqueNameGenerator(usedNames);
    }

    /**
     * Same seeding as the static nameGenerator, but it goes through getLayerJSONObject, so it
     * works for both the wrapped and the bare layer form. A missing "fields" array gives an empty
     * seed set.
     */
    private UniqueNameGenerator createNameGenerator() {
        Set<String> usedNames = new HashSet<>();
        JSONArray fields = getLayerJSONObject().optJSONArray(FIELDS);
        if (fields != null) {
            for (int i = 0; i < fields.length(); i++) {
                usedNames.add(fields.getJSONObject(i).getString("name"));
            }
        }

        return new UniqueNameGenerator(usedNames);
    }

    private String generateUniqueName() {
        return nameGenerator.next();
    }

    /**
     * Resolves the "geometryField" entry in one of two ways. With a catalogId, it looks the field
     * up in the catalog for the named entity. Without one, it takes the geometry field of the
     * named view entity's view. It returns null when the key is absent or when the resolved field
     * is not of geometry type.
     */
    private GeometryField populateGeometryField(JSONObject layerJson, IEntity rootEntity, Map<String, Entity> entitiesByName) {
        if (layerJson.has("geometryField")) {
            JSONObject fieldJson = layerJson.getJSONObject("geometryField");
            String fieldCatalogId = fieldJson.optString("catalogId");

            // The default argument is evaluated before optString runs, so a generated name is
            // consumed even when the JSON supplies "name".
            String fieldName = fieldJson.optString("name", generateUniqueName());
            ICatalogFieldInfo fieldInfo;
            String entityName = fieldJson.getString("entityName");
            // optString returns an empty string for a missing key, so an empty value means there
            // is no catalogId.
            if (fieldCatalogId.isEmpty()) {
                String fieldId = fieldJson.getString("fieldId");
                // An entityName that is not registered falls back to the given root entity for the
                // field lookup.
                IEntity fieldEntity = (entitiesByName.get(entityName) == null)
                        ? rootEntity
                        : entitiesByName.get(entityName);
                // Passing true makes getRootFieldInfo use the view's geometry field directly, so
                // fieldId only appears in error messages.
                fieldInfo = getRootFieldInfo(entityName, fieldEntity, fieldId, true);
            } else {
                fieldInfo = (ICatalogFieldInfo) getFieldFromCatalog(entityName, fieldCatalogId, entitiesByName);
            }
            // The error detail is the field name and the catalog id concatenated with no
            // separator.
            if (fieldInfo == null) {
                throw new ADSInternalException(MessageCodes.ADS_INVALID_FIELD, fieldName + fieldCatalogId);
            }
            if (fieldInfo.getType() == esriFieldType.esriFieldTypeGeometry) {
                return createGeometryField(fieldJson, fieldInfo, fieldCatalogId, entityName, fieldName, entitiesByName);
            }
        }
        return null;
    }

    /**
     * Builds the geometry field together with its key fields and optional extent fields.
     * "keyFields" is required. Each key becomes a view field when there is no catalogId, or a
     * catalog field otherwise. The owning entity must be registered under entityName, or
     * ADS_INVALID_ENTITY is thrown.
     */
    private GeometryField createGeometryField(JSONObject fieldJson, ICatalogFieldInfo fieldInfo, String fieldCatalogId, String entityName, String fieldName, Map<String, Entity> entitiesByName) {
        JSONArray keyFieldsJsonArray = fieldJson.getJSONArray("keyFields");
        List<IEntityField> keyFields = new ArrayList<>();
        for (int i = 0; i < keyFieldsJsonArray.length(); i++) {
            IEntityField key;
            if (fieldCatalogId.isEmpty()) {
                key = createSimpleViewField(keyFieldsJsonArray.getString(i), entityName, entitiesByName);
            } else {
                IFieldInfo keyFieldInfo = getFieldFromCatalog(entityName, keyFieldsJsonArray.getString(i), entitiesByName);
                key = new CatalogField((ICatalogFieldInfo) keyFieldInfo, entitiesByName.get(entityName), generateUniqueName());
            }
            keyFields.add(key);
        }
        EnumMap<esriExtentField, IEntityField> extentFields = getExternalFields(fieldJson, fieldCatalogId, entityName, entitiesByName);

        IEntity entity = entitiesByName.get(entityName);
        if (entity == null) {
            throw new ADSInternalException(MessageCodes.ADS_INVALID_ENTITY, entityName);
        }
        return new GeometryField(fieldInfo, entity, fieldName, keyFields, extentFields);
    }

    /**
     * Reads "extentFields" by position: index 0 becomes XMIN, 1 YMIN, 2 XMAX and 3 YMAX. Fewer
     * than four entries throw a JSONException, and any extra entries are ignored. Each extent
     * field gets a generated name. Returns null when the key is absent.
     */
    private EnumMap<esriExtentField, IEntityField> getExternalFields(JSONObject fieldJson, String fieldCatalogId, String entityName, Map<String, Entity> entitiesByName) {
        EnumMap<esriExtentField, IEntityField> extentFields = null;
        JSONArray extentFieldsJsonArray = fieldJson.optJSONArray("extentFields");
        if (extentFieldsJsonArray != null) {
            extentFields = new EnumMap<>(esriExtentField.class);
            if (!fieldCatalogId.isEmpty()) {
                ICatalogFieldInfo catalogInfo = (ICatalogFieldInfo) getFieldFromCatalog(entityName, extentFieldsJsonArray.getString(0), entitiesByName);
                extentFields.put(esriExtentField.XMIN, new CatalogField(catalogInfo, entitiesByName.get(entityName), generateUniqueName()));

                catalogInfo = (ICatalogFieldInfo) getFieldFromCatalog(entityName, extentFieldsJsonArray.getString(1), entitiesByName);
                extentFields.put(esriExtentField.YMIN, new CatalogField(catalogInfo, entitiesByName.get(entityName), generateUniqueName()));

                catalogInfo = (ICatalogFieldInfo) getFieldFromCatalog(entityName, extentFieldsJsonArray.getString(2), entitiesByName);
                extentFields.put(esriExtentField.XMAX, new CatalogField(catalogInfo, entitiesByName.get(entityName), generateUniqueName()));

                catalogInfo = (ICatalogFieldInfo) getFieldFromCatalog(entityName, extentFieldsJsonArray.getString(3), entitiesByName);
                extentFields.put(esriExtentField.YMAX, new CatalogField(catalogInfo, entitiesByName.get(entityName), generateUniqueName()));
            } else {
                extentFields.put(esriExtentField.XMIN, createSimpleViewField(extentFieldsJsonArray.getString(0), entityName, entitiesByName));
                extentFields.put(esriExtentField.YMIN, createSimpleViewField(extentFieldsJsonArray.getString(1), entityName, entitiesByName));
                extentFields.put(esriExtentField.XMAX, createSimpleViewField(extentFieldsJsonArray.getString(2), entityName, entitiesByName));
                extentFields.put(esriExtentField.YMAX, createSimpleViewField(extentFieldsJsonArray.getString(3), entityName, entitiesByName));
            }
        }
        return extentFields;
    }

    /**
     * Finds the named field on the view behind a view entity and wraps it as a ViewField with a
     * generated name. The entity must be an IViewEntity for the cast to succeed.
     */
    private IViewField createSimpleViewField(String id, String entityName, Map<String, Entity> entitiesByName) {
        IViewEntity entity = (IViewEntity) entitiesByName.get(entityName);

        IField fieldOnView = ViewUtil.getFieldByName(entity.getView(), id);

        ViewFieldInfo viewFieldInfo = new ViewFieldInfo(fieldOnView);
        return new ViewField(viewFieldInfo, entitiesByName.get(entityName), generateUniqueName());
    }

    /**
     * Finds the underlying catalog info for a field reached through a view entity. It takes the
     * view's geometry field, or the view field with the given name, and classifies it with the
     * other overload. A view field that wraps another view field leads back here on that view's
     * entity, and the recursion continues until a catalog, geometry, entity or calculated field is
     * reached. A null entity or an unresolved info throws.
     */
    private ICatalogFieldInfo getRootFieldInfo(String entityName, IEntity entity, String catalogId, boolean isGeometryField) {
        ICatalogFieldInfo fieldInfo;
        if (entity != null) {
            IField geometryField;

            ViewEntity vEntity = (ViewEntity) entity;
            IView view = (IView) vEntity.getView();
            if (isGeometryField) {
                geometryField = view.getGeometryField();
            } else {
                geometryField = (IField) ViewUtil.getFieldByName(view.getFields(), catalogId);
            }
            fieldInfo = getRootFieldInfo(geometryField, view, isGeometryField);
            if (fieldInfo == null) {
                throw new ADSInternalException(MessageCodes.ADS_INVALID_FIELD, catalogId);
            }
        } else {
            throw new ADSInternalException(MessageCodes.ADS_INVALID_ENTITY, entityName);
        }
        return fieldInfo;
    }

    /**
     * The instanceof checks run in order, so a field matching an earlier interface is classified
     * by that one. A null field, or one that matches none of the checks, yields null.
     */
    private ICatalogFieldInfo getRootFieldInfo(IField foundField, IView view, boolean isGeometryField) {
        ICatalogFieldInfo fieldInfo = null;
        if (foundField instanceof ICatalogField) {
            fieldInfo = ((ICatalogField) foundField).getFieldInfo();
        } else if (foundField instanceof IGeometryField) {
            fieldInfo = ((IGeometryField) foundField).getFieldInfo();
        } else if (foundField instanceof IViewField) {
            String viewFieldId = ((IViewField) foundField).getAlias();
            fieldInfo = getRootFieldInfo(view.getEntity().getName(), view.getEntity(), viewFieldId, isGeometryField);

        } else if (foundField instanceof IEntityField || foundField instanceof ICalculatedField) {
            // Entity and calculated fields have no catalog info of their own, so a
            // CatalogFieldInfo carrying only the field's type is synthesized.
            esriFieldType type = foundField.getType();
            fieldInfo = new CatalogFieldInfo(null, type, null);
        }

        return fieldInfo;
    }

    /**
     * Picks an object-id name that does not clash, case-insensitively, with any input field. Each
     * clash appends "_" plus a counter to the current name: if "esri_oid" and "esri_oid_1" are
     * both taken, the result is "esri_oid_1_2". It then reuses a single verified OID entity field,
     * or otherwise builds a GENERATE_OID calculation over the unique fields.
     */
    private IField createOIDField(List<IField> inFields, JSONObject definition) {
        boolean isUnique = false;
        String oid = DEFAULT_OID;
        int startingInd = 0;
        while (!isUnique) {
            String finalOid = oid;
            if (inFields.stream().anyMatch(f -> f.getName().equalsIgnoreCase(finalOid))) {
                startingInd++;
                oid = new StringBuilder(oid).append("_").append(startingInd).toString();
            } else {
                isUnique = true;
            }
        }
        List<IField> uniqueIdFields = getUniqueFields(inFields, definition);
        IField oidField = getOIDEntityField(uniqueIdFields, oid);
        if (oidField == null) {
            // oidField should be ordered set of all unique fields of the view. 
            ICalculationTerm[] terms = new ICalculationTerm[uniqueIdFields.size()];
            // toArray stores the fields into an ICalculationTerm array, so each unique field must
            // implement ICalculationTerm or an ArrayStoreException is thrown.
            terms = uniqueIdFields.toArray(terms);
            Calculation calculation = new Calculation(OIDOperators.GENERATE_OID, terms);
            oidField = new CalculatedField(calculation, oid, "esriFieldTypeOID", oid, (String) null, 8, false);
        }
        return oidField;
    }

    /**
     * Only a single unique field that is an entity field can become the object-id field directly,
     * and the catalog must confirm that it is an OID. ADSExceptions propagate unchanged, while any
     * other failure is wrapped with GENERAL_ERROR. Otherwise the result is null.
     */
    private IField getOIDEntityField(List<IField> uniqueIdFields, String oidName) {
        IField oidField = null;
        if (uniqueIdFields.size() == 1) {
            IField field = uniqueIdFields.get(0);
            if (field instanceof IEntityField) {
                Boolean ret;
                try {
                    ret = catalogSupport.verifyIsOIDField(field);
                } catch (ADSException e) {
                    throw e;
                } catch (Exception e) {
                    throw new ADSException(MessageCodes.GENERAL_ERROR, e);
                }
                if (ret) {
                    IEntityField entityField = (IEntityField) field;
                    oidField = new GeneratedOIDField(entityField.getFieldInfo(), entityField.getEntity(), oidName);
                }
            }
        }
        return oidField;
    }

    /**
     * With a non-empty "uniqueIdFields" array, each name is looked up among the entity fields
     * first and then among the view fields. A missing or aggregated field throws, with the name
     * appended directly to the message. Without that array, every field without a statistic is
     * used in order, so fields [a, sum(b), c] give [a, c].
     */
    private List<IField> getUniqueFields(List<IField> inFields, JSONObject definition) {
        List<IField> uniqueIdFields = new ArrayList<>();

        JSONArray jsonFields = definition.optJSONArray("uniqueIdFields");
        if (jsonFields != null && jsonFields.length() > 0) {
            for (int i = 0; i < jsonFields.length(); i++) {
                String name = jsonFields.getString(i);
                IEntityField uniqueField = ViewUtil.getEntityFieldByName(inFields, name);
                if (uniqueField == null) {
                    uniqueField = ViewUtil.getViewFieldByName(inFields, name);
                }
                if (uniqueField == null || uniqueField.getStatistic() != null) {
                    throw new ADSException("Invalid uniqueIdField" + name);
                }
                uniqueIdFields.add(uniqueField);
            }
        } else {
            uniqueIdFields = inFields.stream().filter((field) -> {
                return field.getStatistic() == null;
            }).collect(Collectors.toList());
        }
        return uniqueIdFields;
    }

    /**
     * Helper method to return the block of JSON object we need for parsing
     * layers
     *
     * @return the layerJson object
     */
    private JSONObject getLayerJSONObject() {
        // Re-traverses the JSON on every call; the wrapped form must contain layers."0", or
        // getJSONObject throws.
        if (rawJson.has("jsonProperties")) {
            return rawJson.getJSONObject("jsonProperties").getJSONObject("layers").getJSONObject("0");
        }
        return (rawJson);
    }

    /**
     * Null results are not cached, so an unknown id reaches the catalog again on each lookup.
     */
    private IEntityInfo getCatalogEntityById(String entityCatalogId) {
        if (catalogEntityInfos.containsKey(entityCatalogId)) {
            return catalogEntityInfos.get(entityCatalogId);
        }
        IEntityInfo iEntityInfo = catalogSupport.entityInfo(entityCatalogId);
        if (iEntityInfo != null) {
            catalogEntityInfos.put(iEntityInfo.getCatalogId(), iEntityInfo);
        }
        return iEntityInfo;
    }

    /**
     * Builds one entity and, recursively, its related entities. A "catalogId" makes it a catalog
     * entity; otherwise it becomes a view entity over the view named by viewId, which is built and
     * registered on the spot. The optional filter is parsed against this entity alone, with no
     * field list.
     */
    private Entity populateEntities(JSONObject entityJson, JSONArray viewsJson, Map<String, Entity> entitiesByName) {
        ICondition filter;
        Entity entity;
        String entityName = entityJson.getString("name");

        if (entityJson.has("catalogId")) {
            entity = populateCatalogEntity(entityJson, entitiesByName);
        } else {
            String viewId = entityJson.getString(VIEW_ID);
            IAbstractView view = createView(viewId, viewsJson);
            entity = new ViewEntity(view, entityName, null);
            entitiesByName.put(entityName, entity);
        }
        if (entityJson.has("filter")) {
            JSONObject filterJson = entityJson.getJSONObject("filter");

            // A spatial filter needs the geometry field, so the geometry field is built here
            // before the filter is parsed, unless it already exists.
            if (filterJson.has("operator") && Expressions.getExpressionOperator(filterJson) instanceof SpatialOperators) {
                if (geometryField == null) {
                    // On the first, root-level call rootEntity is not set yet, so the current
                    // entity serves as the root for resolving the geometry field.
                    geometryField = populateGeometryField(getLayerJSONObject(), rootEntity != null ? rootEntity : entity, entitiesByName);
                }
            }
            filter = Expressions.fromJson(filterJson, null, entity, fieldInfos, geometryField, nameGenerator);
            entity.setFilter(filter);
        }

        return populateEntityRelationships(entityJson, viewsJson, entity, entitiesByName);

    }

    /**
     * Loads the entity's field infos and entity info, then requests the detailed info so the
     * CatalogEntity gets its index infos. The entity is registered under its name. An unknown
     * catalog id throws ADS_INVALID_ENTITY.
     */
    private Entity populateCatalogEntity(JSONObject entityJson, Map<String, Entity> entitiesByName) {
        Entity entity = null;
        String entityCatalogId = entityJson.getString("catalogId");
        String entityName = entityJson.getString("name");
        populateEntityFields(entityCatalogId, entityName);
        IEntityInfo entityInfo = getCatalogEntityById(entityCatalogId);
        if (entityInfo == null) {
            throw new ADSInternalException(MessageCodes.ADS_INVALID_ENTITY, entityCatalogId);
        }
        if (entityInfo instanceof IPropertySet) {
            // When the catalog info accepts properties, every top-level key of the entity JSON is
            // copied into it, including name, catalogId and relatedEntities.
            entityJson.keys().forEachRemaining(s -> {
                ((IPropertySet) entityInfo).set(s, entityJson.get(s));
            });
        }

        try {
            @SuppressWarnings("deprecation")
			IEntityDetailedInfo entityDetailedInfo = catalogSupport.entityDetailedInfo(entityCatalogId);
            entity = new CatalogEntity(entityInfo, entityName, null, entityDetailedInfo.getIndexInfos());
            entitiesByName.put(entity.getName(), entity);
            return entity;
        } catch (ADSException e) {
            throw e;
        } catch (Exception e) {
            throw new ADSException(MessageCodes.GENERAL_ERROR, e);
        }
    }

    /**
     * Attaches the relationships after the entity and its filter are built, so each child entity
     * is complete by the time it is linked.
     */
    private Entity populateEntityRelationships(JSONObject entityJson, JSONArray viewJson, Entity entity, Map<String, Entity> entitiesByName) {
        // Get any related entities
        List<IEntityRelationship> relatedEntities = populateRelatedEntities(entity, entityJson.optJSONArray("relatedEntities"), viewJson, entitiesByName);
        entity.addEntityRelationships(relatedEntities);
        return entity;
    }

    /**
     * Loads catalog field infos at most once per entity name. ADSExceptions propagate unchanged;
     * any other failure is wrapped with GENERAL_ERROR.
     */
    private void populateEntityFields(String entityCatalogId, String entityName) {
        if (fieldsByEntityName.get(entityName) == null) {
            Iterator<ICatalogFieldInfo> fieldIterator = null;
            try {
                fieldIterator = catalogSupport.fieldInfos(entityCatalogId);
            } catch (ADSException e) {
                throw e;
            } catch (Exception e) {
                throw new ADSException(MessageCodes.GENERAL_ERROR, e);
            }

            fieldsByEntityName.put(entityName, populateFields(fieldIterator));
        }
    }

    /**
     * Every info is also appended to the shared fieldInfos list, even when it repeats. In the
     * returned map the first info for a catalog id wins.
     */
    private Map<String, ICatalogFieldInfo> populateFields(Iterator<ICatalogFieldInfo> fieldIterator) {
        Map<String, ICatalogFieldInfo> fieldMap = new HashMap<>();
        while (fieldIterator.hasNext()) {
            ICatalogFieldInfo iFieldInfo = fieldIterator.next();
            fieldInfos.add(iFieldInfo);
            fieldMap.putIfAbsent(iFieldInfo.getCatalogId(), iFieldInfo);
        }
        return fieldMap;
    }

    /**
     * A null "relatedEntities" array yields an empty list; otherwise one relationship is built per
     * element, in order.
     */
    private List<IEntityRelationship> populateRelatedEntities(Entity parentEntity, JSONArray relatedEntitiesJson, JSONArray viewJSON, Map<String, Entity> entitiesByName) {
        List<IEntityRelationship> relatedEntities = new ArrayList<>();
        if (relatedEntitiesJson != null) {
            for (int i = 0; i < relatedEntitiesJson.length(); i++) {
                relatedEntities.add(createEntityRelationship(parentEntity, relatedEntitiesJson.getJSONObject(i), viewJSON, entitiesByName));
            }
        }
        return relatedEntities;
    }

    /**
     * The child entity, along with its own relationships, is built first. Its key fields are then
     * resolved on the child, and the parent key fields on the parent. Both key arrays are optional
     * and give empty lists when missing.
     */
    private IEntityRelationship createEntityRelationship(Entity parentEntity, JSONObject jsonObject, JSONArray viewJson, Map<String, Entity> entitiesByName) {

        Entity entity = populateEntities(jsonObject, viewJson, entitiesByName);
        entitiesByName.put(entity.getName(), entity);

        // Get the key fields
        List<IField> keyFields = populateKeyFields(entity, jsonObject.optJSONArray("keyFields"), entitiesByName);
        List<IField> parentKeyFields = populateKeyFields(parentEntity, jsonObject.optJSONArray("parentKeyFields"), entitiesByName);

        return new EntityRelationship(jsonObject, entity, parentEntity, keyFields, parentKeyFields);
    }

    /**
     * Resolves each key by name. A catalog entity gives a CatalogField. A view entity over an
     * AdvancedView adds the advanced view's field with that name directly. Any other view entity
     * gives a ViewField. Generated names are used for the new fields. getFieldFromCatalog runs
     * first for every key, so an unknown catalog id throws even when the result is not used.
     */
    private List<IField> populateKeyFields(IEntity entity, JSONArray array, Map<String, Entity> entitiesByName) {
        List<IField> keyFields = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                String fieldIdentifier = array.getString(i);
                IEntityField entityField = null;
                IFieldInfo fieldInfo;

                fieldInfo = getFieldFromCatalog(entity.getName(), fieldIdentifier, entitiesByName);

                if (entity instanceof CatalogEntity) {
                    ICatalogFieldInfo catalogFieldInfo = (ICatalogFieldInfo) fieldInfo;
                    entityField = new CatalogField(catalogFieldInfo, entity, generateUniqueName());
                } else if (entity instanceof ViewEntity) {
                    IViewEntity viewEntity = (IViewEntity) entity;
                    IAbstractView view = viewEntity.getView();
                    if (view instanceof AdvancedView) {
                        List<IField> staticFields = ((AdvancedView) view).getFields();
                        IField field = ViewUtil.getAdvancedViewFieldByName(staticFields, fieldIdentifier);
                        keyFields.add(field);
                    } else {
                        entityField = new ViewField(fieldInfo, entity, generateUniqueName());
                    }
                }
                if (entityField != null) {
                    keyFields.add(entityField);
                }
            }
        }
        return keyFields;
    }

    /**
     * One result per JSON entry, in order; null results from addField are kept in the list.
     */
    private List<IField> populateFields(JSONArray fields, Map<String, Entity> entitiesByName, IEntity rootEntity) {
        List<IField> fieldsList = new ArrayList<>();
        for (int i = 0; i < fields.length(); i++) {
            fieldsList.add(addField(fields.getJSONObject(i), entitiesByName, rootEntity));
        }
        return fieldsList;
    }

    /**
     * Dispatches on key precedence, in the order catalogId, then fieldId, then expression. For the
     * first two forms, "type" is kept only when there is no statistic:
     * {"catalogId":"c1","statistic":"sum","type":"t"} passes a null type. The expression form
     * always requires "type" and is parsed against the given root entity. An entry with none of
     * the three keys returns null.
     */
    private IField addField(JSONObject fieldJson, Map<String, Entity> entitiesByName, IEntity rootEntity) {
        String type;
        String fieldName = fieldJson.getString("name");
        String statistic = fieldJson.optString("statistic");
        String alias = fieldJson.optString("alias");
        String entityName = fieldJson.optString("entityName");
        type = (StringUtils.isEmpty(statistic)) ? fieldJson.optString("type") : null;

        // A missing entityName reads as an empty string, which getFieldFromCatalog rejects with
        // ADS_INVALID_ENTITY.
        if (fieldJson.has("catalogId")) {
            IEntity entity = entitiesByName.get(entityName);
            String fieldCatalogId = fieldJson.getString("catalogId");

            ICatalogFieldInfo catalogFieldInfo = (ICatalogFieldInfo) getFieldFromCatalog(entityName, fieldCatalogId, entitiesByName);
            return new CatalogField(catalogFieldInfo, entity, fieldName, statistic, alias, type);
        } else if (fieldJson.has("fieldId")) {
            IEntity entity = entitiesByName.get(entityName);
            String fieldId = fieldJson.getString("fieldId");
            IField fieldOnView = ViewUtil.getFieldByName(((IViewEntity) entity).getView(), fieldId);
            
            ViewFieldInfo fieldInfo = new ViewFieldInfo(fieldOnView);
            return new ViewField(fieldInfo, entity, fieldName, statistic, alias, type);
        } else if (fieldJson.has("expression")) {
            String stmt = fieldJson.getString("expression");
            type = fieldJson.getString("type");
            ITerm expression;

            expression = Expressions.createExpression(stmt, rootEntity, fieldInfos, nameGenerator);

            return new CalculatedField(expression, fieldName, type, alias, statistic);
        }
        return null;
    }

    /**
     * A catalog entity resolves the id against its cached catalog fields. Any other entity is
     * treated as a view entity: the id is looked up as a field name on its view and wrapped in
     * ViewFieldInfo. An unregistered entity name throws ADS_INVALID_ENTITY.
     */
    private IFieldInfo getFieldFromCatalog(String entityName, String fieldCatalogId, Map<String, Entity> entitiesByName) {
        IEntity entity = entitiesByName.get(entityName);
        if (entity != null) {
            if (entity instanceof CatalogEntity) {
                CatalogEntity catalogEntity = (CatalogEntity) entity;
                return getFieldFromCatalog(catalogEntity, fieldCatalogId);
            }
            IField fieldOnView = ViewUtil.getFieldByName(((IViewEntity) entity).getView(), fieldCatalogId);
            return new ViewFieldInfo(fieldOnView);

        } else {
            throw new ADSInternalException(MessageCodes.ADS_INVALID_ENTITY, entityName);
        }
    }

    /**
     * Loads the entity's field infos lazily, keyed by entity name, in case populateEntityFields
     * has not loaded them yet. An id missing from the loaded map throws ADS_INVALID_FIELD.
     */
    private IFieldInfo getFieldFromCatalog(CatalogEntity entity, String fieldCatalogId) {
        if (fieldsByEntityName.get(entity.getName()) == null) {
            Iterator<ICatalogFieldInfo> iCatalogFieldInfoIterator = null;
            try {
                iCatalogFieldInfoIterator = catalogSupport.fieldInfos(entity.getEntityInfo().getCatalogId());
                fieldsByEntityName.put(entity.getName(), populateFields(iCatalogFieldInfoIterator));
            } catch (ADSException e) {
                throw e;
            } catch (Exception e) {
                throw new ADSException(MessageCodes.GENERAL_ERROR, e);
            }


        }
        Map<String, ICatalogFieldInfo> stringIFieldMap = fieldsByEntityName.get(entity.getName());

        if (stringIFieldMap.get(fieldCatalogId) == null) {
            throw new ADSInternalException(MessageCodes.ADS_INVALID_FIELD, fieldCatalogId);
        } else {
            return stringIFieldMap.get(fieldCatalogId);
        }
    }

    /**
     * Finds the view JSON by id and builds a regular View when its definition has an "entity".
     * Without one, it builds a nested advanced view when both "views" and "advancedViewInfo" are
     * present, and otherwise returns null without throwing. An unknown id throws
     * ADS_INVALID_ENTITY.
     */
    private IAbstractView createView(String viewId, JSONArray views) {
        IAbstractView view = null;
        JSONObject viewJson = ViewUtil.getView(views, viewId);
        if (viewJson == null) {
            throw new ADSInternalException(MessageCodes.ADS_INVALID_ENTITY, viewId);
        }
        // Get the definition
        JSONObject viewDefinition = viewJson.getJSONObject("definition");

        // Get entity info
        JSONObject entityJson = viewDefinition.optJSONObject("entity");
        if (entityJson == null) {
            JSONArray viewsJson = viewDefinition.optJSONArray("views");
            if (viewsJson != null) {
                JSONObject advancedViewInfoJson = viewDefinition.optJSONObject("advancedViewInfo");
                if (advancedViewInfoJson != null) {
                    view = createAdvancedView(advancedViewInfoJson, viewsJson);
                }
            }
        } else {
            view = createView(viewId, viewJson, entityJson, viewDefinition);

        }
        return view;
    }

    /**
     * Builds a regular View whose entities live in a map local to this view, so its entity names
     * never touch the layer's entitiesByName. A nested view entity is resolved against the
     * definition's own "views" array. The steps then run in order: entity filter, relationships,
     * fields, geometry field, object-id field and the where and having filters. The result is
     * registered under viewId.
     */
    private IAbstractView createView(String viewId, JSONObject viewJson, JSONObject entityJson, JSONObject viewDefinition) {
        IAbstractView view = null;
        Entity entity;
        Map<String, Entity> viewEntitiesByName = new HashMap<>();
        if (entityJson.has("catalogId")) {
            String entityCatalogId = entityJson.getString("catalogId");
            String entityName = entityJson.getString("name");
            // fieldsByEntityName is shared with the layer and keyed by name, so this entity reuses
            // any fields already loaded under the same name.
            populateEntityFields(entityCatalogId, entityName);

            IEntityInfo entityInfo = getCatalogEntityById(entityCatalogId);
            if (entityInfo == null) {
                throw new ADSInternalException(MessageCodes.ADS_INVALID_ENTITY, entityCatalogId);
            }

            try {
                @SuppressWarnings("deprecation")
				IEntityDetailedInfo entityDetailedInfo = catalogSupport.entityDetailedInfo(entityCatalogId);
                entity = new CatalogEntity(entityInfo, entityName, null, entityDetailedInfo.getIndexInfos());
            } catch (ADSException e) {
                throw e;
            } catch (Exception e) {
                throw new ADSException(MessageCodes.GENERAL_ERROR, e);
            }
        } else {
            IAbstractView nestedView = createView(entityJson.getString(VIEW_ID), viewDefinition.optJSONArray("views"));
            entity = new ViewEntity(nestedView, entityJson.getString("name"), null);
        }

        if (entityJson.has("filter")) {
            // The entity filter is given the layer's geometry field, which may still be null at
            // this point, not the view's own.
            ICondition filter = Expressions.fromJson(entityJson.optJSONObject("filter"), null, entity, fieldInfos, geometryField, nameGenerator);
            entity.setFilter(filter);
        }
        viewEntitiesByName.putIfAbsent(entity.getName(), entity);
        // Get any related entities
        List<IEntityRelationship> relatedEntities = populateRelatedEntities(entity, viewDefinition.getJSONObject("entity").optJSONArray("relatedEntities"), viewDefinition.optJSONArray("views"), viewEntitiesByName);
        entity.addEntityRelationships(relatedEntities);

        // Get the fields
        JSONArray fieldsJson = viewDefinition.getJSONArray(FIELDS);
        List<IField> fields = populateFields(fieldsJson, viewEntitiesByName, entity);
        // The view's geometry field is resolved against the local entity map and the view's
        // entity, independently of the layer's geometry field.
        GeometryField geomField = populateGeometryField(viewDefinition, entity, viewEntitiesByName);
        // This reads the same object as viewDefinition; the object-id name is checked only against
        // this view's fields.
        IField oidField = createOIDField(fields, viewJson.getJSONObject("definition"));
        fields.add(oidField);
        List<IField> allFields = new ArrayList<>(fields);

        if (geomField != null) {
            allFields.add(geomField);
        }

        ICondition viewWhereFilter = Expressions.fromJson(viewDefinition.optJSONObject("whereFilter"), allFields, entity, fieldInfos, geomField, nameGenerator);
        ICondition viewHavingFilter = Expressions.fromJson(viewDefinition.optJSONObject("havingFilter"), allFields, entity, fieldInfos, geomField, nameGenerator);

        // Create the view
        view = new View(entity, fields, geomField, viewWhereFilter, viewHavingFilter, oidField, viewId);
        addViewToMap(viewId, view);

        return view;
    }

    /**
     * Builds the advanced view named by advancedViewInfo. Its nested view is a regular View when
     * the definition has an "entity", or a further advanced view otherwise. The AdvancedView is
     * registered under the same id, replacing the nested view's entry. When the AdvancedView
     * reports a related view id, that view is built from the same array and attached. A missing
     * view JSON throws ADS_INVALID_ADVANCED_VIEW, and a null nested view yields null.
     */
    private IAdvancedView createAdvancedView(JSONObject advancedViewInfoJson, JSONArray viewsJson) {
        IAdvancedView advancedView = null;
        IAbstractView nestedView = null;
        String viewId = advancedViewInfoJson.getString(VIEW_ID);
        JSONObject viewJson = ViewUtil.getView(viewsJson, viewId);
        if (viewJson != null) {
            // Get the definition
            JSONObject viewDefinition = viewJson.getJSONObject("definition");
            // Get entity info
            JSONObject entityJson = viewDefinition.optJSONObject("entity");
            if (entityJson != null) {
                nestedView = createView(viewId, viewsJson);
            } else {
                nestedView = createNestedAdvancedView(viewDefinition, viewId);
            }
            if (nestedView != null) {
                advancedView = new AdvancedView(advancedViewInfoJson, nestedView, viewId);
                addViewToMap(viewId, advancedView);
            }

            viewId = (advancedView != null) ? advancedView.getRelatedViewID() : null;
            if (viewId != null) {
                nestedView = createView(viewId, viewsJson);
                ((AdvancedView) advancedView).addRelatedView(nestedView);
            }
            return advancedView;
        } else {
            throw new ADSInternalException(MessageCodes.ADS_INVALID_ADVANCED_VIEW, viewId);
        }
    }

    /**
     * A definition without an entity must carry both "views" and "advancedViewInfo"; if either is
     * missing, ADS_INVALID_ADVANCED_VIEW is thrown.
     */
    private IAbstractView createNestedAdvancedView(JSONObject viewDefinition, String viewId) {
        JSONArray nestedViewsJson = viewDefinition.optJSONArray("views");
        if (nestedViewsJson != null) {
            JSONObject nestedAdvancedViewInfoJson = viewDefinition.optJSONObject("advancedViewInfo");
            if (nestedAdvancedViewInfoJson != null) {
                return createAdvancedView(nestedAdvancedViewInfoJson, nestedViewsJson);
            } else {
                throw new ADSInternalException(MessageCodes.ADS_INVALID_ADVANCED_VIEW, viewId);
            }
        } else {
            throw new ADSInternalException(MessageCodes.ADS_INVALID_ADVANCED_VIEW, viewId);
        }
    }

    /**
     * A put under an existing id replaces the earlier view, which is how an AdvancedView
     * supersedes its nested view.
     */
    private void addViewToMap(String id, IAbstractView view) {
        viewsById.put(id, view);
    }

    /**
     * Builds the FeatureLayerInfo object
     *
     * @return the FeatureLayerInfo object created
     */
    public FeatureLayerInfo build() {
        // The advanced-view layout returns its root view directly. Otherwise a new View is
        // assembled from the parsed root entity, fields, geometry field and filters, with a null
        // view id. Each call creates a fresh View.
        IAbstractView view = rootAdvancedView;
        if (view == null) {
            view = new View(rootEntity, resultFields, geometryField, whereFilter, havingFilter, null);
        }
        
        return new FeatureLayerInfo(rawJson, iadsService, view);
    }

}
