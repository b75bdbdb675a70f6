/*
 * Implements the Oracle SQL dialect: it lists tables, columns and indexes from Oracle dictionary
 * views, maps Oracle column types to esri field types, converts SDO and ST geometry values to and
 * from WKB, and runs histogram, time-series, box-plot and count/extent queries that shared query
 * classes build. The database release is read once per DataSource through a static cache, and it
 * picks the function dialect and query assembler those queries use. Writeback copies a feature
 * layer into a new table, then adds a not-null check, a primary key and a spatial index, and drops
 * the table if a later step fails.
 */
package com.esri.ads2.dialect.impl.oracle;

import com.esri.ads.dialect.IAdvancedCapabilities;
import com.esri.ads.dialect.IPropertySet;
import com.esri.ads.dialect.IRelationalCatalogSupport;
import com.esri.ads.dialect.IWritebackSupport;
import com.esri.ads.dialect.StatementParameter;
import com.esri.ads.dialect.advancedCapabilities.IBoxPlotParameters;
import com.esri.ads.dialect.advancedCapabilities.IHistogramParameters;
import com.esri.ads.dialect.advancedCapabilities.ITimeSeriesParameters;
import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.featurelayer.calculation.SpatialOperators;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.ads.dialect.relationalcatalog.IEntityInfo;
import com.esri.ads.dialect.relationalcatalog.IIndexInfo;
import com.esri.ads.dialect.results.CountOrExtent;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.CatalogFieldInfo;
import com.esri.ads2.EntityInfo;
import com.esri.ads2.GeometryField;
import com.esri.ads2.IndexInfo;
import com.esri.ads2.arcgis.FeatureLayerParameterBuilder;
import com.esri.ads2.arcgis.FeatureLayerParameters;
import com.esri.ads2.dialect.impl.AbstractSQLDialect;
import com.esri.ads2.dialect.impl.RelationalCatalogDelegate;
import com.esri.ads2.dialect.impl.oracle.queries.FeatureServiceExtentQuery;
import com.esri.ads2.dialect.impl.oracle.queries.OracleFunctionsORA11;
import com.esri.ads2.dialect.impl.oracle.queries.OracleGeometryTypeSelectQuery;
import com.esri.ads2.dialect.impl.oracle.queries.TimeSeriesQuery;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.IQueryAssembler;
import com.esri.ads2.queries.config.CountOrExtentConfig;
import com.esri.ads2.queries.config.MaterializeQueryConfig;
import com.esri.ads2.queries.impl.FeatureServiceMaterializeQuery;
import com.esri.ads2.queries.impl.FeatureServiceSelectQuery;
import com.esri.ads2.queries.impl.boxplot.BoxPlotQueryBase;
import com.esri.ads2.queries.impl.histogram.HistogramQuery;
import com.esri.ads2.queries.util.QualifyUtil;
import com.esri.ads2.utils.ResultSetUtil;
import com.esri.ads2.utils.WKBType;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Operator;
import com.esri.core.geometry.OperatorExportToWkb;
import com.esri.core.geometry.OperatorFactoryLocal;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.nio.ByteBuffer;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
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

import oracle.jdbc.driver.OracleConnection;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.WKB;
import oracle.sql.TIMESTAMP;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Dialect that also provides advanced charting queries and writeback; one instance is bound to one
 * DataSource, and its release-dependent choices are fixed when it is constructed.
 */
public class OracleSupportImpl extends AbstractSQLDialect implements IAdvancedCapabilities, IWritebackSupport {

  /**
   * Shared prefix for the CREATE INDEX statements built by createIndex and by both spatial-index
   * helpers.
   */
  public final static String CREATE_INDEX = "CREATE INDEX ";
  /**
   * Function dialect used for releases other than 11. It is also used for type mapping and
   * identifier quoting whatever the release.
   */
  private final FunctionDialect registry = new OracleFunctions();
  private final FunctionDialect registryORA11 = new OracleFunctionsORA11();
  /**
   * Cleared by materialize while it runs and set again when it ends, whether it succeeds or fails;
   * isWritable returns null while it is false.
   */
  private boolean isWriteable = true;
  /**
   * Name prefix of managed output tables. entityInfos hides tables that match it, and the
   * constraint-name builders strip exactly this many characters (five) from the output table name.
   */
  private static final String MANAGED_PREFIX = "T$IN_";
  /**
   * Longest object name accepted by this dialect; createIndex builds names of exactly this length
   * (27 random characters plus "_IX").
   */
  private static final int MAX_OBJECT_NAME_LENGTH = 30;
  /**
   * Largest NUMBER precision. It is the default precision in generated DDL and the precision an
   * OID field must have.
   */
  private static final int MAX_NUMERIC_PRECISION = 38;
  /**
   * Set once in the constructor from releaseCache; stays null if the lookup failed with a cause
   * that is not an ADSInternalException.
   */
  private DBRelease dbRelease;

  public OracleSupportImpl(DataSource dataSource) {
    super(dataSource);
    try {
      // The first call for a given DataSource opens a connection and queries the version; later
      // instances on the same DataSource reuse the cached value.
      dbRelease = releaseCache.get(dataSource);
    } catch (ExecutionException e) {
      // An ADSInternalException cause (for example, a release older than 11.2) is rethrown. Any
      // other cause is dropped, which leaves dbRelease null so the default function dialect is
      // used.
      Throwables.propagateIfInstanceOf(e.getCause(), ADSInternalException.class);
    }
  }

  /**
   * Static, unbounded cache keyed by DataSource, shared by every instance of this class.
   */
  private static LoadingCache<DataSource, DBRelease> releaseCache = CacheBuilder.newBuilder().build(new CacheLoader<DataSource, DBRelease>() {
    @Override
    public DBRelease load(DataSource dataSource) throws Exception {
      DBRelease release = null;

      // The connection is used only for the version call and is closed before the release is
      // cached.
      try (Connection connection = dataSource.getConnection()) {
        release = getDBRelease(connection);
      }

      return release;
    }
  });

  @Override
  public FunctionDialect getFunctionDialectImpl() {
    // Only release 11 gets the ORA11 function set; every other release, and a null release, gets
    // the default registry.
    if (dbRelease == DBRelease.ORARelease11) {
      return registryORA11;
    }
    return registry;
  }

  @Override
  public IQueryAssembler getAssembler(final IFeatureLayer featureLayer) {
    // A null layer is allowed (geometryType passes null); the assembler is then built without a
    // view.
    if (featureLayer != null) {
      return new OracleQueryAssembler(dbRelease, featureLayer.getView());
    } else {
      return new OracleQueryAssembler(dbRelease, null);
    }
  }

