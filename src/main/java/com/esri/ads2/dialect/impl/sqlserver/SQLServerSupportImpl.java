/*
 * Implements the SQL Server dialect: it builds and runs SQL Server statements for counts and
 * extents, histograms, time series, box plots, entity and index listing, materializing a feature
 * layer into a new table, bulk loading, index creation and table drops, and it maps JDBC
 * exceptions to ADSInternalException codes. Query objects are assembled with
 * SQLServerQueryAssembler and run through the inherited execute and executeQuery. Entity listing
 * runs in a fixed order: it checks the server version, detects a GDB by its SDE_layers table,
 * collects tables tagged for database tools, and then filters the inherited list. Materialize and
 * loadData first create and fill a table, then add a clustered primary key on the OID field, then
 * add a spatial index, and they drop the table if a later step fails. The single registry
 * FunctionDialect is shared by every method for identifier quoting and type mapping.
 */
package com.esri.ads2.dialect.impl.sqlserver;

import com.esri.ads.dialect.IAdvancedCapabilities;
import com.esri.ads.dialect.IBulkRecordMetadata;
import com.esri.ads.dialect.IRelationalCatalogSupport;
import com.esri.ads.dialect.IWritebackSupport;
import com.esri.ads.dialect.StatementParameter;
import com.esri.ads.dialect.advancedCapabilities.IBoxPlotParameters;
import com.esri.ads.dialect.advancedCapabilities.IHistogramParameters;
import com.esri.ads.dialect.advancedCapabilities.ITimeSeriesParameters;
import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.ads.dialect.relationalcatalog.IEntityInfo;
import com.esri.ads.dialect.relationalcatalog.IIndexInfo;
import com.esri.ads.dialect.results.CountOrExtent;
import com.esri.ads.dialect.results.Feature;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.EntityInfo;
import com.esri.ads2.GeometryField;
import com.esri.ads2.IndexInfo;
import com.esri.ads2.PropertySet;
import com.esri.ads2.arcgis.FeatureLayerParameterBuilder;
import com.esri.ads2.dialect.impl.AbstractSQLDialect;
import com.esri.ads2.dialect.impl.RelationalCatalogDelegate;
import com.esri.ads2.dialect.impl.sqlserver.copy.BulkCopySQLServer;
import com.esri.ads2.dialect.impl.sqlserver.copy.BulkRecordMetadataSQLServer;
import com.esri.ads2.dialect.impl.sqlserver.queries.BoxPlotQuery;
import com.esri.ads2.dialect.impl.sqlserver.queries.EnvelopSample;
import com.esri.ads2.dialect.impl.sqlserver.queries.FeatureServiceExtentQuery;
import com.esri.ads2.dialect.impl.sqlserver.queries.FeatureServiceMaterializeQuery;
import com.esri.ads2.dialect.impl.sqlserver.queries.SQLServerGeometryTypeSelectQuery;
import com.esri.ads2.dialect.impl.sqlserver.queries.TimeSeriesQuery;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.IQueryAssembler;
import com.esri.ads2.queries.config.CountOrExtentConfig;
import com.esri.ads2.queries.config.MaterializeQueryConfig;
import com.esri.ads2.queries.impl.FeatureServiceSelectQuery;
import com.esri.ads2.queries.impl.histogram.HistogramQuery;
import com.esri.ads2.queries.util.QualifyUtil;
import com.esri.ads2.utils.ResultSetUtil;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Envelope2D;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Operator;
import com.esri.core.geometry.OperatorExportToWkb;
import com.esri.core.geometry.OperatorFactoryLocal;
import com.esri.core.geometry.SpatialReference;
import com.google.common.collect.Lists;

import java.nio.ByteBuffer;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Relies on AbstractSQLDialect for connections, statement execution and the unfiltered catalog,
 * and adds the SQL Server specific queries, catalog filtering and write operations.
 */
public class SQLServerSupportImpl extends AbstractSQLDialect implements IAdvancedCapabilities, IWritebackSupport
{
    /**
     * Tables whose name starts with this prefix are hidden by getFiltered whether or not a GDB is
     * present; the test is case-sensitive.
     */
    private static final String MANAGED_PREFIX = "$IN_";
    /**
     * filterTable compares a table's schema to this name ignoring case, and hides every table in
     * that schema once a GDB is detected.
     */
    private static final String GDB_ADMIN = "SDE";

    /**
     * One instance per dialect, returned by getFunctionDialectImpl and wrapped in a new
     * QualifyUtil by each method that quotes identifiers.
     */
    private final FunctionDialect registry = new SQLServerFunctions();
    /**
     * Matches any character other than a, d, f, i or s in either case, so a failed find on a
     * one-character string means the name starts with one of those letters.
     */
    private static final Pattern gdbPattern = Pattern.compile("[^adfis]", Pattern.CASE_INSENSITIVE);

    public SQLServerSupportImpl(DataSource dataSource)
    {
        super(dataSource);
    }

    @Override
    public FunctionDialect getFunctionDialectImpl() { return registry; }

    /**
     * Returns a new assembler on every call and ignores the layer, which is why geometryType can
     * pass null.
     */
    @Override
    public IQueryAssembler getAssembler(IFeatureLayer view)
    {
        return new SQLServerQueryAssembler();
    }

