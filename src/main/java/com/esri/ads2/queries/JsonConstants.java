/*
 * Gathers the JSON key strings used by the response as public constants so every caller spells a
 * key the same way; the private constructor stops the holder from being created. Several constant
 * names differ from their key text, so when searching for a key look at the value, not the name.
 */
package com.esri.ads2.queries;

/**
 * This class contains some constants used as keys by the json response.
 *
 */
@SuppressWarnings("checkstyle:AbbreviationAsWordInName")
public class JsonConstants {

    /**
     * Prevents instantiation of this constants holder.
     */
    private JsonConstants() {
    }

    public static final String CATALOG_ID = "catalogId";
    public static final String VIEWS = "views";
    /**
     * SCHEMA, TABLE and COLUMN carry an sql prefix in their key text, for example SCHEMA is
     * sqlSchema.
     */
    public static final String SCHEMA = "sqlSchema";
    public static final String TABLE = "sqlTable";
    public static final String COLUMN = "sqlColumn";
    public static final String ALIAS = "alias";
    public static final String ENTITY = "entity";
    public static final String NAME = "name";
    public static final String OPERATOR = "operator";
    public static final String DATATYPE = "dataType";
    public static final String SRID = "srid";
    public static final String SPATIALREFERENCE = "spatialReference";
    public static final String SQLTYPE = "sqlType";
    public static final String GEOMETRYTYPE = "geometryType";

    /**
     * Filter keys come in a where and a having form, next to the generic TYPE and FIELD keys.
     */
    public static final String WHEREFILTER = "whereFilter";
    public static final String HAVINGFILTER = "havingFilter";
    public static final String TYPE = "type";
    public static final String FIELD = "field";

    public static final String FIELDS = "fields";
    public static final String GEOMETRY_FIELD = "geometryField";
    public static final String ENTITY_NAME = "entityName";
    public static final String FIELD_ID = "fieldId";
    public static final String FIELD_CATALOG_ID = "fieldCatalogId";

    public static final String KEY_FIELDS = "keyFields";
    public static final String EXTENT_FIELDS = "extentFields";
    public static final String UNIQUE_ID_FIELDS = "uniqueIdFields";
    public static final String HIDDEN_FIELDS = "hiddenFields";

    public static final String JSON_PROPERTIES = "jsonProperties";

    public static final String LAYERS = "layers";
    public static final String TABLES = "tables";
    public static final String TIMEINFO = "timeInfo";
    public static final String LATESTWKID = "latestWkid";
    public static final String WKT = "wkt";
    public static final String CURRENTVERSION = "currentVersion";
    public static final String MAXRECORDCOUNT = "maxRecordCount";

    public static final String RESOURCES = "resources";
    public static final String VIEW_ID = "viewId";
    public static final String FILTER = "filter";
    /**
     * The key for TYPE_INFO is advancedViewInfo, not typeInfo.
     */
    public static final String TYPE_INFO = "advancedViewInfo";
    public static final String VALUE = "value";
    public static final String VALUES = "values";
    /**
     * VIEW_DEFINITION maps to the bare key definition, with no view prefix, unlike VIEW_ID which
     * maps to viewId.
     */
    public static final String VIEW_DEFINITION = "definition";
}