  @Override
  public Iterator<IEntityInfo> entityInfos() {
    // Runs a separate query first, so entity listing costs two round trips; the result decides
    // whether geodatabase tables are filtered below.
    boolean isGDB = checkGdb();

    List<IEntityInfo> filtered = new ArrayList<>();

    // Union of three sources: tables owned by the current user minus system, recycle-bin and
    // spatial-index helper tables; tables granted SELECT directly; and tables granted SELECT
    // through one of the user's roles. UNION removes duplicate owner/table pairs.
    String sqlStmt = "SELECT OWNER, table_name \n" +
            "  FROM (SELECT /*+ first_rows(100) */ OWNER, table_name\n" +
            "  FROM all_catalog\n" +
            "  WHERE table_name NOT LIKE '%BIN$%'\n" +
            "    AND table_name NOT LIKE 'S%_IDX$'\n" +
            "    AND table_name NOT LIKE 'S%_PX$'\n" +
            "    AND table_name NOT LIKE '%_IX1_%$'\n" +
            "    AND table_name NOT LIKE '%_RT$%'\n" +
            "    AND table_name NOT LIKE '%RT%$'\n" +
            "    AND table_name NOT LIKE '%XT_%$%'\n" +
            "    AND table_name NOT LIKE '%_SDOLAYER'\n" +
            "    AND table_name NOT LIKE '%_SDODIM'\n" +
            "    AND table_name NOT LIKE '%_SDOGEOM'\n" +
            "    AND table_name NOT LIKE '%_SDOINDEX'\n" +
            "    AND table_name NOT LIKE '%_F%$'\n" +
            "    AND table_name NOT LIKE '%_H%$'\n" +
            "    AND table_name NOT LIKE 'DR$%'\n" +
            "    AND table_name NOT LIKE 'T$IN_%'\n" +
            "    AND OWNER = USER\n" +
            "    AND table_type != 'SEQUENCE'\n" +
            "    AND owner NOT IN ('AURORA$JIS$UTILITY$','OSE$HTTP$ADMIN','QS','QS_CBADM',\n" +
            "                      'QS_CS' ,'QS_ES','QS_OS','QS_WS','WMSYS','XDB','WKSYS','OLAPSYS',\n" +
            "                      'RMAN', 'ODM','DMSYS','EXFSYS','WK_TEST','ODM_MRT',\n" +
            "                      'SYSMAN','SI_INFORMTN_SCHEMA','FLOWS_030000',\n" +
            "                      'FLOWS_FILES','APPQOSSYS', 'LBACSYS','OWBSYS','OWBSYS_AUDIT',\n" +
            "                      'SYS','SYSTEM','ORDSYS','PUBLIC','DBSNMP','DVSYS','AUDSYS',\n" +
            "                      'OJVMSYS','GSMADMIN_INTERNAL', 'OUTLN','ORDDATA',\n" +
            "                      'APEX_030200', 'APEX_040200','TSMSYS','MTSSYS', 'PERFSTAT',\n" +
            "                      'CTXSYS','MDSYS','SDE')\n" +
            "  UNION\n" +
            "  SELECT table_schema AS OWNER, table_name\n" +
            "  FROM all_tab_privs\n" +
            "  WHERE grantee = USER\n" +
            "    AND privilege = 'SELECT'  UNION\n" +
            "  SELECT table_schema AS OWNER, table_name\n" +
            "  FROM all_tab_privs\n" +
            "  WHERE grantee in\n" +
            "    ( SELECT granted_role\n" +
            "      FROM user_role_privs )\n" +
            "    AND privilege = 'SELECT')";


    try (Connection connection = getConnection()) {
      try (PreparedStatement statement = connection.prepareStatement(sqlStmt)) {
        try (ResultSet rs = statement.executeQuery(sqlStmt)) {
          RelationalCatalogDelegate rscDelegate = getCatalogSupport();

          // The array is reused for each row; its values are read before the next row overwrites
          // them.
          String[] entry = new String[2];
          while (rs.next()) {
            entry[0] = rs.getString("OWNER");
            entry[1] = rs.getString("TABLE_NAME");
            //do not insert tables coming from gdb
            if ((isGDB && filterTable(entry[1])))
              continue;

            EntityInfo entity = rscDelegate.createEntityInfo(entry[0], entry[1]);

            filtered.add(entity);
          }
        }
      }
    } catch (SQLException e) {
      throw convertSQLExceptionToADS(e);
    }

    return filtered.iterator();
  }

  /**
   * The histogram query receives the whole layer, unlike time series and box plot, which receive
   * only its view. The returned ResultSet is left open for the caller.
   */
  public ResultSet histogram(IFeatureLayer featureLayer, IHistogramParameters histogramInfo) throws Exception {
    HistogramQuery query = new HistogramQuery(getFunctionDialectImpl(), histogramInfo, featureLayer);
    SQLPart histogramQuery = query.assemble(getAssembler(featureLayer));
    return executeQuery(histogramQuery);
  }

  /**
   * Assembles the time-series query with the layer's assembler and the current function dialect,
   * then runs it; the caller must close the returned ResultSet.
   */
  public ResultSet timeseries(IFeatureLayer featureLayer, ITimeSeriesParameters timeSeriesInfo) throws Exception {
    TimeSeriesQuery query = new TimeSeriesQuery(getFunctionDialectImpl(), timeSeriesInfo, featureLayer.getView());
    SQLPart querySqlPart = query.assemble(getAssembler(featureLayer), true);
    return executeQuery(querySqlPart);
  }

  /**
   * Same flow as timeseries but with the box-plot query class; the ResultSet is returned open.
   */
  public ResultSet boxPlot(IFeatureLayer featureLayer, IBoxPlotParameters boxPlotParameters) throws Exception {
    BoxPlotQueryBase query = new BoxPlotQueryBase(getFunctionDialectImpl(), boxPlotParameters, featureLayer.getView());
    SQLPart querySqlPart = query.assemble(getAssembler(featureLayer), true);
    return executeQuery(querySqlPart);
  }

  private boolean checkGdb() {
    // True when SDE owns a LAYERS table, which marks the database as holding a geodatabase.
    String gdbQuery = "SELECT 1 FROM all_catalog WHERE owner = 'SDE' and table_name = 'LAYERS'";

    try (Connection connection = getConnection()) {
      try (PreparedStatement statement = connection.prepareStatement(gdbQuery)) {
        try (ResultSet rs = statement.executeQuery(gdbQuery)) {
          return rs.next();
        }
      }
    } catch (SQLException e) {
      throw convertSQLExceptionToADS(e);
    }
  }

  /**
   * Matches names whose first character is A, D, F or S in either case; filterTable then also
   * requires that the rest be digits.
   */
  private static Pattern gdbPattern = Pattern.compile("^[adfs]", Pattern.CASE_INSENSITIVE);

  /**
   * Returns true for geodatabase helper tables. Examples: "A123" and "f7" match a letter followed
   * by digits; "A" alone does not, because isDigits is false for an empty string; "KEYSET_42"
   * matches the KEYSET_ rule. The SDE_ checks run on the upper-cased name, so they are
   * case-insensitive.
   */
  private boolean filterTable(String table) {
    boolean bFilterTable = false;

    Matcher m = gdbPattern.matcher(table);
    boolean b = m.find();
    if (b) {
      // Checks the original name from index 1 on, so a letter followed by any non-digit (such as
      // "A1B") is not filtered by this rule.
      if (NumberUtils.isDigits(StringUtils.substring(table, 1)))
        bFilterTable = true;
    }
    String tbl = table.toUpperCase();
    if ((tbl.startsWith("SDE_XML_IDX")) || (tbl.startsWith("SDE_XML_DOC")))
      bFilterTable = true;
    if ((tbl.equals("SDE_LOGFILES")) || (tbl.equals("SDE_LOGFILE_DATA")))
      bFilterTable = true;
    if ((tbl.startsWith("SDE_AUX")) || (tbl.startsWith("SDE_BLK")) || (tbl.startsWith("SDE_BND")) ||
            (tbl.startsWith("SDE_RAS")))
      bFilterTable = true;
    if ((tbl.startsWith("KEYSET_")) && (NumberUtils.isDigits(StringUtils.substring(table, 7))))
      bFilterTable = true;
    return bFilterTable;
  }