    /**
     * Issues a SQL query to retrieve the count of rows and/or the geographic extent of the features
     * of the feature layer.
     *
     * @param featureLayer The feature layer used to determine which rows should be included in the
     *                     count result and what geographic extent should be calculated.
     * @param parameters   General parameters for the query.
     * @return A count or extent result.
     */
    @Override
    public CountOrExtent countOrExtent(IFeatureLayer featureLayer, IFeatureLayerParameters parameters)
    {
        // The config gets the sanitized parameters, while buildCountOrExtent below reads the
        // parameters exactly as the caller passed them.
        CountOrExtentConfig config =
                new CountOrExtentConfig(getFunctionDialectImpl(),
                        featureLayer, sanitizeParameters(parameters));

        AbstractSelectQuery summarySelectQuery = new FeatureServiceExtentQuery(config);
        SQLPart sqlPart = summarySelectQuery.assemble(getAssembler(featureLayer));
        // The result set is fully read by buildCountOrExtent before try-with-resources closes it,
        // so the returned CountOrExtent does not depend on an open cursor.
        try (ResultSet resultSet = executeQuery(sqlPart)) {
            return ResultSetUtil.buildCountOrExtent(resultSet, parameters);
        }
        catch(SQLException e)
        {
            throw convertSQLExceptionToADS(e);
        }
    }

    /**
     * Three separate connections are opened in order: one for the version check, which throws for
     * releases older than 11 unless the edition is SQL Azure, one for GDB detection, and one for
     * the banned-table query, before the inherited list is filtered.
     */
    @Override
    public Iterator<IEntityInfo> entityInfos()
    {
        checkDBVersion();
        boolean isGDB = checkGdb();
        try {
            List<String[]> banned = new ArrayList<>();

            try (Connection connection = getConnection()) {

                // collect the objects marked with the microsoft_database_tools_support property
                String msTables =  "SELECT s.name AS SCHEMA_NAME,\n" +
                        "\to.name AS TABLE_NAME\n" +
                        "FROM sys.extended_properties p\n" +
                        "INNER JOIN sys.objects o ON o.object_id = p.major_id\n" +
                        "INNER JOIN sys.schemas s ON s.schema_id = o.schema_id\n" +
                        "WHERE p.minor_id = 0\n" +
                        "    AND p.class = 1\n" +
                        "    AND p.NAME = N'microsoft_database_tools_support'\n" +
                        "    AND o.type IN ('IT','S','U','V') ";

                // msTables ends with a space, so the GDB condition can be appended directly
                // without breaking the SQL.
                String msTablesSQL = msTables;
                // With a GDB present, the listed system names are left out of the banned set, so
                // tagging one of them with the tools property does not hide it through this list.
                if (isGDB) {
                    String msTablesGDB = "AND o.name NOT IN (" +
                            "'SDE_archives'," +
                            "'SDE_logfile_pool'," +
                            "'SDE_dbtune'," +
                            "'dbtune'," +
                            "'SDE_server_config'," +
                            "'SDE_version'," +
                            "'SDE_spatial_references'," +
                            "'SDE_geometry_columns'," +
                            "'SDE_layers'," +
                            "'SDE_metadata'," +
                            "'SDE_raster_columns'," +
                            "'SDE_table_registry'," +
                            "'SDE_states'," +
                            "'SDE_versions'," +
                            "'SDE_mvtables_modified'," +
                            "'SDE_state_lineages'," +
                            "'SDE_locators'," +
                            "'SDE_xml_indexes'," +
                            "'SDE_xml_index_tags'," +
                            "'SDE_xml_columns'," +
                            "'SDE_column_registry'," +
                            "'SDE_layer_stats'," +
                            "'SDE_branches'," +
                            "'SDE_generate_guid'," +
                            "'SDE_branch_tables_modified'," +
                            "'SDE_multibranch_tables'," +
                            "'SDE_object_ids'," +
                            "'SDE_layer_locks'," +
                            "'SDE_state_locks'," +
                            "'SDE_table_locks'," +
                            "'SDE_object_locks'," +
                            "'SDE_process_information'," +
                            "'SDE_tables_modified'," +
                            "'SDE_lineages_modified'," +
                            "'GDB_ITEMRELATIONSHIPTYPES'," +
                            "'ST_SPATIAL_REFERENCE_SYSTEMS'," +
                            "'ST_GEOMETRY_COLUMNS'," +
                            "'GDB_REPLICALOG'," +
                            "'GDB_LOCKS'," +
                            "'GDB_CONFLICTS'," +
                            "'GDB_TABLES_LAST_MODIFIED'," +
                            "'GDB_ITEMS'," +
                            "'GDB_ITEMRELATIONSHIPS'," +
                            "'GDB_ITEMTYPES'" +
                            ")";
                    msTablesSQL = msTables + msTablesGDB;
                }

                try (Statement statement = connection.createStatement();
                     ResultSet rs = statement.executeQuery(msTablesSQL)) {
                    // Each row becomes a {schema, table} pair that getFiltered compares with
                    // exact, case-sensitive equals.
                    while (rs.next()) {
                        banned.add(new String[] { rs.getString("SCHEMA_NAME"), rs.getString("TABLE_NAME") });
                    }
                }
            }
            // The banned-table connection is closed by this point; getFiltered loads the base list
            // through its own call to super.entityInfos().
            return getFiltered(isGDB, banned).iterator();
        }
        catch(SQLException e)
        {
            throw convertSQLExceptionToADS(e);
        }
    }

