/*
 * Adapts the generic SQL dialect to PostgreSQL and PostGIS. It reads the PostGIS extension version
 * once per DataSource into a static cache and uses that version to pick one of three function
 * sets. With that set it assembles histogram, time-series and box-plot queries through a
 * PostgreSQL assembler, and it answers catalog questions (tables, indexes, geometry type and
 * spatial reference, estimated extent) with system-catalog SQL. Writeback creates a table either
 * from a feature-layer query (materialize) or by bulk copy (loadData). It then adds a NOT NULL and
 * primary key on the object id and a GiST index on the geometry, and drops the new table if a
 * later step throws. Apart from the cache, instance state is the immutable version string and the
 * three function registries.
 */
package com.esri.ads2.dialect.impl.postgresql;

import com.esri.ads.dialect.IAdvancedCapabilities;
import com.esri.ads.dialect.IBulkRecordMetadata;
import com.esri.ads.dialect.IColumnMetadata;
import com.esri.ads.dialect.IPropertySet;
import com.esri.ads.dialect.IRelationalCatalogSupport;
import com.esri.ads.dialect.IWritebackSupport;
import com.esri.ads.dialect.StatementParameter;
import com.esri.ads.dialect.advancedCapabilities.IBoxPlotParameters;
import com.esri.ads.dialect.advancedCapabilities.IHistogramParameters;
import com.esri.ads.dialect.advancedCapabilities.ITimeSeriesParameters;
import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.ads.dialect.relationalcatalog.IEntityInfo;
import com.esri.ads.dialect.relationalcatalog.IIndexInfo;
import com.esri.ads.dialect.results.Feature;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.GeometryField;
import com.esri.ads2.IndexInfo;
import com.esri.ads2.PropertySet;
import com.esri.ads2.arcgis.FeatureLayerParameterBuilder;
import com.esri.ads2.dialect.impl.AbstractSQLDialect;
import com.esri.ads2.dialect.impl.RelationalCatalogDelegate;
import com.esri.ads2.dialect.impl.postgresql.copy.BulkCopyPostgreSQL;
import com.esri.ads2.dialect.impl.postgresql.copy.BulkRecordMetadataPostgreSQL;
import com.esri.ads2.dialect.impl.postgresql.queries.BoxPlotQuery;
import com.esri.ads2.dialect.impl.postgresql.queries.EstimatedExtent;
import com.esri.ads2.dialect.impl.postgresql.queries.FeatureServiceMaterializeQuery;
import com.esri.ads2.dialect.impl.postgresql.queries.TimeSeriesQuery;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.queries.IQueryAssembler;
import com.esri.ads2.queries.config.MaterializeQueryConfig;
import com.esri.ads2.queries.impl.FeatureServiceSelectQuery;
import com.esri.ads2.queries.impl.histogram.HistogramQuery;
import com.esri.ads2.queries.util.QualifyUtil;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Operator;
import com.esri.core.geometry.OperatorExportToWkb;
import com.esri.core.geometry.OperatorFactoryLocal;
import com.fasterxml.jackson.databind.util.ByteBufferBackedInputStream;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

public class PostgreSQLDialect extends AbstractSQLDialect implements IAdvancedCapabilities, IWritebackSupport {

  /**
   * Base function set, used when the PostGIS version is empty or starts with "2.2". The writeback
   * helpers, name qualifying and native type mapping use it directly, whatever the version.
   */
  final FunctionDialect registry = new PostgreSQLFunctions();
  /**
   * Chosen by getFunctionDialectImpl when the extension version starts with "2.3".
   */
  final FunctionDialect registry23 = new PostgreSQLFunctionsVersion23();
  /**
   * Fallback for every version that is neither empty nor starts with "2.2" or "2.3", e.g. "2.5.1"
   * or "3.3.2".
   */
  final FunctionDialect registry24 = new PostgreSQLFunctionsVersion24();

  /**
   * PostGIS extversion as read from pg_extension, or "" when the extension row is absent or the
   * lookup failed without an ADSInternalException cause.
   */
  final String postgisVersion;

  public PostgreSQLDialect(DataSource dataSource) {
    super(dataSource);
    String extensionVersion = "";
    try {
      // Only the first dialect built for a given DataSource opens a connection here; later ones
      // read the cached string.
      extensionVersion = releaseCache.get(dataSource);
    } catch (ExecutionException e) {
      // A failure whose cause is an ADSInternalException is rethrown as is. Any other
      // ExecutionException cause leaves the version empty, so getFunctionDialectImpl falls back to
      // the base function set.
      Throwables.propagateIfInstanceOf(e.getCause(), ADSInternalException.class);
    }
    this.postgisVersion = extensionVersion;
  }