  public static DBRelease getDBRelease(Connection connection) {
    // Calls the DBMS_UTILITY.DB_VERSION procedure; only the first OUT parameter, the version
    // string, is read.
    String rslQuery = "{call dbms_utility.db_version (?,?)}";

    try (CallableStatement cb = connection.prepareCall(rslQuery)) {
      cb.registerOutParameter(1, Types.VARCHAR);
      cb.registerOutParameter(2, Types.VARCHAR);
      cb.execute();
      String version = cb.getString(1);

      // Example: "12.1.0.2.0" gives release 12 and maintenance 1. "11.1.0.7.0" is rejected below,
      // while "11.2.0.4.0" passes and maps to release 11.
      String[] versionParts = version.split("\\.");
      int release = Integer.parseInt(versionParts[0]);
      int maintenance = Integer.parseInt(versionParts[1]);

      // This ADSInternalException is not a SQLException, so it leaves the method as is instead of
      // being rewrapped by the catch below.
      if ((release < 11) || release == 11 && maintenance < 2)
        throw new ADSInternalException(MessageCodes.ADS_SQL_INVALID_DB_RELEASE);

      return DBRelease.getRelease(release);
    } catch (SQLException e) {
      throw new ADSInternalException(MessageCodes.ADS_SQL_DATABASE_ERROR, e);
    }
  }

  @Override
  public ResultSet geometryType(Connection connection, ICatalogFieldInfo sourceField) {
    // Builds a query that reads one sample geometry plus spatial-reference columns for the field;
    // defineGeometry consumes the row.
    AbstractSelectQuery sqlQuery = new OracleGeometryTypeSelectQuery(getFunctionDialectImpl(), sourceField);
    SQLPart sqlPart = sqlQuery.assemble(getAssembler(null));
    return executeQuery(connection, sqlPart);
  }

  @Override
  public esriFieldType getEsriFieldType(int nativeType, String nativeTypeName) {
    // Always uses the default registry, whatever the database release.
    return registry.toEsriType(nativeType, nativeTypeName);
  }

  @Override
  public void setPreparedStatementValue(Connection connection, PreparedStatement statement,
                                        StatementParameter parameter, final int index) throws SQLException {
    // Esri geometries are exported to WKB with default flags and bound as a Blob created on the
    // same connection.
    if (parameter.value instanceof Geometry) {
      OperatorFactoryLocal factory = OperatorFactoryLocal.getInstance();
      OperatorExportToWkb operatorExport = (OperatorExportToWkb) factory.getOperator(Operator.Type.ExportToWkb);
      ByteBuffer byteBuffer = operatorExport.execute(0, (Geometry) parameter.value, null);
      Blob blob = connection.createBlob();
      byte[] wkbGeom = byteBuffer.array();
      // Blob positions are 1-based in JDBC, so the bytes are written from the start.
      blob.setBytes(1, wkbGeom);
      statement.setBlob(index, blob);
    } else if (parameter.value instanceof JGeometry) {
      JGeometry jGeom = (JGeometry) parameter.value;
      Object obj = null;
      try {
        // storeJS needs the native Oracle connection, hence the unwrap; any failure, including a
        // failed unwrap, becomes a GENERAL_ERROR.
        obj = JGeometry.storeJS(connection.unwrap(OracleConnection.class), jGeom);
        statement.setObject(index, obj);
      } catch (Exception e) {
        throw new ADSInternalException(MessageCodes.GENERAL_ERROR, e);
      }
    } else {
      // Everything that is not a geometry is bound by the base dialect.
      super.setPreparedStatementValue(connection, statement, parameter, index);
    }
  }

  @Override
  protected Collection<IIndexInfo> getEntityIndexInfos(Connection connection, String entityCatalogId) throws SQLException {

    // The entity id unescapes to schema and table, in that order.
    String[] parts = RelationalCatalogDelegate.unescapeEntity(entityCatalogId);
    String schema = parts[0];
    String table = parts[1];

    Map<String, IIndexInfo> indexesByName = new HashMap<>();
    Map<String, Object> fieldInfoMap = getCatalogSupport().getSupportedFieldMap(schema, table, connection);

    // Tables with no supported fields report no indexes without querying the dictionary.
    if (fieldInfoMap == null || fieldInfoMap.isEmpty())
      return indexesByName.values();

    // Returns one row per index column; DOMAIN indexes are reported as SPATIAL and all others as
    // ATTRIBUTE.
    final String indexSQL = "SELECT ai.index_name AS INDEX_NAME," +
            "CASE ai.index_type WHEN 'DOMAIN' THEN 'SPATIAL' ELSE 'ATTRIBUTE' END AS TYPE, CASE " +
            "ai.uniqueness WHEN 'UNIQUE' THEN 1 ELSE 0 " +
            "END AS IS_UNIQUE, uic.column_name AS COLUMN_NAME " + "FROM all_indexes ai " +
            "INNER JOIN ALL_IND_COLUMNS uic " +
            "ON ai.table_name = uic.table_name AND ai.index_name = uic.index_name " +
            "WHERE ai.owner = ? and ai.table_name = ?";

    try (PreparedStatement ps = connection.prepareStatement(indexSQL)) {
      ps.setString(1, schema);
      ps.setString(2, table);

      Set<String> indexesWithUnsupportedFields = new HashSet<>();
      try (final ResultSet rs = ps.executeQuery()) {
        // Rows of a multi-column index are merged into one IndexInfo under the index name;
        // uniqueness is taken from the first row seen.
        while (rs.next()) {

          String type = rs.getString("TYPE");
          String name = rs.getString("INDEX_NAME");
          String column = rs.getString("COLUMN_NAME");
          boolean isUnique = (rs.getInt("IS_UNIQUE") == 1);

          // Column names are trimmed before the lookup, so padded dictionary names still match the
          // supported field map.
          column = column.trim();
          if (fieldInfoMap.containsKey(column)) {
            IndexInfo info;
            if (indexesByName.containsKey(name)) {
              info = (IndexInfo) indexesByName.get(name);
              info.addField(RelationalCatalogDelegate.createCatalogId(schema, table, column));
            } else {
              info = new IndexInfo(type, RelationalCatalogDelegate.createCatalogId(schema, table, column), name);
              info.setUnique(isUnique);
            }
            indexesByName.put(name, info);
          } else {
            // If one column of an index is unsupported, the whole index is dropped after the loop,
            // even when other columns were already added. Example: an index on (A, B) where B is
            // unsupported is removed.
            indexesWithUnsupportedFields.add(name);
          }
        }
        //exclude indexes with unsupported fields
        indexesWithUnsupportedFields.forEach(indexesByName::remove);
      }
    }

    return indexesByName.values();
  }