    /**
     * Keeps the base entities, in their original order, that pass all three tests: filterTable
     * when isGDB is true, the managed prefix, and the banned pairs. Each entity is checked against
     * every banned pair, so the cost grows with entities times pairs. The cast expects the base
     * class to return EntityInfo objects.
     */
    private List<IEntityInfo> getFiltered(boolean isGDB, List<String[]> banned)
    {
        List<IEntityInfo> allEntities = Lists.newArrayList(super.entityInfos());
        List<IEntityInfo> filtered = new ArrayList<>();

        for (IEntityInfo iEntityInfo : allEntities) {
            EntityInfo e = (EntityInfo)iEntityInfo;

            boolean isBanned = false;
            if (isGDB && filterTable(e.getString("sqlSchema"), e.getString("sqlTable"))) {
                isBanned = true;
            }
            if (e.getString("sqlTable").startsWith(MANAGED_PREFIX)) {
                isBanned = true;
            }
            // The loop does not stop at the first match; it only ever sets isBanned to true, so
            // extra matches change nothing.
            for (String[] entry : banned) {
                if (e.getString("sqlSchema").equals(entry[0]) && e.getString("sqlTable").equals(entry[1])) {
                    isBanned = true;
                }
            }
            if (!isBanned) {
                filtered.add(iEntityInfo);
            }
        }
        return filtered;
    }

    /**
     * The result set is returned open, and closing it is left to the caller.
     */
    public ResultSet histogram(IFeatureLayer featureLayer, IHistogramParameters histogramInfo) {
        HistogramQuery query = new HistogramQuery(getFunctionDialectImpl(), histogramInfo, featureLayer);
        SQLPart histogramQuery = query.assemble(getAssembler(featureLayer));
        return executeQuery(histogramQuery);
    }

    public ResultSet timeseries(IFeatureLayer featureLayer, ITimeSeriesParameters timeSeriesInfo)
    {
        // Unlike histogram, the time series query is built from the layer's view, and assemble is
        // called with the extra true argument.
        TimeSeriesQuery query = new TimeSeriesQuery(getFunctionDialectImpl(), timeSeriesInfo, featureLayer.getView());
        SQLPart querySqlPart = query.assemble(getAssembler(featureLayer), true);
        return executeQuery(querySqlPart);
    }

    public ResultSet boxPlot(IFeatureLayer featureLayer, IBoxPlotParameters boxPlotParameters) throws Exception
    {
        // Uses the same pattern as timeseries: the query is built from the view, assembled with
        // true, and its open result set is handed to the caller.
        BoxPlotQuery query = new BoxPlotQuery(getFunctionDialectImpl(), boxPlotParameters, featureLayer.getView());
        SQLPart querySqlPart = query.assemble(getAssembler(featureLayer), true);

        return executeQuery(querySqlPart);
    }