  /**
   * Static and unbounded, keyed by the DataSource object, with no expiry. A change of the
   * installed extension version is not seen for a DataSource that is already cached.
   */
  private static LoadingCache<DataSource, String> releaseCache = CacheBuilder.newBuilder()
      .build(new CacheLoader<DataSource, String>() {

        @Override
        public String load(DataSource dataSource) throws Exception {
          // The connection is opened only for the single version query and closed before the value
          // is cached. A SQLException from getConnection escapes load as a checked exception.
          try (Connection connection = dataSource.getConnection();) {
            return getPostGISVersion(connection);
          }
        }

        private String getPostGISVersion(Connection connection) {
          String dbVersionQuery = "SELECT extversion \n"
              + "        FROM pg_catalog.pg_extension\n"
              + "        WHERE extname = 'postgis'\n";
          try (Statement statement = connection.createStatement();
              ResultSet rs = statement.executeQuery(dbVersionQuery)) {
            // Zero rows means PostGIS is not installed in this database, which yields "".
            if (rs.next()) {
              return rs.getString(1);
            }
          } catch (SQLException e) {
            throw new ADSInternalException(MessageCodes.ADS_SQL_DATABASE_ERROR, e);
          }
          return "";
        }
      });

  /**
   * Builds the query with the version-specific function set, assembles it with a fresh PostgreSQL
   * assembler and returns the executed ResultSet to the caller unread.
   */
  public ResultSet histogram(IFeatureLayer featureLayer, IHistogramParameters histogramParameters)
      throws Exception {
    HistogramQuery query = new HistogramQuery(getFunctionDialectImpl(), histogramParameters,
        featureLayer);
    SQLPart sqlPart = query.assemble(getAssembler(featureLayer));
    ResultSet rs = executeQuery(sqlPart);
    return rs;
  }

  public ResultSet timeseries(IFeatureLayer featureLayer,
      ITimeSeriesParameters timeSeriesParameters)
      throws Exception {
    // Unlike histogram and boxPlot, the time-series query is given only the layer's view, not the
    // layer itself.
    TimeSeriesQuery query = new TimeSeriesQuery(getFunctionDialectImpl(), timeSeriesParameters,
        featureLayer.getView());
    SQLPart sqlPart = query.assemble(getAssembler(featureLayer));
    ResultSet rs = executeQuery(sqlPart);
    return rs;
  }

  /**
   * @param featureLayer specifies a feature layer
   * @param boxPlotParameters specifies the parameters for the box plot
   * @return a result set with the results of the query
   */
  public ResultSet boxPlot(IFeatureLayer featureLayer, IBoxPlotParameters boxPlotParameters)
      throws Exception {
    BoxPlotQuery query = new BoxPlotQuery(getFunctionDialectImpl(), boxPlotParameters, featureLayer);
    SQLPart sqlPart = query.assemble(getAssembler(featureLayer));
    ResultSet rs = executeQuery(sqlPart);
    return rs;
  }

  @Override
  public IQueryAssembler getAssembler(IFeatureLayer featureLayer) {
    // A new assembler is returned on every call, and the layer argument plays no part in the
    // choice.
    return new PostgreSQLQueryAssembler();
  }

  @Override
  public FunctionDialect getFunctionDialectImpl() {
    // Plain prefix matching on the version string: "" or "2.2.5" returns registry, "2.3.0" returns
    // registry23, and anything else, such as "2.4.3", returns registry24.
    if (postgisVersion.isEmpty() || postgisVersion.startsWith("2.2")) {
      return registry;
    } else if (postgisVersion.startsWith("2.3")) {
      return registry23;
    }
    return registry24;
  }