  @Override
  public Iterator<ICatalogFieldInfo> fieldInfos(String entityCatalogId, Connection connection) {

    String[] parts = RelationalCatalogDelegate.unescapeEntity(entityCatalogId);
    String owner = parts[0];
    String table = parts[1];
    QualifyUtil qualifyUtil = new QualifyUtil(registry);
    // SELECT * is run only to read the result set metadata; no rows are fetched.
    String sqlstmt = "SELECT * FROM " + qualifyUtil.combineWithDots(owner, table);

    try {
      try (PreparedStatement desc = connection.prepareStatement(sqlstmt)) {
        try (ResultSet rstemp = desc.executeQuery()) {
          ResultSetMetaData rsmd = rstemp.getMetaData();
          int numColumns = rsmd.getColumnCount();

          List<ICatalogFieldInfo> fieldInfos = new ArrayList<>();

          for (int i = 1; i <= numColumns; i++) {

            String sqlTypeName = rsmd.getColumnTypeName(i);

            // A null result means the column type has no esri mapping, so the column is left out
            // of the list.
            CatalogFieldInfo catalogFieldInfo = createCatalogFieldInfo(rsmd, i, owner, table);
            if (catalogFieldInfo != null     /* check for null to allow for unsupported fields. */
                    && defineGeometry(catalogFieldInfo, connection, sqlTypeName))
              fieldInfos.add(catalogFieldInfo);
          }
          desc.close();
          return fieldInfos.iterator();
        }
      }
    } catch (SQLException e) {
      throw convertSQLExceptionToADS(e, entityCatalogId);
    } catch (Exception e) {
      throw new ADSInternalException(MessageCodes.GENERAL_ERROR, e);
    }
  }

  /**
   * Returns false to drop a geometry column. IllegalArgumentException is used as the signal from
   * the helpers below (no sample row, unsupported shape, missing spatial reference); other
   * exceptions propagate to fieldInfos.
   */
  private boolean defineGeometry(CatalogFieldInfo catalogFieldInfo, Connection connection, String sqlTypeName) throws Exception {
    boolean validField = true;
    if (catalogFieldInfo.getType() == esriFieldType.esriFieldTypeGeometry) {
      try (ResultSet rs = geometryType(connection, catalogFieldInfo)) {
        if (rs.next()) {
          // For SDO columns the first column of the sample row is geometry bytes; for ST_GEOMETRY
          // it is a geometry type name.
          if (!sqlTypeName.contentEquals(OracleTypes.ST_GEOMETRY_TYPE)) {
            byte[] image = rs.getBytes(1);
            JGeometry jGeom = JGeometry.load(image);
            // Point geometries skip the element check, since it is only run for other shapes.
            if (!jGeom.isPoint())
              checkInvalidGeometryTypes(jGeom);
            setGeometryTypePerfectMatch(catalogFieldInfo, jGeom);
          } else {
            String wkType = rs.getString(1);
            setGeometryFromWKT(catalogFieldInfo, wkType);
          }
          setSpatialReferenceAndDiminfo(catalogFieldInfo, sqlTypeName, rs);
        } else {
          throw new IllegalArgumentException();
        }
        rs.close();
        // Runs only when no exception was thrown; closes the base class's current cursor after the
        // sample row is consumed.
        super.closeCursor();
      } catch (IllegalArgumentException e) {
        validField = false;
      }
    }
    return validField;
  }

  /**
   * Builds the catalog entry for column i from JDBC metadata; the properties set at the end are
   * read later by key (for example, "dataType" by getGeometry and materialize).
   */
  private CatalogFieldInfo createCatalogFieldInfo(ResultSetMetaData rsmd, int i, String owner, String table) throws SQLException {
    String colName = rsmd.getColumnName(i);
    Integer sqlType = rsmd.getColumnType(i);
    Integer precision = rsmd.getPrecision(i);
    Integer scale = rsmd.getScale(i);
    String sqlTypeName = rsmd.getColumnTypeName(i);
    boolean isNull = false;
    // Only columnNullable counts as nullable; columnNullableUnknown is treated as not nullable.
    if (rsmd.isNullable(i) == ResultSetMetaData.columnNullable)
      isNull = true;

    // The returned type also depends on precision and scale; for example NUMBER(9,0) becomes
    // Integer and NUMBER(10,0) becomes Double.
    esriFieldType esriType = getEsriFieldTypeForOracle(sqlTypeName, sqlType, precision, scale);
    if (esriType == null)
      return null;

    String catalogId = RelationalCatalogDelegate.createCatalogId(owner, table, colName);
    CatalogFieldInfo catalogFieldInfo;

    // Numeric types keep scale and precision so getDDLForColumn and verifyIsOIDField can use them
    // later.
    if (esriType == esriFieldType.esriFieldTypeDouble || esriType == esriFieldType.esriFieldTypeSingle ||
            esriType == esriFieldType.esriFieldTypeInteger || esriType == esriFieldType.esriFieldTypeSmallInteger) {
      // Add scale and precision parameters
      catalogFieldInfo = new CatalogFieldInfo(catalogId, esriType, colName, isNull,
              scale.intValue(), precision.intValue());
    } else if (esriType == esriFieldType.esriFieldTypeString || esriType == esriFieldType.esriFieldTypeDate) {
      // Add length parameter
      catalogFieldInfo = new CatalogFieldInfo(catalogId, esriType, colName, isNull, precision.intValue());
    } else {
      catalogFieldInfo = new CatalogFieldInfo(catalogId, esriType, colName, isNull);
    }

    catalogFieldInfo.set("sqlType", String.valueOf(sqlType));
    catalogFieldInfo.set("sqlTable", table);
    catalogFieldInfo.set("sqlSchema", owner);
    catalogFieldInfo.set("dataType", sqlTypeName);
    catalogFieldInfo.set("sqlColumn", colName);

    return catalogFieldInfo;
  }

  /**
   * Picks a spatial reference by trying, in order: the authority SRID (for EPSG or ST_GEOMETRY
   * authorities, or when it is 3857), the raw SRID when it differs, the WKT text, and the raw SRID
   * again. Each failed create is ignored, so the result can stay null.
   */
  private void setSpatialReferenceAndDiminfo(CatalogFieldInfo catalogFieldInfo, String sqlTypeName, ResultSet rs) throws SQLException {
    SpatialReference spatialReference = null;
    int srid = rs.getInt("srid");
    String authName = rs.getString("auth_name");

    // getInt returns 0 for SQL NULL, so a missing SRID and an SRID of 0 both reject the field
    // through defineGeometry.
    if (authName == null || srid == 0)
      throw new IllegalArgumentException();

    int authSrid = rs.getInt("auth_srid");
    String srtext = rs.getString("srtext");

    if (authName.startsWith("EPSG") || authName.startsWith("ST_GEOMETRY") || authSrid == 3857) {
      try {
        spatialReference = SpatialReference.create(authSrid);
      } catch (IllegalArgumentException ignored) {
      }
    }

    if (spatialReference == null && srid != authSrid) {
      try {
        spatialReference = SpatialReference.create(srid);
      } catch (IllegalArgumentException ignored) {
      }
    }

    if (spatialReference == null && srtext != null) {
      try {
        spatialReference = SpatialReference.create(srtext);
      } catch (IllegalArgumentException ignored) {
      }
    }

    // Also reached when srid equals authSrid and the authority is not one of those above, since
    // the earlier srid attempt was skipped.
    if (spatialReference == null) {
      try {
        spatialReference = SpatialReference.create(srid);
      } catch (IllegalArgumentException ignored) {
      }
    }

    catalogFieldInfo.set("srid", String.valueOf(srid));
    catalogFieldInfo.set("spatialReference", spatialReference);
    // DIMINFO is copied only for non-ST columns, and only when the sixth result column has that
    // exact name.
    if (!sqlTypeName.contentEquals(OracleTypes.ST_GEOMETRY_TYPE) && rs.getMetaData().getColumnName(6).equals("DIMINFO"))
      catalogFieldInfo.set("DIMINFO", rs.getArray("DIMINFO"));
  }