    /**
     * Returns the current user's default schema name only when the user holds ALTER permission on
     * it, and null when the query returns no row.
     */
    public String isWritable() throws Exception {
        String ownedSchema = null;

        // A SELECT with no FROM yields one row when the permission test passes and no row
        // otherwise.
        String schemaOwnershipQuery = "SELECT SCHEMA_NAME() WHERE  HAS_PERMS_BY_NAME(SCHEMA_NAME(), 'SCHEMA', 'ALTER') = 1";
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement())
        {
            try (ResultSet rs = statement.executeQuery(schemaOwnershipQuery)) {
                if (rs.next()) {
                    ownedSchema = rs.getString(1);
                }
            }
            return ownedSchema;
        }
        catch(SQLException e)
        {
            throw convertSQLExceptionToADS(e);
        }catch(Exception e)
        {
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, e);
        }
    }

    /**
     * Splits catalogId into schema and table, builds the table from the layer's query, makes the
     * OID column NOT NULL, adds a clustered primary key, and adds a spatial index that matches the
     * geometry column type. Returns a catalog id rebuilt from the parsed parts.
     */
    public String materialize(IFeatureLayer featureLayer, String catalogId) {
        String[] tableNameParts = RelationalCatalogDelegate.unescapeEntity(catalogId);
        String schemaName = tableNameParts[0];
        String outputTableName = tableNameParts[1];

        boolean created = false;
        try {
            createTable(featureLayer, schemaName, outputTableName);
            // created is set only after createTable returns, so a failure while the table is being
            // built triggers no drop.
            created = true;
            QualifyUtil qualifyUtil = new QualifyUtil(registry);

            String oidFieldName = featureLayer.getObjectIdField().getName();
            // Reads the OID column type from the new table; setOIDNotNull has to restate that type
            // in its ALTER COLUMN statement.
            String oidFieldDataType = getFieldDataType(catalogId,oidFieldName);
            // Must run before createOidIndex, because SQL Server refuses a primary key on a
            // nullable column.
            setOIDNotNull(schemaName, outputTableName, oidFieldName, oidFieldDataType, qualifyUtil);

            createOidIndex(schemaName, outputTableName, featureLayer.getObjectIdField().getName(), qualifyUtil);

            if(featureLayer.getGeometryField() != null) {
                // The cast expects the layer's geometry field to be the GeometryField
                // implementation.
                GeometryField geometryField = (GeometryField)featureLayer.getGeometryField();
                String geoDataType = geometryField.getFieldInfo().getString("dataType");
                if ( StringUtils.equalsIgnoreCase(geoDataType,"geometry") ) {
                    SpatialReference sr = geometryField.getSpatialReference();
                    // The index bounds come from the spatial reference's full-world extent, so no
                    // bounding-box query is run on the copied data.
                    Envelope2D env2d = sr.getFullWorldExtent();
                    Envelope env =
                            new Envelope(env2d.xmin, env2d.ymin, env2d.xmax, env2d.ymax);
                    createSpatialIndexGeometry(schemaName, outputTableName,geometryField.getName(), qualifyUtil,Optional.of(env));
                } else if ( StringUtils.equalsIgnoreCase(geoDataType,"geography") ) {
                    // Geography indexes take no BOUNDING_BOX, so no extent is computed on this
                    // branch.
                    createSpatialIndexGeography(schemaName, outputTableName,geometryField.getName(), qualifyUtil);
                } else {
                    // An unknown type is thrown inside the try, so the catch below still drops the
                    // table that was just created.
                    throw new ADSInternalException(
                            MessageCodes.GENERAL_ERROR,
                            "Could not recognize data type of geometry field");
                }
            }

        } catch (Exception e) {
            // Any failure after creation drops the output table. A table that this call did not
            // create is left in place.
            if (created) {
                drop(RelationalCatalogDelegate.createCatalogId(schemaName, outputTableName));
            }
            // Every failure, including an ADSInternalException from the steps above, is wrapped
            // again as GENERAL_ERROR.
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, e);
        }

        return RelationalCatalogDelegate.createCatalogId(schemaName, outputTableName);
    }

    private void createTable(IFeatureLayer featureLayer, String schemaName, String outputTableName) {
        // Requests all fields, and geometry only when the layer has a geometry field, so the new
        // table's columns match the layer's output.
        FeatureLayerParameterBuilder builder = new FeatureLayerParameterBuilder(featureLayer).setOutFields("*");
        if (featureLayer.getGeometryField() != null) {
            builder.setReturnGeometry("true");
        } else {
            builder.setReturnGeometry("false");
        }
        IFeatureLayerParameters parameters = builder.build();

        MaterializeQueryConfig config =
                new MaterializeQueryConfig(getFunctionDialectImpl(),
                        featureLayer, parameters, schemaName, outputTableName);

        // The materialize query writes into schemaName.outputTableName; it is run with execute
        // because it returns no rows.
        FeatureServiceSelectQuery flSelectQuery = new FeatureServiceMaterializeQuery(config);
        SQLPart sqlPart = flSelectQuery.assemble(getAssembler(featureLayer));
        execute(sqlPart);
    }

    private void createOidIndex(String schemaName,
                               String outputTableName,
                               String oidFieldName,
                               QualifyUtil qualifyUtil) {

        // The constraint is named "PK" followed by the table name, so table Parcels gets PKParcels
        // before quoting. Being clustered, it fails if the OID column holds duplicates or nulls.
        String primaryKeySQL = "ALTER TABLE " + qualifyUtil.combineWithDots(schemaName, outputTableName) +
                                " ADD CONSTRAINT " + qualifyUtil.qualify("PK" + outputTableName) +
                                " PRIMARY KEY CLUSTERED (" + qualifyUtil.qualify(oidFieldName) + ");";
        execute(primaryKeySQL);
    }

    private void setOIDNotNull(String schemaName,
                               String outputTableName,
                               String oidFieldName,
                               String oidDataTypeName,
                               QualifyUtil qualifyUtil) {
        // Removes only lowercase "identity": "int identity" becomes "int ", which yields "...
        // ALTER COLUMN <oid>\nint  NOT NULL". An uppercase IDENTITY would stay in the type name.
        String oidDataType = oidDataTypeName.replace("identity", "");
        String notNullSQL = "ALTER TABLE " + qualifyUtil.combineWithDots(schemaName, outputTableName) +
                            " ALTER COLUMN " + qualifyUtil.qualify(oidFieldName) + "\n" + oidDataType + " NOT NULL";
        execute(notNullSQL);
    }

    @Override
    public Optional<Envelope> getEnvelope(IRelationalCatalogSupport rcSupport, String fieldCatalogId) throws Exception {
        // A field catalog id carries three parts: schema, table and column.
        String[] strings = RelationalCatalogDelegate.unescapeEntity(fieldCatalogId);
        String schema = strings[0];
        String table = strings[1];
        String column = strings[2];
        //get data type

        Iterator<ICatalogFieldInfo> infos = rcSupport.fieldInfos(RelationalCatalogDelegate.createCatalogId(schema, table));
        String dataType = null;
        // Scans every field of the table; the last field whose catalog id matches wins, and
        // dataType stays null when none matches.
        while (infos.hasNext()) {
            ICatalogFieldInfo next = infos.next();
            if (next.getCatalogId().equals(fieldCatalogId)) {
                dataType = ((PropertySet) next).getString("dataType");
            }
        }

        FunctionDialect functionDialectImpl = getFunctionDialectImpl();
        EnvelopSample sampler = new EnvelopSample(functionDialectImpl, new QualifyUtil(functionDialectImpl), schema, table, column, dataType);

        // The sampler's result set goes straight to handleResultSet, which turns it into the
        // optional envelope.
        return EnvelopSample.handleResultSet(executeQuery(sampler.generate()));
    }

    private void createSpatialIndexGeography(String schemaName,
                               String outputTableName,
                               String geometryFieldName,
                               QualifyUtil qualifyUtil
                               ) {

        // The index is named field plus "_" plus table, so Shape on Parcels gives Shape_Parcels
        // before quoting.
        String spatialIndexSQL = "CREATE SPATIAL INDEX " + qualifyUtil.qualify(geometryFieldName + "_" + outputTableName) +
                " ON " + qualifyUtil.combineWithDots(schemaName, outputTableName) +
                " (" + qualifyUtil.qualify(geometryFieldName) + ")" +
                "\nUSING  GEOGRAPHY_AUTO_GRID " +
                "\nWITH (CELLS_PER_OBJECT = 16)";

        execute(spatialIndexSQL);
    }
    private void createSpatialIndexGeometry(String schemaName,
                                             String outputTableName,
                                             String geometryFieldName,
                                             QualifyUtil qualifyUtil,
                                             Optional<Envelope> optionalExtent
    ) {
        // An extent given by the caller takes priority; without one, the bounds are read from the
        // table's data.
        Double [] bbox;
        if ( optionalExtent.isPresent() ) {
            Envelope envelope = optionalExtent.get();
            bbox = new Double[]{envelope.getXMin(), envelope.getYMin(), envelope.getXMax(), envelope.getYMax()};
        } else {
            bbox = getBoundingBox(schemaName, outputTableName, geometryFieldName, qualifyUtil);
        }
        if ( bbox != null  && bbox.length==4) {
            // The box needs xmax > xmin and ymax > ymin. An empty table or a single point gives a
            // box without width or height, which is widened by one unit on each side.
            for (int i = 0; i < 2; i++) {
                // Double.equals compares values. For {5, 7, 5, 9}, the x pair is equal and becomes
                // 4 and 6, while y is left alone, giving 4, 7, 6, 9.
                if (bbox[i].equals(bbox[i + 2])) {
                    bbox[i] -= 1;
                    bbox[i + 2] += 1;
                }
            }
            // Uses the same index name pattern as the geography index; the bounds are joined with
            // Double.toString, for example "4.0, 7.0, 6.0, 9.0".
            String spatialIndexSQL = "CREATE SPATIAL INDEX " + qualifyUtil.qualify(geometryFieldName + "_" + outputTableName) +
                    " ON " + qualifyUtil.combineWithDots(schemaName, outputTableName) +
                    " (" + qualifyUtil.qualify(geometryFieldName) + ")" +
                    "\nUSING GEOMETRY_AUTO_GRID" +
                    "\nWITH (BOUNDING_BOX =(" + StringUtils.join(bbox, ", ") + ")," +
                    "\nCELLS_PER_OBJECT = 16)";

            execute(spatialIndexSQL);
        } else {
            // Reached only when the lookup gave no row or gave an array that is not four values
            // long.
            throw new ADSInternalException(
                    MessageCodes.GENERAL_ERROR,
                    "Could not get bounding box of geometry column");
        }
    }

    private Double[] getBoundingBox(String schemaName,
                                           String outputTableName,
                                           String geometryFieldName,
                                           QualifyUtil qualifyUtil) {
        Double [] bbox = null;
        // Aggregates the column's envelope and reads point 1 as the lower corner and point 3 as
        // the upper corner.
        String boundingBoxSQL =
                "SELECT\n" +
                "  geo.STPointN(1).STX AS xmin,\n" +
                "  geo.STPointN(1).STY AS ymin,\n" +
                "  geo.STPointN(3).STX AS xmax,\n" +
                "  geo.STPointN(3).STY AS ymax " +
                "\nFROM (\n" +
                "SELECT geometry::EnvelopeAggregate(" + qualifyUtil.qualify(geometryFieldName) + ") as geo" +
                "\n  FROM " + qualifyUtil.combineWithDots(schemaName, outputTableName) + " ) A";

        try (Connection connection = getConnection();
             Statement statement = connection.createStatement()) {
            try (ResultSet rs = statement.executeQuery(boundingBoxSQL)) {
                while (rs.next()) {
                    // The aggregate yields a single row. For an empty column, getDouble returns 0
                    // for each SQL NULL, so the box is all zeros rather than null.
                    bbox = new Double[]{rs.getDouble(1), rs.getDouble(2), rs.getDouble(3), rs.getDouble(4)};
                }
            }
            return bbox;
        } catch (SQLException e) {
            throw convertSQLExceptionToADS(e);
        } catch (Exception e) {
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, e);
        }
    }


    /**
     * drop table
     * @param entityId catalog id of the table to drop
     */
    @Override
    public void drop(String entityId) {
        QualifyUtil qualifyUtil = new QualifyUtil(registry);
        String [] entity = RelationalCatalogDelegate.unescapeEntity(entityId);
        // The same qualified name fills both placeholders, with quotes doubled inside the string
        // literal, so the existence test and the DROP always name the same table.
        String dropTableTemplate = "IF OBJECT_ID('%1$s', 'U') IS NOT NULL DROP TABLE %2$s;";

        String qualifiedName = String.valueOf(qualifyUtil.combineWithDots(entity[0], entity[1]));
        // OBJECT_ID with type 'U' matches only user tables, so a view with that name is neither
        // dropped nor reported as an error.
        String dropTableQuery = String.format(dropTableTemplate, qualifiedName.replace("'", "''"), qualifiedName);
        execute(dropTableQuery);
    }

    public void createIndex(String entityId, String[] fieldNames)
    {
        QualifyUtil qualifyUtil = new QualifyUtil(registry);
        String [] entity = RelationalCatalogDelegate.unescapeEntity(entityId);
        // The index name is built only from the field names, so fields {a, b} give IDX_a_b
        // whatever table is indexed.
        String indexName = "IDX_" + StringUtils.join(fieldNames, "_");
        String createIndexQuery = "CREATE INDEX " + qualifyUtil.qualify(indexName) +
                " ON " + qualifyUtil.combineWithDots(entity[0], entity[1]) + " (";

        ArrayList<String> fieldNamesQualified = new ArrayList<>();
        // Each field is quoted separately and then joined with ", "; an empty array leaves an
        // empty column list, which the server rejects.
        for(String f: fieldNames)
        {
            fieldNamesQualified.add(qualifyUtil.qualify(f).SQL());
        }
        createIndexQuery += StringUtils.join(fieldNamesQualified, ", ");

        createIndexQuery += ")";

        execute(createIndexQuery);
    }


    private boolean checkGdb() {

        try (Connection connection = getConnection()) {
            try (Statement statement = connection.createStatement()) {

                // A GDB counts as present when a table named SDE_layers exists in the dbo or sde
                // schema of the current database.
                String gdbQuery = "SELECT 1 FROM INFORMATION_SCHEMA.TABLES \nWHERE  TABLE_NAME = 'SDE_layers' AND (TABLE_SCHEMA = 'dbo' OR TABLE_SCHEMA = 'sde')";

                try (ResultSet rs = statement.executeQuery(gdbQuery)) {
                    if (rs.next()) {
                        // this connection has GDB installed
                        return true;
                    }
                }
            }
            return false;
        } catch (SQLException e) {
            throw convertSQLExceptionToADS(e);
        }
    }

    private boolean filterTable(String owner, String table) {

        boolean bFilterTable = false;
        // Every table in the SDE schema is hidden, without any of the name tests below.
        if (owner.equalsIgnoreCase(GDB_ADMIN)) {
            return true;
        }
        Matcher m = gdbPattern.matcher(StringUtils.substring(table, 0, 1));
        boolean b = !m.find();
        // Names starting with a, d, f, i or s whose characters after the first are all digits,
        // such as "f12", are hidden. Only the first character is tested against the pattern. A
        // one-letter name is never hidden here, because isDigits of an empty string is false.
        if (b && NumberUtils.isDigits(StringUtils.substring(table, 1))) {
            bFilterTable = true;
        }

        // The prefix tests use an uppercase copy, while the KEYSET_ digit test reads the original
        // name from position 7, the length of "KEYSET_".
        String tbl = table.toUpperCase();
        if (tbl.startsWith("SDE_XML_IDX") || tbl.startsWith("SDE_XML_DOC")) {
            bFilterTable = true;
        }

        // Filter SDE_logfiles and SDE_logfile_data table.
        if (tbl.equals("SDE_LOGFILES") || tbl.equals("SDE_LOGFILE_DATA")) {
            bFilterTable = true;
        }
        // Filter all tables that start with SDE_ AUX, BLK, BND and RAS
        if (tbl.startsWith("SDE_AUX") || tbl.startsWith("SDE_BLK") ||
                tbl.startsWith("SDE_BND") || tbl.startsWith("SDE_RAS")) {
            bFilterTable = true;
        }
        // SDE internal: hide all tables named KEYSET_ followed by digits
        if (tbl.startsWith("KEYSET_") && NumberUtils.isDigits(StringUtils.substring(table, 7))) {
            bFilterTable = true;
        }
        return bFilterTable;
    }

    private void checkDBVersion()
    {
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement())
        {
            // Both server properties are cast to NVARCHAR so they can be read with getString.
            String dbVersionQuery = "SELECT CAST(SERVERPROPERTY('edition') AS NVARCHAR(50)), CAST(SERVERPROPERTY('productversion') AS NVARCHAR(50))";
            try (ResultSet rs = statement.executeQuery(dbVersionQuery))
            {
                rs.next();
                String edition = rs.getString(1);
                // SQL Azure editions skip the check, because their product version is not compared
                // here.
                if (!"SQL Azure".equals(edition))
                {
                    String dbVersion = rs.getString(2);
                    String [] versionParts = dbVersion.split("\\.");
                    // A version such as 11.0.2100.60 gives major 11 and passes, while 10.50.1600.1
                    // gives 10 and throws ADS_SQL_INVALID_DB_RELEASE; that exception passes
                    // through the catch unchanged.
                    int major = Integer.parseInt(versionParts[0]);
                    if(major < 11)
                    {
                        throw new ADSInternalException(MessageCodes.ADS_SQL_INVALID_DB_RELEASE);
                    }
                }
            }
        }
        catch (SQLException e)
        {
            throw convertSQLExceptionToADS(e);
        }
    }

    @Override
    public ResultSet geometryType(Connection connection, ICatalogFieldInfo sourceField)
    {
        AbstractSelectQuery sqlQuery =
                new SQLServerGeometryTypeSelectQuery(getFunctionDialectImpl(), sourceField);
        // Runs on the caller's connection, and the null layer is fine because getAssembler ignores
        // it.
        SQLPart sqlPart = sqlQuery.assemble(getAssembler(null));
        return executeQuery(connection, sqlPart);
    }

    @Override
    public esriFieldType getEsriFieldType(int nativeType, String nativeTypeName)
    {
        // Type mapping is delegated entirely to the function registry.
        return registry.toEsriType(nativeType, nativeTypeName);
    }

    /**
     * Provides an extension point for Dialect implementations to handle different Types.
     * Geometry values are written to the statement as WKB blobs.
     *
     * @param connection Database connection.
     * @param statement The PreparedStatement in which parameter.value is set.
     * @param parameter StatementParameter to set in the statement.
     * @param index The index ordinal of the current parameter.
     * @throws SQLException
     */
    @Override
    public void setPreparedStatementValue(
            Connection connection,
            PreparedStatement statement,
            StatementParameter parameter,
            int index) throws SQLException
    {
        if (parameter.value instanceof Geometry) {

            OperatorFactoryLocal factory = OperatorFactoryLocal.getInstance();
            // Well-Known Binary export is done with the geometry library's local operator, with
            // export flags 0 and no progress tracker.
            OperatorExportToWkb operatorExport =
                    (OperatorExportToWkb)factory.getOperator(Operator.Type.ExportToWkb);
            ByteBuffer byteBuffer = operatorExport.execute(0, (Geometry) parameter.value, null);
            // read byte buffer into byte
            Blob blob = connection.createBlob();
            byte [] wkbGeom = byteBuffer.array();
            blob.setBytes(1, wkbGeom);
            statement.setBlob(index, blob);
            return;
        }
        // Values that are not Geometry fall back to the base class handling.
        super.setPreparedStatementValue(connection, statement, parameter, index);
    }

    @Override
    protected Collection<IIndexInfo> getEntityIndexInfos(Connection connection, String entityCatalogId) throws SQLException {
        String[] parts = RelationalCatalogDelegate.unescapeEntity(entityCatalogId);
        String schema = parts[0];
        String table = parts[1];
        Map<String, IIndexInfo> indexesByName = new HashMap<>();

        // Indexes are kept only if all their columns are in this map, so an empty map ends the
        // method early with an empty collection.
        Map<String, Object> fieldInfoMap = getCatalogSupport().getSupportedFieldMap(schema, table, connection);
        if (fieldInfoMap == null || fieldInfoMap.isEmpty()) {
            // no supported fields
            return indexesByName.values();
        }
        // indexes of both tables and views
        String indexSQL =
                "SELECT\n" +
                "  I.name as INDEX_NAME,\n" +
                "  CASE I.type_desc\n" +
                "    WHEN 'SPATIAL' THEN 'SPATIAL'\n" +
                "    ELSE 'ATTRIBUTE'\n" +
                "  END AS TYPE,\n" +
                "  col.name AS COLUMN_NAME,\n" +
                "  I.is_unique AS IS_UNIQUE\n" +
                "FROM sys.indexes I\n" +
                "INNER JOIN sys.index_columns ic\n" +
                "  ON I.object_id = ic.object_id\n" +
                "  AND I.index_id = ic.index_id\n" +
                "INNER JOIN sys.columns col\n" +
                "  ON ic.object_id = col.object_id\n" +
                "  AND ic.column_id = col.column_id\n" +
                "INNER JOIN sys.tables t\n" +
                "  ON I.object_id = t.object_id\n" +
                "INNER JOIN sys.schemas s\n" +
                "  ON s.schema_id = t.schema_id\n" +
        "WHERE s.name = ? AND t.name = ? AND (ic.is_included_column = 0 OR I.type BETWEEN 5 AND 7)\n" +
                "UNION\n" +
                "SELECT  I.name as INDEX_NAME,\n" +
                "CASE I.type_desc    WHEN 'SPATIAL' THEN 'SPATIAL' ELSE 'ATTRIBUTE' END AS TYPE,\n" +
                "col.name AS COLUMN_NAME,\n" +
                "I.is_unique AS IS_UNIQUE\n" +
                "FROM sys.indexes I\n" +
                "INNER JOIN sys.index_columns ic\n" +
                "  ON I.object_id = ic.object_id\n" +
                "  AND I.index_id = ic.index_id\n" +
                "INNER JOIN sys.columns col\n" +
                " ON ic.object_id = col.object_id\n" +
                "  AND ic.column_id = col.column_id\n" +
                "INNER JOIN sys.views v\n" +
                "  ON I.object_id = v.object_id\n" +
                "INNER JOIN sys.schemas s\n" +
                "  ON s.schema_id = v.schema_id\n" +
                "WHERE  s.name = ? AND v.name = ? AND (ic.is_included_column = 0 OR I.type BETWEEN 5 AND 7)";

        try (PreparedStatement ps = connection.prepareStatement(indexSQL)) {
            ps.setString(1, schema);
            ps.setString(2, table);
            ps.setString(3, schema);
            ps.setString(4, table);
            // indexes that contain a column unsupported by ADS
            Set<String> indexesWithUnsupportedFields = new HashSet<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String type = rs.getString("TYPE");
                    String name = rs.getString("INDEX_NAME");
                    String column = rs.getString("COLUMN_NAME");
                    // Uniqueness is taken from the first row of each index, because later rows
                    // only add fields.
                    boolean isUnique = rs.getInt("IS_UNIQUE") == 1;
                    column = column.trim();

                    if (!fieldInfoMap.containsKey(column)) {
                        // if any column is unsupported by ADS.....
                        // don't add an index with this name
                        indexesWithUnsupportedFields.add(name);
                        continue;
                    }
                    IndexInfo info;
                    if (indexesByName.containsKey(name)) {
                        info = (IndexInfo) indexesByName.get(name);
                        info.addField(RelationalCatalogDelegate.createCatalogId(schema, table, column));
                    } else {
                        info = new IndexInfo(type, RelationalCatalogDelegate.createCatalogId(schema, table, column), name);
                        info.setUnique(isUnique);
                    }
                    indexesByName.put(name, info);
                }
                // remove any indexes with unsupported fields.
                indexesWithUnsupportedFields.forEach(indexesByName::remove);
            }
        }
        // Returns the map's values view, whose order follows the HashMap and not the query.
        return indexesByName.values();
    }

    @Override
    public ADSInternalException convertSQLExceptionToADS(SQLException e, String ... details)
    {
        // Only error code 0 with state HY008 is reported as a timeout; every other code and state
        // becomes ADS_SQL_DATABASE_ERROR.
        if(e.getErrorCode() == 0)
        {
            // if the error code is 0, we look at the SQL State to determine what went wrong.
            if("HY008".equals(e.getSQLState()))
            {
                return new ADSInternalException(MessageCodes.ADS_SQL_QUERY_TIMEOUT, e, e.getLocalizedMessage());
            }
            return new ADSInternalException(MessageCodes.ADS_SQL_DATABASE_ERROR, e);
        }
        return new ADSInternalException(MessageCodes.ADS_SQL_DATABASE_ERROR, e);
    }

    @Override
    public ADSInternalException convertConnectionExceptionToADS(SQLException e, String ... details)
    {
        switch(e.getErrorCode()){
            case 18456:
                // invalid username/password
                return new ADSInternalException(MessageCodes.ADS_SQL_INVALID_CREDENTIALS, e, e.getLocalizedMessage());
            case 4060:
                // invalid database name
                return new ADSInternalException(MessageCodes.ADS_SQL_INVALID_DATABASE_NAME, e, e.getLocalizedMessage());
            // With code 0 and a state other than 08S01, there is no return, so control falls
            // through to the default case.
            case 0:
                if("08S01".equals(e.getSQLState()))
                {
                    return new ADSInternalException(MessageCodes.ADS_SQL_INVALID_HOST, e, e.getLocalizedMessage());
                }
            default:
                return new ADSInternalException(MessageCodes.ADS_SQL_DATABASE_ERROR, e);
        }
    }
    @Override
    public IEntityInfo entityInfo(String entityCatalogId)
    {
        // Goes straight to catalog support, so it does not apply the version check or the GDB and
        // banned-table filters of entityInfos.
        return getCatalogSupport().entityInfo(entityCatalogId);
    }


    public IBulkRecordMetadata getBulkRecordMetadata() {
        // Each call returns a new metadata object.
        return new BulkRecordMetadataSQLServer();
    }

    public String loadData(
            IBulkRecordMetadata metadata,
            String catalogId,
            Iterator<Feature> featureSet,
            Optional<Envelope> extent)
    throws Exception
    {
        // Convenience overload that builds both the OID primary key and the spatial index.
        return loadData(metadata,catalogId,featureSet,extent, true, true);
    }

    /**
     * Bulk-copies the features into the named table, then optionally adds the OID primary key and
     * a spatial index. A spatial index is built only when the primary key was added, which needs
     * both an OID field and createOidIndex set to true. Returns a catalog id rebuilt from the
     * parsed names.
     */
    public String loadData(
            IBulkRecordMetadata metadata,
            String catalogId,
            Iterator<Feature> featureSet,
            Optional<Envelope> extent,
            boolean createOidIndex,
            boolean createSpatialIndex)
    throws Exception
    {
        String table = null;
        String[] tableNameParts = RelationalCatalogDelegate.unescapeEntity(catalogId);
        String outputSchemaName = tableNameParts[0];
        String outputTableName = tableNameParts[1];

        try {
            BulkCopySQLServer bc = new BulkCopySQLServer();
            // The returned name is used only as the flag that the table exists; if bc.loadData
            // itself throws, table stays null and nothing is dropped here.
            table = bc.loadData(metadata, outputSchemaName, outputTableName, this, featureSet);

            QualifyUtil qualifyUtil = new QualifyUtil(registry);
            boolean hasPrimaryKey = false;
            Optional<String> optFieldName = metadata.getOIDFieldName();
            // An absent OID field name becomes null, which skips both index steps.
            String fieldName = optFieldName.isPresent() ? optFieldName.get():null;
            if ( fieldName != null && createOidIndex ) {
                createOidIndex(outputSchemaName, outputTableName, fieldName, qualifyUtil);
                hasPrimaryKey = true;
            }

            if (hasPrimaryKey && bc.hasGeometry(metadata) && createSpatialIndex) {
                if ( bc.isGeography(metadata) ) {
                    createSpatialIndexGeography(outputSchemaName, outputTableName, metadata.getGeoFieldName(), qualifyUtil);
                } else {
                    // An empty extent makes createSpatialIndexGeometry query the bounds of the
                    // data that was just loaded.
                    createSpatialIndexGeometry(outputSchemaName, outputTableName, metadata.getGeoFieldName(), qualifyUtil, extent);
                }
            }

        } catch (Exception ex) {
            if (table != null) {
                drop(RelationalCatalogDelegate.createCatalogId(outputSchemaName, outputTableName));
            }
            // Every failure is wrapped as GENERAL_ERROR after the drop, so the cause stays
            // available through the wrapped exception.
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, ex);
        }
        return RelationalCatalogDelegate.createCatalogId(outputSchemaName, outputTableName);
    }
}