  /**
   * Returns the indexes of the entity whose columns are all supported.
   *
   * @param connection JDBC connection
   * @param entityCatalogId catalog id of the entity
   * @return The indexes
   */
  @Override
  protected Collection<IIndexInfo> getEntityIndexInfos(Connection connection,
      final String entityCatalogId) throws SQLException {

    // The catalog id is split into its schema part (index 0) and table part (index 1).
    final String[] parts = RelationalCatalogDelegate.unescapeEntity(entityCatalogId);
    final String schema = parts[0];
    final String table = parts[1];

    // Column names of the fields this dialect supports. processResultSet uses them to discard
    // every index that touches another column.
    final Map<String, Object> fieldInfoMap =
        getCatalogSupport().getSupportedFieldMap(schema, table, connection);

    // if no attribute map abort!
    if (MapUtils.isEmpty(fieldInfoMap)) {
      // With no supported field no index can qualify, so the catalog query is skipped.
      return Collections.emptyList();
    }
    // @formatter:off

    final String indexSQL =
        "select\t\n" + "    typ.typname in ('geometry','geography') as type,\n"
            + "    i.relname as index_name,\n" + "    a.attname as column_name,\n"
            + "    ix.indisunique as is_unique\n" + "from\n" + "    pg_class t,\n"
            + "    pg_class i,\n" + "    pg_namespace n,\n" + "    pg_index ix,\n"
            + "    pg_attribute a,\n" + "    pg_type typ\n" + "where\n"
            + "    t.oid = ix.indrelid\n" + "    and i.oid = ix.indexrelid\n"
            + "    and t.relnamespace = n.oid\n" + "    and a.attrelid = t.oid\n"
            + "    and a.attnum = ANY(ix.indkey)\n" + "    and a.atttypid = typ.oid\n"
            + "    and t.relkind = 'r'\n" + "    and n.nspname = ? \n" + "    and t.relname = ?\n"
            + "order by\n" + "    t.relname,\n" + "    i.relname;";
    // @formatter:on

    try (PreparedStatement stmt = connection.prepareStatement(indexSQL);) {
      // The query returns one row per (index, column) pair of an ordinary table (relkind 'r'),
      // with type true for geometry or geography columns. Views therefore yield no indexes. Schema
      // and table are bound as parameters.
      stmt.setString(1, schema);
      stmt.setString(2, table);

      try (ResultSet rs = stmt.executeQuery();) {
        // The result is the values view of the name-keyed map, one entry per surviving index.
        Map<String, IIndexInfo> indexesByName = processResultSet(rs, fieldInfoMap, schema, table);
        return indexesByName.values();
      }
    }

  }

  /**
   * Processes the ResultSet, building a collection of Index objects.
   *
   * @param rs The ResultSet
   * @param fieldInfoMap The field map
   * @param schema The schema name
   * @param table The table name
   * @return The indexes
   * @throws SQLException
   */
  private Map<String, IIndexInfo> processResultSet(
      final ResultSet rs,
      final Map<String, Object> fieldInfoMap,
      final String schema,
      final String table) throws SQLException {

    // Keyed by index name so that the rows of a multi-column index merge into one IndexInfo.
    final Map<String, IIndexInfo> indexesByName = new HashMap<>();
    // Names of indexes that touch at least one unsupported column; these are removed only after
    // every row has been read.
    final Set<String> indexesWithUnsupportedFields = new HashSet<>();

    while (rs.next()) {
      // The driver renders SQL booleans as "t"/"f" through getString, so a geometry column gives
      // SPATIAL and anything else gives ATTRIBUTE. The upper-case labels still match because JDBC
      // column labels are looked up case-insensitively.
      String type = "t".equals(rs.getString("TYPE")) ? "SPATIAL" : "ATTRIBUTE";
      String name = rs.getString("INDEX_NAME");
      String column = rs.getString("COLUMN_NAME");
      boolean isUnique = "t".equals(rs.getString("IS_UNIQUE"));
      column = column.trim();

      // Only columns present in the supported-field map are recorded.
      if (fieldInfoMap.containsKey(column)) {
        final IndexInfo info;
        if (indexesByName.containsKey(name)) {
          // multi-column index: add this column to the existing entry
          info = (IndexInfo) indexesByName.get(name);
          info.addField(RelationalCatalogDelegate.createCatalogId(schema, table, column));
        } else {
          // Type and uniqueness come from the first row seen for this index name. A later row of
          // the same index only adds its column.
          info = new IndexInfo(type,
              RelationalCatalogDelegate.createCatalogId(schema, table, column),
              name);
          info.setUnique(isUnique);
        }
        indexesByName.put(name, info);
      } else {
        // One unsupported column condemns the whole index. For example, an index on (a, b) where
        // only a is supported is still removed by the clean-up below.
        indexesWithUnsupportedFields.add(name);
      }
    }
    // Now clean-up all indexes that refer to an unsupported field
    indexesWithUnsupportedFields.forEach(indexesByName::remove);
    return indexesByName;
  }