  /**
   * Rejects JGeometry types 4, 8 and 9. Other types are looked up in OracleTypes.geomLookup; a
   * type with no entry leaves geometryType unset, and the field still counts as valid.
   */
  private void setGeometryTypePerfectMatch(CatalogFieldInfo catalogFieldInfo, JGeometry jGeom) {
    int gtype = jGeom.getType();
    if (gtype == 4 || gtype == 8 || gtype == 9)
      throw new IllegalArgumentException();
    Optional<Integer> perfectMatch = OracleTypes.geomLookup.keySet().stream().filter(s -> s.equals(gtype)).findFirst();
    if (perfectMatch.isPresent()) {
      String wkType = OracleTypes.geomLookup.get(perfectMatch.get());
      WKBType wkbType = WKBType.get(wkType);
      // A lookup name that WKBType does not know rejects the field.
      if (wkbType == null)
        throw new IllegalArgumentException();
      String geometryType = wkbType.getEsriGeometryType();
      catalogFieldInfo.set("geometryType", geometryType);
    }
  }

  /**
   * Reads the element info as triples and tests the second and third values of each triple; the
   * loop increments plus the for-step move index by three per pass (1, 2, then 4, 5, and so on).
   * The array length must be a multiple of three, or indexing runs past the end.
   */
  private void checkInvalidGeometryTypes(JGeometry jGeom) {
    int[] elem = jGeom.getElemInfo();
    for (int index = 0; index < elem.length; index++) {
      ++index;
      int elem2 = elem[index];
      ++index;
      int elem3 = elem[index];
      if ((elem2 == 2 && elem3 == 2) ||
              ((elem2 == 1003 || elem2 == 2003) && (elem3 == 2 || elem3 == 3 || elem3 == 4)) ||
              ((elem2 == 1003 || elem2 == 2003) && elem3 == 3) ||
              ((elem2 == 1006 || elem2 == 2006) && elem3 > 1) ||
              (elem2 == 1007 && (elem3 == 1 || elem3 == 3))) {
        throw new IllegalArgumentException();
      }
    }
  }

  /**
   * Maps a geometry type name read from an ST_GEOMETRY column to the esri geometry type; an
   * unknown name rejects the field.
   */
  private void setGeometryFromWKT(CatalogFieldInfo catalogFieldInfo, String wkType) {
    WKBType wkbType = WKBType.get(wkType);
    if (wkbType == null)
      throw new IllegalArgumentException();
    String geometryType = wkbType.getEsriGeometryType();
    catalogFieldInfo.set("geometryType", geometryType);
  }

  /**
   * Returns null for any type without a mapping, which makes createCatalogFieldInfo skip the
   * column.
   */
  private static esriFieldType getEsriFieldTypeForOracle(String type, int sqlType, int precision, int scale) {
    esriFieldType esriType;

    switch (sqlType) {

      case -15: // JDBC NCHAR: treat as string
      case -9: // JDBC NVARCHAR: treat as string
      case 12:
      case 1:
      case -8: // JDBC ROWID
        esriType = esriFieldType.esriFieldTypeString;
        break;

      case 2:
      case 3:
      case 7:
      case 6:
      case 5:
      case 8:
        // Numeric types are split by precision and scale in getEsriFieldTypeForOracleReal.
        esriType = getEsriFieldTypeForOracleReal(precision, scale);
        break;

      // Date types
      case 91:
      case 93:
        esriType = esriFieldType.esriFieldTypeDate;
        break;

      case 108:
      case 2002:
        // The SDO branch also sets the static OracleTypes.spatialType, state shared by every
        // dialect instance.
        if (type.contentEquals(OracleTypes.MDSYS_SDO_GEOMETRY_TYPE) ||
                type.contentEquals(OracleTypes.PUBLIC_SDO_GEOMETRY_TYPE)) {
          OracleTypes.spatialType = OracleTypes.SpatialType.Sdo_Geometry;
          esriType = esriFieldType.esriFieldTypeGeometry;
        } else if (type.equalsIgnoreCase(OracleTypes.ST_GEOMETRY_TYPE))
          esriType = esriFieldType.esriFieldTypeGeometry;
        else
          return null;
        break;

      default:
        return null;
    }
    return esriType;
  }

  /**
   * Traced cases: (4,0) is SmallInteger; (9,0) is Integer; (6,2) is Single; precision 22 with
   * scale -127 is Single; (38,0) and (7,2) fall through to Double.
   */
  private static esriFieldType getEsriFieldTypeForOracleReal(int precision, int scale) {
    esriFieldType esriType;
    if (0 == scale && precision < 5) { //ORACLE 4 Digit
      esriType = esriFieldType.esriFieldTypeSmallInteger;
    } else if (0 == scale && precision < 10) { //ORACLE 9 Digit
      esriType = esriFieldType.esriFieldTypeInteger;
      //Check for User defined decimal floats
    } else if ((scale > 0 && precision < 7) || (-127 == scale && precision < 23)) {
      esriType = esriFieldType.esriFieldTypeSingle;
    } else { //All other possible values for NUMERIC(scale,precision)
      esriType = esriFieldType.esriFieldTypeDouble;
    }
    return esriType;
  }

  /**
   * Builds one column of the CREATE TABLE used for parameterized materialization. Example:
   * VARCHAR2 with precision 50 that allows no nulls gives "NAME" VARCHAR2(50 BYTE) NOT NULL
   * ENABLE; a type code outside the cases returns null.
   */
  String getDDLForColumn(int sqlType, String sqlTypeName, int precision, int scale, String typeClassName, int nullable, String columnName) {

    String typeDecl;
    switch (sqlType) {

      case -15: // JDBC NCHAR: treat as string
      case -9: // JDBC NVARCHAR: treat as string
      case -8: // ROWID
      case 12:
      case 1:
        // A zero precision leaves the type name without a length.
        typeDecl = sqlTypeName + (precision > 0 ? "(" + precision + " BYTE)" : "");
        break;

      case 2:
      case 3:
      case 7:
      case 6:
      case 5:
      case 8:
        // Columns read as Double are declared as FLOAT, all others as fixed point NUMBER
        if ("java.lang.Double".equals(typeClassName)) {
          typeDecl = "FLOAT(" + precision + ")";
        } else {
          // A zero precision becomes 38, so NUMBER(0,0) metadata yields NUMBER(38,0).
          int cachedPrecision = precision > 0 ? precision : MAX_NUMERIC_PRECISION;
          typeDecl = "NUMBER(" + cachedPrecision + "," + scale + ")";
        }
        break;

      // Date types
      case 91:
      case 93:
        if ("DATE".equals(sqlTypeName))
          typeDecl = "DATE";
        else
          typeDecl = "TIMESTAMP(" + scale + ")";
        break;

      case 108:
      case 2002:
        // Keeps the part after the first dot, so "MDSYS.SDO_GEOMETRY" becomes "SDO_GEOMETRY" in
        // quotes; a name with no dot would fail with an array index error.
        typeDecl = "\"" + sqlTypeName.split("\\.")[1] + "\"";
        break;

      default:
        return null;

    }

    return "\"" + columnName + "\" " + typeDecl + (nullable == ResultSetMetaData.columnNoNulls ? " NOT NULL ENABLE" : "");
  }

  @Override
  public ADSInternalException convertSQLExceptionToADS(SQLException e, String... details) {
    // Error code 942 maps to an invalid entity and reads details[0] when given, else the
    // driver message.
    if (e.getErrorCode() == 942) {
      return new ADSInternalException(MessageCodes.ADS_INVALID_ENTITY, details.length > 0 ? details[0] : e.getLocalizedMessage());
    }
    return new ADSInternalException(MessageCodes.ADS_SQL_DATABASE_ERROR, e);
  }

  @Override
  public ADSInternalException convertConnectionExceptionToADS(SQLException e, String... details) {
    // Known vendor codes map to host, credential and database-name messages that carry the driver
    // text; any other code becomes a generic database error.
    switch (e.getErrorCode()) {
      case 17002:
        return new ADSInternalException(MessageCodes.ADS_SQL_INVALID_HOST, e, e.getLocalizedMessage());
      case 1017:
        return new ADSInternalException(MessageCodes.ADS_SQL_INVALID_CREDENTIALS, e, e.getLocalizedMessage());
      case 12514:
        return new ADSInternalException(MessageCodes.ADS_SQL_INVALID_DATABASE_NAME, e, e.getLocalizedMessage());
      default:
        return new ADSInternalException(MessageCodes.ADS_SQL_DATABASE_ERROR, e);
    }
  }

  @Override
  public Object getValue(ResultSet resultSet, int fieldIndex) throws SQLException {
    // Both Oracle and JDBC timestamps are read again through getTimestamp and returned as epoch
    // milliseconds after ResultSetUtil.offsetEpoch; other values, including null, are returned as
    // is.
    Object col = resultSet.getObject(fieldIndex);

    if (col instanceof TIMESTAMP) {
      Timestamp d = resultSet.getTimestamp(fieldIndex);
      return ResultSetUtil.offsetEpoch(d.getTime());
    } else if (col instanceof Timestamp) {
      Timestamp d = resultSet.getTimestamp(fieldIndex);
      return ResultSetUtil.offsetEpoch(d.getTime());
    }

    return col;
  }

  @Override
  public byte[] getGeometry(ResultSet resultSet, int fieldIndex, IAbstractView view) throws Exception {
    // Layers without a geometry field get an empty array rather than null.
    IGeometryField geometryField = view.getGeometryField();
    if (geometryField != null) {
      String sqlDataType = ((IPropertySet) geometryField.getFieldInfo()).getString("dataType");
      // ST_GEOMETRY columns are decoded by the base dialect; only SDO values go through JGeometry
      // here.
      if (sqlDataType.equalsIgnoreCase(OracleTypes.ST_GEOMETRY_TYPE))
        return super.getGeometry(resultSet, fieldIndex, view);
      byte[] image = resultSet.getBytes(fieldIndex);
      JGeometry jGeom = JGeometry.load(image);
      WKB wkb1 = new WKB();
      // The SDO image is loaded into a JGeometry and re-encoded as WKB.
      byte[] b = wkb1.fromJGeometry(jGeom);
      return b;
    }

    return new byte[0];
  }

  @Override
  public boolean verifyIsOIDField(IField field) {
    // An OID field must be a non-null NUMBER mapped to Double with scale 0 and precision 38; a
    // null nullable flag also fails the check.
    return (
            field.getType() == esriFieldType.esriFieldTypeDouble &&
                    field.getNullable() != null &&
                    (!field.getNullable()) &&
                    (field.getScale().intValue() == 0) &&
                    (field.getPrecision().intValue() == MAX_NUMERIC_PRECISION)
    );
  }

  @Override
  public IEntityInfo entityInfo(String entityCatalogId) {
    return getCatalogSupport().entityInfo(entityCatalogId);
  }

  /**
   * Returns the current session schema, which materialize writes into. It returns null while a
   * materialize is in progress, or if the query returns no row.
   */
  public String isWritable() {
    if (!isWriteable)
      return null;

    String ownedSchema = null;
    String schemaOwnershipQuery = "SELECT SYS_CONTEXT('USERENV','CURRENT_SCHEMA') FROM DUAL";

    try (final Connection connection = getConnection()) {
      try (final Statement statement = connection.createStatement()) {
        try (final ResultSet rs = statement.executeQuery(schemaOwnershipQuery)) {

          if (rs.next()) {
            ownedSchema = rs.getString(1);
          }
        }
      }
    } catch (SQLException e) {
      throw convertSQLExceptionToADS(e);
    } catch (Exception e) {
      throw new ADSInternalException(MessageCodes.GENERAL_ERROR, e);
    }

    return ownedSchema;
  }

  /**
   * Steps run in order: create and fill the table, add the OID not-null check, add the primary
   * key, then add a spatial index chosen by the source geometry data type. The catalog id must
   * unescape to a schema and a table that starts with the managed prefix.
   */
  public String materialize(final IFeatureLayer featureLayer, final String catalogId) {
    String[] tableNameParts = RelationalCatalogDelegate.unescapeEntity(catalogId);
    String schemaName = tableNameParts[0];
    String outputTableName = tableNameParts[1];

    boolean isMaterialized = false;

    try {
      isWriteable = false;
      QualifyUtil qualifyUtil = new QualifyUtil(registry);
      createTable(featureLayer, schemaName, outputTableName);
      // From here on a failure drops the new table, because it now exists.
      isMaterialized = true;
      String oidFieldName = featureLayer.getObjectIdField().getName();
      setOIDNotNull(schemaName, outputTableName, oidFieldName, qualifyUtil);
      createOidIndex(schemaName, outputTableName, featureLayer.getObjectIdField().getName(), qualifyUtil);

      if (featureLayer.getGeometryField() != null) {
        GeometryField geometryField = (GeometryField) featureLayer.getGeometryField();
        String geoDataType = geometryField.getFieldInfo().getString("dataType");
        String sourceID = geometryField.getFieldInfo().getCatalogId();
        // The source geometry field's catalog id unescapes to schema, table and column; these
        // locate the source spatial metadata.
        String[] parts = RelationalCatalogDelegate.unescapeEntity(sourceID);

        String sourceSchema = parts[0];
        String sourceTable = parts[1];
        String sourceColumn = parts[2];

        if (StringUtils.equalsIgnoreCase(geoDataType, "MDSYS.SDO_GEOMETRY")) {
          createSpatialIndexSDO(schemaName, outputTableName, geometryField.getName(), qualifyUtil,
                  sourceSchema, sourceTable, sourceColumn);
        } else if (StringUtils.equalsIgnoreCase(geoDataType, "SDE.ST_GEOMETRY")) {
          createSpatialIndexST(schemaName, outputTableName, geometryField.getName(), qualifyUtil,
                  sourceSchema, sourceTable, sourceColumn);
        } else {
          // Geometry types other than the two recognized ones abort materialization, which drops
          // the new table.
          throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Could not recognize data type of geometry field");
        }
      }
      isWriteable = true;
    } catch (Exception e) {
      isWriteable = true;
      // Uses the unescaped names, so the dropped table is the same one that createTable made.
      if (isMaterialized)
        drop(RelationalCatalogDelegate.createCatalogId(schemaName, outputTableName));

      throw new ADSInternalException(MessageCodes.GENERAL_ERROR, e);
    }
    return RelationalCatalogDelegate.createCatalogId(schemaName, outputTableName);
  }