  /**
   * Function to find the geometry type of the field.
   *
   * @param connection JDBC connection
   * @param sourceField the spatial field
   * @return a result set with the geometry type and spatial reference of the field
   */
  @Override
  public ResultSet geometryType(Connection connection, ICatalogFieldInfo sourceField) {

    /**
     * SRIDs are a primary component of spatial metadata defined by OGC, however most implementations
     * (like PostGIS) have chosen to use a simple integer as a key to reference the coordinate
     * system name, parameters and transformation details that most people think of as the SRID, and
     * have left the logic of how to work out the details of the SRID to be embedded in the software
     * that implements SRIDs, and hard-coded into various bits of code and configuration systems.
     */

    final String queryGeometry =
        "SELECT ST_GEOMETRYTYPE($column) as type "
            + " , srs.$srid as srid "
            + " , srs.$auth as auth_name "
            + " , srs.$aSrid as auth_srid "
            + " , srs.$srtext as srtext "
            + "FROM $table t"
            + " LEFT JOIN $spatialRef srs ON ST_SRID(t.$column) = srs.srid "
            + "WHERE $column is not null AND ST_SRID($column) <> 0 LIMIT 1";

    // Names are qualified with the version-specific function set.
    QualifyUtil qualifyUtil = new QualifyUtil(getFunctionDialectImpl());
    // Fully qualified name
    String qualifiedTable = qualifyUtil.fullTable(sourceField).SQL();

    // Column
    String qualifiedColumn = qualifyUtil.catalogColumnName(sourceField).SQL();

    // The query to be substitute the name of the column and The name of the
    // spatial reference table
    boolean isGeodatabase = "st_geometry"
        .equals(((IPropertySet) sourceField).getString("dataType"))
        || PostgreSQLFunctions.SUB_GEOMETRY_TYPES
            .contains(((IPropertySet) sourceField).getString("dataType"));
    // A dataType of "st_geometry", or any name in SUB_GEOMETRY_TYPES, selects the geodatabase
    // spatial reference table. Every other type is treated as PostGIS geometry or geography.
    String sql;
    // Each branch maps the template's placeholder columns onto its own reference table. The join
    // key srs.srid stays literal, so both tables are read through a column named srid. The query
    // samples a single non-null row with a non-zero SRID, so a table without one returns an empty
    // result.
    if (isGeodatabase) {
      // Geodatabase with ST_GEOMETRY.
      sql = queryGeometry
          .replace("$column", qualifiedColumn)
          .replace("$srid", "srid")
          .replace("$auth", "organization")
          .replace("$aSrid", "cs_id")
          .replace("$srtext", "definition");
      sql = sql.replace("$spatialRef", "st_spatial_references");
    } else {
      // PostGIS geometry or geography.
      sql = queryGeometry
          .replace("$column", qualifiedColumn + "::geometry")
          .replace("$srid", "srid")
          .replace("$auth", "auth_name")
          .replace("$aSrid", "auth_srid")
          .replace("$srtext", "srtext");
      sql = sql.replace("$spatialRef", "spatial_ref_sys");
    }
    // The table name is substituted last, after the spatial reference table name is in place.
    sql = sql.replace("$table", qualifiedTable);
    return executeQuery(connection, new Expression(sql));
  }

  @Override
  public esriFieldType getEsriFieldType(int nativeType, String nativeTypeName) {
    // Type mapping always goes through the base registry, whatever the PostGIS version.
    return registry.toEsriType(nativeType, nativeTypeName);
  }

  /**
   * Convert SQLException to ADSInternalException
   *
   * @param e SQLException to convert
   * @param details additional information to be included in error
   * @return ADSInternalException
   */
  @Override
  public ADSInternalException convertConnectionExceptionToADS(SQLException e, String... details) {
    // Standard PostgreSQL SQLSTATE codes: 3D000 is an unknown database, 28P01 a wrong password,
    // 08001 an unreachable server. Every other state becomes a generic database error.
    switch (e.getSQLState()) {
      case "3D000":
        return new ADSInternalException(MessageCodes.ADS_SQL_INVALID_DATABASE_NAME, e,
            e.getLocalizedMessage());
      case "28P01":
        return new ADSInternalException(MessageCodes.ADS_SQL_INVALID_CREDENTIALS, e,
            e.getLocalizedMessage());
      case "08001":
        return new ADSInternalException(MessageCodes.ADS_SQL_INVALID_HOST, e,
            e.getLocalizedMessage());
      default:
        return new ADSInternalException(MessageCodes.ADS_SQL_DATABASE_ERROR, e);
    }
  }

  @Override
  public Iterator<IEntityInfo> entityInfos() {
    // Throws ADS_SQL_INVALID_DB_RELEASE before any listing when the server or PostGIS version is
    // outside the supported ranges.
    checkDBVersion();
    // Evaluated once, before the listing query. It opens its own connection.
    boolean isGeodatabase = isGeodatabase();
    // @formatter:off
    final String sql = 
        "select table_schema as schema, table_name as table \n"
            + "from information_schema.tables\n"
            + "where table_schema not in ('sde' ,'pg_catalog', 'information_schema')\n"
            + "and table_type in ('BASE TABLE', 'VIEW')\n"
            + "and table_name not in ('sde_spatial_references', 'spatial_ref_sys', "
            + "'geography_columns',                        "
            + "'geometry_columns', 'raster_columns', 'raster_overviews');";
    // @formatter:on
    try (Connection connection = getConnection();) {
      try (Statement statement = connection.createStatement();) {
        try (ResultSet rs = statement.executeQuery(sql);) {
          List<IEntityInfo> entities = new ArrayList<>();
          while (rs.next()) {
            String schema = rs.getString(1);
            String table = rs.getString(2);
            // In a geodatabase, support tables such as "a12" are skipped as well.
            if (isGeodatabase) {
              if (filterTable(table))
                continue;
            }
            // A delegate bound to this dialect builds each entity's info from the schema and table
            // names.
            IEntityInfo entity = new RelationalCatalogDelegate(this).createEntityInfo(schema, table);
            entities.add(entity);
          }
          // The entities are collected into a list first, so the connection is already closed when
          // the caller iterates.
          return entities.iterator();
        }
      }
    } catch (SQLException e) {
      throw convertSQLExceptionToADS(e);
    }
  }