  @Override
  public void drop(final String entityId) {
    QualifyUtil qualifyUtil = new QualifyUtil(registry);
    String[] entity = RelationalCatalogDelegate.unescapeEntity(entityId);
    // PURGE removes the table without leaving a recycle-bin copy.
    String dropTableQuery = "DROP TABLE " + qualifyUtil.combineWithDots(entity[0], entity[1]) + " PURGE";

    execute(dropTableQuery);

    // Single quotes in the table name are doubled for the SQL literal; for example O'NEIL becomes
    // 'O''NEIL'.
    String cleanGeoMetaQuery = "DELETE FROM USER_SDO_GEOM_METADATA WHERE TABLE_NAME = '" + StringUtils.replace(entity[1], "'", "''") + "'";

    execute(cleanGeoMetaQuery);
  }

  public void createIndex(final String entityId, final String[] fieldNames) {
    QualifyUtil qualifyUtil = new QualifyUtil(registry);
    String[] entity = RelationalCatalogDelegate.unescapeEntity(entityId);
    // 27 random letters and digits plus "_IX" give a 30-character upper-case name, exactly
    // MAX_OBJECT_NAME_LENGTH.
    String indexName = (RandomStringUtils.randomAlphanumeric(27) + "_IX").toUpperCase();
    String createIndexQuery = CREATE_INDEX + qualifyUtil.qualify(indexName) + " ON " + qualifyUtil.combineWithDots(entity[0], entity[1]) + " (";

    ArrayList<String> fieldNamesQualified = new ArrayList<>();
    for (String f : fieldNames) {
      // Each field name is quoted by QualifyUtil before the names are joined with commas.
      fieldNamesQualified.add(qualifyUtil.qualify(f).SQL());
    }

    createIndexQuery += StringUtils.join(fieldNamesQualified, ", ");

    createIndexQuery += ")";

    execute(createIndexQuery);
  }

  @Override
  public CountOrExtent countOrExtent(IFeatureLayer featureLayer, IFeatureLayerParameters parameters) {
    // The sanitized parameters build the query, while the original reference goes to
    // buildCountOrExtent; sanitizeParameters may have changed that same object.
    CountOrExtentConfig config = new CountOrExtentConfig(getFunctionDialectImpl(), featureLayer, sanitizeParameters(parameters));

    AbstractSelectQuery summarySelectQuery = new FeatureServiceExtentQuery(config);
    SQLPart sqlPart = summarySelectQuery.assemble(getAssembler(featureLayer));
    try (ResultSet resultSet = executeQuery(sqlPart)) {
      return ResultSetUtil.buildCountOrExtent(resultSet, parameters);
    } catch (SQLException e) {
      throw convertSQLExceptionToADS(e);
    }
  }

  private void createTable(final IFeatureLayer featureLayer, final String schemaName, final String outputTableName) {
    // Selects every field, and returns geometry only when the layer has a geometry field, so the
    // new table matches the layer's columns.
    FeatureLayerParameterBuilder builder = new FeatureLayerParameterBuilder(featureLayer).setOutFields("*");

    if (featureLayer.getGeometryField() != null) {
      builder.setReturnGeometry("true");
    } else {
      builder.setReturnGeometry("false");
    }

    IFeatureLayerParameters parameters = builder.build();

    MaterializeQueryConfig config = new MaterializeQueryConfig(getFunctionDialectImpl(), featureLayer, parameters);
    FeatureServiceSelectQuery flSelectQuery = new FeatureServiceMaterializeQuery(config);

    SQLPart sqlPart = flSelectQuery.assemble(getAssembler(featureLayer));
    QualifyUtil qualifyUtil = new QualifyUtil(registry);
    CompoundExpression ce = new CompoundExpression();
    if (sqlPart.parameters().isEmpty()) {
      // Without bind parameters the whole copy is one CREATE TABLE ... AS SELECT.
      ce.append("CREATE TABLE " + qualifyUtil.combineWithDots(schemaName, outputTableName) + " AS  ").append(sqlPart);
      execute(ce);
    } else {
      // Parameterized queries: create the table from an empty result first, then insert the rows
      FeatureLayerParameterBuilder createbuilder = new FeatureLayerParameterBuilder(featureLayer).setOutFields("*").setWhere("1=2");

      if (featureLayer.getGeometryField() != null) {
        createbuilder.setReturnGeometry("true");
      } else {
        createbuilder.setReturnGeometry("false");
      }
      IFeatureLayerParameters parametersDDL = createbuilder.build();
      MaterializeQueryConfig configDLL = new MaterializeQueryConfig(getFunctionDialectImpl(), featureLayer, parametersDDL);
      FeatureServiceSelectQuery flSelectQueryDDL = new FeatureServiceMaterializeQuery(configDLL);
      createTableEx(flSelectQueryDDL.assemble(getAssembler(featureLayer)), qualifyUtil, sqlPart, schemaName, outputTableName);
    }
  }

  /**
   * First creates the table from the empty query's metadata, then fills it with INSERT ... SELECT
   * using the real query and its parameters.
   */
  private void createTableEx(SQLPart sqlPartDDL, QualifyUtil qualifyUtil, SQLPart sqlPart, String schemaName, String outputTableName) {

    try (ResultSet rs = executeQuery(sqlPartDDL)) {
      ResultSetMetaData md = rs.getMetaData();
      CompoundExpression ce = new CompoundExpression();
      ce.append("CREATE TABLE " + qualifyUtil.combineWithDots(schemaName, outputTableName) + "(");
      for (int i = 1; i <= md.getColumnCount(); i++) {
        String colDDL = getDDLForColumn(md.getColumnType(i), md.getColumnTypeName(i), md.getPrecision(i), md.getScale(i),
                md.getColumnClassName(i), md.isNullable(i), md.getColumnName(i));
        if (colDDL == null) {
          // A column with no DDL mapping aborts before any table is created.
          throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Unsupported type if FS query result set.");
        }
        ce.append(colDDL);
        // Commas are added only between columns, never after the last one.
        if (i < md.getColumnCount()) {
          ce.append(",\n");
        }
      }

      ce.append(")");
      execute(ce);
    } catch (Exception e) {
      throw new ADSInternalException(MessageCodes.GENERAL_ERROR, e);
    }

    try {
      CompoundExpression ce = new CompoundExpression();
      ce.append("INSERT INTO " + qualifyUtil.combineWithDots(schemaName, outputTableName) + "  ").append(sqlPart);
      execute(ce);
    } catch (ADSInternalException ex) {
      // Only ADSInternalException triggers the drop; the table exists at this point, so a failed
      // insert leaves nothing behind.
      drop(RelationalCatalogDelegate.createCatalogId(schemaName, outputTableName));
      throw ex;
    }
  }

  /**
   * The constraint name is "OIDC" plus the table name without the managed prefix; for example
   * T$IN_ABC gives OIDCABC. A name shorter than the prefix makes substring throw.
   */
  private void setOIDNotNull(String schemaName, String outputTableName, String oidFieldName, QualifyUtil qualifyUtil) {
    String notNullSQL = "ALTER TABLE " + qualifyUtil.combineWithDots(schemaName, outputTableName) + " " +
            "ADD CONSTRAINT " + qualifyUtil.qualify("OIDC" + outputTableName.substring(MANAGED_PREFIX.length())) +
            " CHECK(" + qualifyUtil.qualify(oidFieldName) + " IS NOT NULL)";

    execute(notNullSQL);
  }

  /**
   * Adds the primary key on the OID field, named "PKC" plus the table name without the prefix (for
   * example PKCABC).
   */
  private void createOidIndex(String schemaName, String outputTableName, String oidFieldName, QualifyUtil qualifyUtil) {
    String primaryKeySQL = "ALTER TABLE " + qualifyUtil.combineWithDots(schemaName, outputTableName) + " " +
            "ADD CONSTRAINT " + qualifyUtil.qualify("PKC" + outputTableName.substring(MANAGED_PREFIX.length())) +
            " PRIMARY KEY(" + qualifyUtil.qualify(oidFieldName) + ")";

    execute(primaryKeySQL);
  }

  private void createSpatialIndexSDO(String schemaName, final String outputTableName, final String geometryFieldName,
                                     QualifyUtil qualifyUtil, final String sourceSchema, final String sourceTable, final String sourceColumn) {
    // In MessageFormat a doubled quote yields one quote, so each placeholder ends up inside an SQL
    // string literal; the values have their own quotes doubled before formatting.
    String pattern = "INSERT INTO USER_SDO_GEOM_METADATA SELECT ''{0}'', ''{1}'', DIMINFO, SRID FROM ALL_SDO_GEOM_METADATA md WHERE md.TABLE_NAME=''{2}'' AND md.COLUMN_NAME=''{3}'' AND md.OWNER = ''{4}''";

    String updateMetaQuery = MessageFormat.format(pattern, StringUtils.replace(outputTableName, "'", "''"),
            StringUtils.replace(geometryFieldName, "'", "''"), StringUtils.replace(sourceTable, "'", "''"),
            StringUtils.replace(sourceColumn, "'", "''"), StringUtils.replace(sourceSchema, "'", "''"));

    // Copies the source layer's DIMINFO and SRID into the user's metadata under the new table and
    // column names; Oracle Spatial reads this metadata when the index is built, so this insert
    // must come first.
    execute(updateMetaQuery);

    // The index name is the full output table name with a prefix; for example T$IN_ABC gives
    // IDX_SP_T$IN_ABC.
    String indexName = "IDX_SP_" + outputTableName;

    String spatialIndexSQL = CREATE_INDEX + qualifyUtil.qualify(indexName) + " ON " + qualifyUtil.combineWithDots(schemaName, outputTableName) + " (" +
            qualifyUtil.qualify(geometryFieldName).SQL() + ") INDEXTYPE IS " + OracleTypes.SDO_INDEX;

    execute(spatialIndexSQL);
  }

  private void createSpatialIndexST(String schemaName, String outputTableName, String geometryFieldName,
                                    QualifyUtil qualifyUtil, String sourceSchema, String sourceTable, String sourceColumn) {
    try (Connection connection = getConnection()) {
      String sqlstmt = "SELECT b.grid.grid1,b.grid.grid2,b.grid.grid3 FROM sde.st_geometry_columns a, sde.st_geometry_index b " +
              "WHERE a.geom_id = b.geom_id AND a.owner = ? AND a.table_name = ? and a.column_name = ?";
      String indexName = "IDX_SP_" + outputTableName;

      String spatialIndexSQL = CREATE_INDEX + qualifyUtil.qualify(indexName) + " ON " + qualifyUtil.combineWithDots(schemaName, outputTableName) + " (" +
              qualifyUtil.qualify(geometryFieldName).SQL() + ") INDEXTYPE IS " + OracleTypes.ST_INDEX +
              getSpatialIndexSQL(connection, sqlstmt, sourceSchema, sourceTable, sourceColumn);
      execute(spatialIndexSQL);
    } catch (SQLException e) {
      throw convertSQLExceptionToADS(e);
    }
  }

  /**
   * Reads the three grid sizes of the first matching index row. With no row they stay 0 and the
   * clause is PARAMETERS ('ST_GRIDS 0.0 : 0.0 : 0.0'); a grid of 1000 prints as 1000.0.
   */
  private String getSpatialIndexSQL(Connection connection, String sqlstmt, String sourceSchema, String sourceTable, String sourceColumn) throws SQLException {
    double grid1 = 0;
    double grid2 = 0;
    double grid3 = 0;
    ResultSet rs = null;

    try (PreparedStatement statement = connection.prepareStatement(sqlstmt)) {
      statement.setString(1, sourceSchema);
      statement.setString(2, sourceTable);
      statement.setString(3, sourceColumn);

      rs = statement.executeQuery();

      if (rs.next()) {
        grid1 = rs.getDouble(1);
        grid2 = rs.getDouble(2);
        grid3 = rs.getDouble(3);
      }
      statement.close();
    } catch (SQLException e) {
      throw convertSQLExceptionToADS(e);
    } finally {
      if (rs != null)
        rs.close();
    }

    return " PARAMETERS ('ST_GRIDS " + grid1 + " : " + grid2 + " : " + grid3 + "')";
  }

  @Override
  public String getManagedPrefix() {
    return MANAGED_PREFIX;
  }

  @Override
  public int getMaxObjectNameLength() {
    return MAX_OBJECT_NAME_LENGTH;
  }

  @Override
  protected IFeatureLayerParameters sanitizeParameters(IFeatureLayerParameters parameters) {

    // Only a polygon with the index-intersects relation is changed; the relation string must be
    // non-null when the geometry is a polygon.
    if (parameters.getGeometry() != null &&
            parameters.getGeometry() instanceof Polygon &&
            parameters.getSpatialRel().equalsIgnoreCase(SpatialOperators.esriSpatialRelIndexIntersects.name())) {

      Envelope e = new Envelope();
      Polygon p = (Polygon) parameters.getGeometry();
      // The polygon is replaced by its bounding envelope on the same parameters object, and the
      // base sanitizing is skipped for this case.
      p.queryEnvelope(e);
      ((FeatureLayerParameters) parameters).setGeometry(e);

      return parameters;
    }
    return super.sanitizeParameters(parameters);
  }

  @Override
  public Optional<Envelope> getEnvelope(IRelationalCatalogSupport rcSupport, String fieldCatalogId) throws Exception {
    String[] parts = RelationalCatalogDelegate.unescapeEntity(fieldCatalogId);
    String owner = parts[0];
    String table = parts[1];
    String field = parts[2];

    final OracleExtentQueries oracleExtentQueries = new OracleExtentQueries(owner, table, field);
    // Tries the extent query first; an empty Optional means the handler found no extent.
    try (ResultSet resultSet = executeQuery(oracleExtentQueries.extentOf())) {
      return Optional.ofNullable(OracleExtentQueries.handleExtentOf(resultSet).extent);
    } catch (SQLException e) {
      // Any SQL failure of the first query falls back to the SDE layers query; only a failure of
      // this second query is reported.
      try (ResultSet resultSet = executeQuery(oracleExtentQueries.sdeLayers())) {
        return Optional.ofNullable(OracleExtentQueries.handleSDELayer(resultSet).extent);
      } catch (SQLException f) {
        throw convertSQLExceptionToADS(f);
      }
    }
  }
}