  /**
   * The database counts as a geodatabase when any table owned by sde exists in schema sde. Each
   * call opens a connection and runs the query again, so verifyIsOIDField and loadData each pay
   * one round trip.
   */
  private boolean isGeodatabase() {
    // @formatter:off
    final String gdbSQL = "select * from pg_tables where tableowner = 'sde' and schemaname = 'sde';";
    // @formatter:on
    try {
      try (Connection connection = getConnection();
          ResultSet rs = executeQuery(connection, new Expression(gdbSQL))) {
        return rs.next();
      }
    } catch (SQLException e) {
      throw convertSQLExceptionToADS(e);
    }
  }

  private boolean filterTable(String table) {

    // Ignore geodatabase support tables: names starting with a, d, f or s
    // followed by digits, and SDE_AUX, SDE_BLK, SDE_BND and SDE_RAS tables.
    String strPattern = "^([adfs]\\d+|SDE_AUX*|SDE_BLK*|SDE_BND*|SDE_RAS*)";
    // find() with the ^ anchor makes this a case-insensitive prefix match. For example, "d7" and
    // "A12_backup" are filtered, while "accounts" is not, because its a is not followed by a
    // digit.
    final Pattern p = Pattern.compile(strPattern, Pattern.CASE_INSENSITIVE);
    final Matcher m = p.matcher(table);
    if (m.find()) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public boolean verifyIsOIDField(IField field) {
    // In a geodatabase any integer field is accepted as the object id. The geodatabase query runs
    // first, even when the field is not an integer.
    if (isGeodatabase() && field.getType() == esriFieldType.esriFieldTypeInteger) {
      return true;
    } else {
      return super.verifyIsOIDField(field);
    }
  }

  @Override
  public IEntityInfo entityInfo(String entityCatalogId) {
    // Delegates to the relational catalog support.
    return getCatalogSupport().entityInfo(entityCatalogId);
  }

  /**
   * Returns the first schema listed, or null when none qualifies; with no ORDER BY the choice
   * among several is left to the server. Both the CREATE and the USAGE privilege must be held.
   */
  public String isWritable() throws Exception {
    // Schemas where the current user may both create objects and use them, excluding temporary,
    // toast and system schemas.
    String schemaOwnershipQuery = "select nspname from pg_catalog.pg_namespace\n"
        + "where has_schema_privilege(current_user, nspname, 'CREATE') = 't' and has_schema_privilege(current_user, nspname, 'USAGE') = 't' \n"
        + "and nspname not like 'pg_temp%' \n" + "and nspname not like 'pg_toast%'\n"
        + "and nspname not in ('pg_catalog','information_schema')";
    try (Connection connection = getConnection();) {
      try (Statement statement = connection.createStatement();) {
        try (ResultSet rs = statement.executeQuery(schemaOwnershipQuery);) {
          // Only the first row is read.
          if (rs.next()) {
            String schemaName = rs.getString(1);
            return schemaName;
          }
        }
      }
    } catch (SQLException e) {
      // SQLException is caught before Exception so that database errors keep their specific
      // conversion. Anything else becomes GENERAL_ERROR.
      throw convertSQLExceptionToADS(e);
    } catch (Exception e) {
      throw new ADSInternalException(MessageCodes.GENERAL_ERROR, e);
    }
    // Reached when no schema qualifies.
    return null;
  }

  public String materialize(IFeatureLayer featureLayer, String catalogId) throws Exception {
    // Set only after createTable succeeds, so the clean-up drops only a table this call created.
    boolean isMaterialized = false;
    final String[] tableNameParts = RelationalCatalogDelegate.unescapeEntity(catalogId);
    String schemaName = tableNameParts[0];
    String outputTableName = tableNameParts[1];
    try {
      // Creates and fills the output table from a select over the layer.
      createTable(featureLayer, schemaName, outputTableName);
      isMaterialized = true;

      // The DDL steps qualify names with the base function set, not the version-specific one.
      QualifyUtil qualifyUtil = new QualifyUtil(registry);
      String oidFieldName = featureLayer.getObjectIdField().getName();
      // Order of steps: NOT NULL on the object id, then the primary key, then the spatial index.
      setOIDNotNull(schemaName, outputTableName, oidFieldName, qualifyUtil);

      createOidIndex(schemaName, outputTableName, featureLayer.getObjectIdField().getName(),
          qualifyUtil);
      // A spatial index is added only when the layer has a geometry field. The cast expects the
      // GeometryField implementation.
      if (featureLayer.getGeometryField() != null) {
        GeometryField geometryField = (GeometryField) featureLayer.getGeometryField();
        createSpatialIndex(schemaName, outputTableName, geometryField.getName(), qualifyUtil);
      }

    } catch (Exception e) {
      if (isMaterialized)
        drop(catalogId);
      // Every failure, ADS ones included, leaves wrapped as GENERAL_ERROR.
      throw new ADSInternalException(MessageCodes.GENERAL_ERROR, e);
    }
    // Returns the catalog id it was given.
    return catalogId;
  }

  @Override
  public void drop(String entityId) throws Exception {
    // @formatter:off
    QualifyUtil qualifyUtil = new QualifyUtil(registry);
    String[] entity = RelationalCatalogDelegate.unescapeEntity(entityId);
    // Plain DROP TABLE, so a table that does not exist raises a database error.
    String dropTableQuery = "DROP TABLE " + qualifyUtil.combineWithDots(entity[0], entity[1]);
    execute(dropTableQuery);
  }

  public void createIndex(String entityId, String[] fieldNames) throws Exception {
    QualifyUtil qualifyUtil = new QualifyUtil(registry);

    String[] entity = RelationalCatalogDelegate.unescapeEntity(entityId);
    // The name joins the table and field names with no separator after the table. For example,
    // table roads with fields {a, b} gives IDX_roadsa_b.
    String indexName = "IDX_" + entity[1] + StringUtils.join(fieldNames, "_");
    String createIndexQuery = "CREATE INDEX " + qualifyUtil.qualify(indexName) + " ON "
        + qualifyUtil.combineWithDots(entity[0], entity[1]) + " (";
    ArrayList<String> fieldNamesQualified = new ArrayList<>();
    for (String f : fieldNames) {
      // Each field name is qualified separately before the names are joined with commas.
      fieldNamesQualified.add(qualifyUtil.qualify(f).SQL());
    }
    createIndexQuery = createIndexQuery + StringUtils.join(fieldNamesQualified, ", ");
    createIndexQuery = createIndexQuery + ")";
    execute(createIndexQuery);
    // @formatter:on
  }

  @Override
  public void setPreparedStatementValue(Connection connection, PreparedStatement statement,
      StatementParameter parameter, int index)
      throws SQLException {
    // Geometry values are bound as a binary stream; all other values take the base class's
    // binding.
    if (parameter.value instanceof Geometry) {
      final OperatorFactoryLocal factory = OperatorFactoryLocal.getInstance();
      final OperatorExportToWkb operatorExport = (OperatorExportToWkb) factory
          .getOperator(Operator.Type.ExportToWkb);
      final ByteBuffer byteBuffer = operatorExport.execute(0, (Geometry) parameter.value, null);
      final InputStream stream;

      // geometries are sent as WKB
      stream = new ByteBufferBackedInputStream(byteBuffer);
      // The stream is bound without a length and reads the exported buffer.
      statement.setBinaryStream(index, stream);
    } else {
      super.setPreparedStatementValue(connection, statement, parameter, index);
    }

  }

  @Override
  public Optional<Envelope> getEnvelope(IRelationalCatalogSupport rcSupport, String fieldCatalogId)
      throws Exception {
    // A field catalog id carries three parts: schema, table and column.
    final String[] strings = RelationalCatalogDelegate.unescapeEntity(fieldCatalogId);
    String schema = strings[0];
    String table = strings[1];
    String column = strings[2];
    String dataType = null;
    // supportTableSample is true for server_version_num 90500 and above. The version query runs
    // again on every call.
    boolean supportTableSample = findDBVersions().get("supportTableSample");
    EstimatedExtent extent;

    // Scans every field of the table for the one whose catalog id matches. If none matches,
    // dataType stays null and the column is treated as not geography.
    Iterator<ICatalogFieldInfo> infos =
        rcSupport.fieldInfos(RelationalCatalogDelegate.createCatalogId(schema, table));
    while (infos.hasNext()) {
      final ICatalogFieldInfo next = infos.next();
      if (next.getCatalogId().equals(fieldCatalogId)) {
        dataType = ((PropertySet) next).getString("dataType");
      }
    }

    boolean isGeography = "geography".equals(dataType);

    // Without TABLESAMPLE a geography column gets no envelope. For example, server 90412 with a
    // geography column returns empty, and 90412 with a geometry column builds the estimate with
    // sampling off. From 90500 on, both types sample.
    if (!supportTableSample && isGeography) {
      return Optional.empty();
    } else if (!supportTableSample) {
      extent = new EstimatedExtent(schema, table, column, false);
    } else {
      extent = new EstimatedExtent(schema, table, column, true);
    }
    // EstimatedExtent both writes the extent query and reads its result.
    ResultSet rs = executeQuery(extent.extentOf());
    return EstimatedExtent.handleResultSet(rs);
  }

  private void createTable(IFeatureLayer featureLayer, String outputSchema, String outputTable) {
    // All fields are requested; geometry is returned only when the layer has a geometry field.
    FeatureLayerParameterBuilder builder =
        new FeatureLayerParameterBuilder(featureLayer).setOutFields("*");
    if (featureLayer.getGeometryField() != null) {
      builder.setReturnGeometry("true");
    } else {
      builder.setReturnGeometry("false");
    }
    IFeatureLayerParameters parameters = builder.build();
    // Unlike the later DDL steps, the materialize query uses the version-specific function set.
    MaterializeQueryConfig config = new MaterializeQueryConfig(getFunctionDialectImpl(),
        featureLayer, parameters, outputSchema, outputTable);

    FeatureServiceSelectQuery flSelectQuery = new FeatureServiceMaterializeQuery(config);
    SQLPart sqlPart = flSelectQuery.assemble(getAssembler(featureLayer));
    execute(sqlPart);
  }

  private void setOIDNotNull(String schemaName, String outputTableName, String oidFieldName,
      QualifyUtil qualifyUtil) {

    // @formatter:off
    final String notNullSQL = "ALTER TABLE " + qualifyUtil.combineWithDots(schemaName, outputTableName)
    + " ALTER COLUMN " + qualifyUtil.qualify(oidFieldName) +
    " SET NOT NULL";
    // @formatter:on

    execute(notNullSQL);
  }

  /**
   * Adds the primary key, which makes PostgreSQL build a unique index. It fails if the object id
   * column holds duplicate values.
   */
  private void createOidIndex(String schemaName, String outputTableName, String oidFieldName,
      QualifyUtil qualifyUtil) {
    // @formatter:off
    final String primaryKeySQL = "ALTER TABLE " + qualifyUtil.combineWithDots(schemaName, outputTableName)
    + " ADD PRIMARY KEY ( " + qualifyUtil.qualify(oidFieldName) + ")";
    // @formatter:on
    execute(primaryKeySQL);
  }

  /**
   * GiST index named geometry field plus "_" plus table, e.g. shape_roads for field shape on table
   * roads.
   */
  private void createSpatialIndex(String schemaName, String outputTableName,
      String geometryFieldName, QualifyUtil qualifyUtil) {
    // @formatter:off
    final String spatialIndexSQL = "CREATE INDEX " + qualifyUtil.qualify(geometryFieldName + "_" + outputTableName) + " ON "
    + qualifyUtil.combineWithDots(schemaName, outputTableName) + "USING GIST("+qualifyUtil.qualify(geometryFieldName)+")";
    // @formatter:on

    execute(spatialIndexSQL);
  }

  /**
   * Calls the PostGIS UpdateGeometrySRID(schema, table, column, srid) function. String.valueOf
   * turns a null name into the text "null".
   */
  private void setSrid(String schemaName, String outputTableName, String geometryFieldName,
      int srid) {
    String setSridSQL = "SELECT UpdateGeometrySRID('%s', '%s', '%s', %d)";
    // names are embedded in SQL string literals, so single quotes are doubled
    execute(String.format(setSridSQL, String.valueOf(schemaName).replace("'", "''"),
        String.valueOf(outputTableName).replace("'", "''"),
        String.valueOf(geometryFieldName).replace("'", "''"), srid));
  }

  /**
   * One round trip reads all version facts. server_version_num packs major, minor and patch, so
   * 90312 is 9.3.12. Supported servers are 90312–90400, 90408–90500 and 90503 onward: 90405 and
   * 90501 fail, 100000 passes. extversion is compared by its major and minor numbers: 2.2 and later
   * pass, such as '2.5.1' or '3.3.2', as getFunctionDialectImpl picks a function set for each.
   */
  private Map<String, Boolean> findDBVersions() {
    // @formatter:off
    final String dbVersionQuery = "SELECT  * \n"
        + "FROM (\n"
        + "\tSELECT\n"
        + "\t  current_setting('server_version_num')::numeric between 90312 and 90400 \n"
        + "\t\t  or current_setting('server_version_num')::numeric between 90408 and 90500\n"
        + "\t\t  or current_setting('server_version_num')::numeric >= 90503 as isSupportedDB,\n"
        + "          current_setting('server_version_num')::numeric >= 90500 as supportTableSample\n"
        + ") postgres\n" + "LEFT JOIN (\n"
        + "\tSELECT string_to_array(substring(extversion from '^[0-9]+[.][0-9]+'), '.')::int[] >= ARRAY[2, 2] as isSupportedGIS \n"
        + "        FROM pg_catalog.pg_extension\n"
        + "        WHERE extname = 'postgis'\n"
        + ") postgis on 1 = 1;";
    // @formatter:on
    try (Connection connection = getConnection();) {
      try (Statement statement = connection.createStatement();) {
        try (ResultSet rs = statement.executeQuery(dbVersionQuery);) {
          if (rs.next()) {
            final Map<String, Boolean> versions = new HashMap<>();
            versions.put("isSupportedDB", rs.getBoolean(1));
            versions.put("supportTableSample", rs.getBoolean(2));
            // The LEFT JOIN ON 1 = 1 keeps the server row even with no postgis extension row. In
            // that case isSupportedGIS is NULL, and wasNull turns it into true, so a database
            // without PostGIS passes this check.
            versions.put("isSupportedGIS", rs.getBoolean(3) || rs.wasNull());
            return versions;
          }
        }
      }
    } catch (SQLException e) {
      throw convertSQLExceptionToADS(e);
    }
    return Collections.emptyMap();
  }

  private void checkDBVersion() {
    Map<String, Boolean> versionMap = findDBVersions();
    // Both the server range and the PostGIS check must pass.
    if (versionMap.get("isSupportedDB") && versionMap.get("isSupportedGIS")) {
      return;
    }
    throw new ADSInternalException(MessageCodes.ADS_SQL_INVALID_DB_RELEASE);
  }


  public IBulkRecordMetadata getBulkRecordMetadata() {
    // A fresh metadata object on each call.
    return new BulkRecordMetadataPostgreSQL();
  }


  public String loadData(IBulkRecordMetadata metadata, String catalogId,
      Iterator<Feature> featureSet, Optional<Envelope> extent)
      throws Exception {
    // Convenience overload that creates both the primary key and the spatial index.
    return loadData(metadata, catalogId, featureSet, extent, true, true);
  }


  public String loadData(IBulkRecordMetadata metadata, String catalogId,
      Iterator<Feature> featureSet, Optional<Envelope> extent, boolean createOidIndex,
      boolean createSpatialIndex) throws Exception {
    // Thrown before the try block, so it is neither wrapped nor followed by a drop.
    if (isGeodatabase()) {
      throw new UnsupportedOperationException("Bulkcopy not implemented for Postgres Geodatabase yet");
    }
    // Stays null until the bulk copy returns, so a copy failure leads to no drop.
    String table = null;
    final String[] tableNameParts = RelationalCatalogDelegate.unescapeEntity(catalogId);
    String outputSchemaName = tableNameParts[0];
    String outputTableName = tableNameParts[1];
    try {
      final BulkCopyPostgreSQL bc = new BulkCopyPostgreSQL();
      // The copy receives this dialect and creates the output table itself.
      table = bc.loadData(metadata, outputSchemaName, outputTableName, this, featureSet);

      QualifyUtil qualifyUtil = new QualifyUtil(registry);
      boolean hasPrimaryKey = false;
      final Optional<String> optFieldName = metadata.getOIDFieldName();
      final String fieldName = optFieldName.isPresent() ? optFieldName.get() : null;
      if (fieldName != null && createOidIndex) {
        createOidIndex(outputSchemaName, outputTableName, fieldName, qualifyUtil);
        hasPrimaryKey = true;
      }
      // The SRID update and the spatial index run only when the primary key was created in this
      // call. Passing createOidIndex false, or having no OID field, skips both.
      if (hasPrimaryKey && bc.hasGeometry(metadata) && createSpatialIndex) {
        // Picks the first column whose database type name is "geometry", ignoring case. Its SRID
        // is applied to the column named by getGeoFieldName.
        IColumnMetadata geocol = metadata.getColumns().stream()
            .filter(col -> col.getDBTypeName().equalsIgnoreCase("geometry"))
            .findFirst().orElse(null);
        if (geocol != null) {
          setSrid(outputSchemaName, outputTableName, metadata.getGeoFieldName(), geocol.getSrid());
        }
        // The index is created even when no geometry-typed column was found.
        createSpatialIndex(outputSchemaName, outputTableName, metadata.getGeoFieldName(),
            qualifyUtil);
      }

    } catch (Exception ex) {
      // The drop targets the parsed schema and table, not the value returned by the copy.
      if (table != null)
        drop(RelationalCatalogDelegate.createCatalogId(outputSchemaName, outputTableName));
      throw new ADSInternalException(MessageCodes.GENERAL_ERROR, ex);
    }
    // The id is rebuilt from the parsed parts; the copy's returned name is not used.
    return RelationalCatalogDelegate.createCatalogId(outputSchemaName, outputTableName);
  }
}
