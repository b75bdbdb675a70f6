/*
 * Teradata SQL dialect that lists catalog entities, reads index metadata from the DBC system
 * tables, builds analytic queries, binds statement parameters and materializes feature layers into
 * new tables. Each query object is assembled by a fresh TeradataQueryAssembler and then run
 * through executeQuery or execute. The function dialect made in the constructor is handed to every
 * query object and to the identifier qualifier, so type mapping and quoting follow one dialect.
 * Materialization calls createTable, which picks CREATE TABLE AS or explicit DDL plus INSERT, then
 * indexes the geometry column, and drops the new table if that later step fails. Entity listing
 * first requires a server release of at least 14.10.
 */
package com.esri.ads2.dialect.impl.teradata;

import com.esri.ads.dialect.IAdvancedCapabilities;
import com.esri.ads.dialect.IWritebackSupport;
import com.esri.ads.dialect.SQL;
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
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.CatalogFieldInfo;
import com.esri.ads2.EntityInfo;
import com.esri.ads2.GeometryField;
import com.esri.ads2.IndexInfo;
import com.esri.ads2.arcgis.FeatureLayerParameterBuilder;
import com.esri.ads2.dialect.impl.AbstractSQLDialect;
import com.esri.ads2.dialect.impl.RelationalCatalogDelegate;
import com.esri.ads2.dialect.impl.teradata.queries.BoxPlotQuery;
import com.esri.ads2.dialect.impl.teradata.queries.FeatureServiceMaterializeQuery;
import com.esri.ads2.dialect.impl.teradata.queries.TeradataGeometryTypeSelectQuery;
import com.esri.ads2.dialect.impl.teradata.queries.TimeSeriesQuery;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.IQueryAssembler;
import com.esri.ads2.queries.config.MaterializeQueryConfig;
import com.esri.ads2.queries.impl.FeatureServiceSelectQuery;
import com.esri.ads2.queries.impl.histogram.HistogramQuery;
import com.esri.ads2.queries.util.QualifyUtil;
import com.esri.ads2.utils.ResultSetUtil;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Operator;
import com.esri.core.geometry.OperatorExportToWkb;
import com.esri.core.geometry.OperatorFactoryLocal;
import com.fasterxml.jackson.databind.util.ByteBufferBackedInputStream;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;

public class TeradataSupportImpl extends AbstractSQLDialect implements IAdvancedCapabilities, IWritebackSupport {

    /**
     * Maps native column types to esriFieldType and is handed to every query this class builds;
     * qualifyUtil is built from it, so identifier quoting follows the same dialect.
     */
    final FunctionDialect registry;
    final QualifyUtil qualifyUtil;

    public TeradataSupportImpl(DataSource dataSource) {
        super(dataSource);
        this.registry = new TeradataFunctionDialect();
        this.qualifyUtil = new QualifyUtil(this.registry);
    }

    @Override
    public FunctionDialect getFunctionDialectImpl() {
        return registry;
    }

    @Override
    public IQueryAssembler getAssembler(IFeatureLayer view) {
        // The view is not consulted and each call returns a new assembler, so callers may pass
        // null, as geometryType does.
        return new TeradataQueryAssembler();
    }

    @Override
    public esriFieldType getEsriFieldType(int nativeType, String nativeTypeName) {
        // A null result means the native type has no mapping, which getDDLForColumn treats as
        // unsupported.
        esriFieldType ret = registry.toEsriType(nativeType, nativeTypeName);
        return ret;
    }

    @Override
    public void setPreparedStatementValue(Connection cn, PreparedStatement ps, StatementParameter sp, int i) throws SQLException {
        // Geometries are exported to WKB with flags 0 and bound as a binary stream whose length is
        // the buffer's remaining byte count, read before the driver consumes the stream.
        if (sp.value instanceof Geometry) {
            OperatorFactoryLocal efactory = OperatorFactoryLocal.getInstance();
            OperatorExportToWkb op = (OperatorExportToWkb) efactory.getOperator(Operator.Type.ExportToWkb);
            ByteBuffer geomBinary = op.execute(0, (Geometry) sp.value, null);
            InputStream is = new ByteBufferBackedInputStream(geomBinary);
            ps.setBinaryStream(i, is, geomBinary.remaining());
        } else {
            // Temporal values are shifted before binding: the bound millis are orig plus (orig
            // minus offsetEpoch(orig)). For example, if offsetEpoch returned orig - 3600000, the
            // bound value would be one hour later than the input. Date and Time get the same
            // shift; any other value falls through to the base dialect.
            if (sp.value instanceof Timestamp) {
                long orig = ((Timestamp) sp.value).getTime();
                long offset = ResultSetUtil.offsetEpoch(orig);
                Timestamp ts = new Timestamp(orig + (orig - offset));
                ps.setTimestamp(i, ts);
            } else if (sp.value instanceof Date) {
                long orig = ((Date) sp.value).getTime();
                long offset = ResultSetUtil.offsetEpoch(orig);
                Date dt = new Date(orig + (orig - offset));
                ps.setDate(i, dt);
            } else if (sp.value instanceof Time) {
                long orig = ((Time) sp.value).getTime();
                long offset = ResultSetUtil.offsetEpoch(orig);
                Time tm = new Time(orig + (orig - offset));
                ps.setTime(i, tm);
            } else {
                super.setPreparedStatementValue(cn, ps, sp, i);
            }
        }
    }

    @Override
    public Iterator<IEntityInfo> entityInfos() {
        // Throws if the server release is below 14.10, before any catalog work is done.
        checkDBVersion();
        RelationalCatalogDelegate rcd = getCatalogSupport();
        List<IEntityInfo> entities = new ArrayList<IEntityInfo>();
        String[] tableTypes = new String[]{"TABLE", "VIEW"};
        // Only tables and views whose schema equals the DATABASE property are kept; when that
        // property is absent the result is empty.
        String dbName = (String) properties.get("DATABASE");
        try (Connection connection = getConnection()) {
            // In JDBC getTables results, column 2 is the schema and column 3 the table name.
            try (final ResultSet rs = connection.getMetaData().getTables(null, null, null, tableTypes)) {
                while (rs.next()) {
                    String databseName = rs.getString(2);
                    String alias = rs.getString(3);
                    if (dbName != null && dbName.equals(databseName)) {
                        EntityInfo entity = rcd.createEntityInfo(dbName, alias);
                        entity.set("sqlSchema", databseName);
                        entity.set("sqlTable", alias);
                        entities.add(entity);
                    }
                }
                // The list is fully built before the connection closes, so the returned iterator
                // does not depend on the open result set.
                return entities.iterator();
            }
        } catch (SQLException e) {
            throw convertSQLExceptionToADS(e);
        }
    }

    @Override
    public ResultSet geometryType(Connection connection, ICatalogFieldInfo sourceField) {
        AbstractSelectQuery sqlQuery;
        // Assembles with a null view, which getAssembler ignores, and runs on the caller's
        // connection.
        sqlQuery = new TeradataGeometryTypeSelectQuery(getFunctionDialectImpl(), sourceField);
        SQLPart sqlPart = getAssembler(null).assemble(sqlQuery);
        return executeQuery(connection, sqlPart);
    }

    public ResultSet histogram(IFeatureLayer featureLayer, IHistogramParameters info) {
        // Receives the whole feature layer, while timeseries and boxPlot below give their queries
        // only its view.
        HistogramQuery selectQuery = new HistogramQuery(getFunctionDialectImpl(), info, featureLayer);
        SQLPart sqlPart = selectQuery.assemble(getAssembler(featureLayer));
        return executeQuery(sqlPart);
    }

    public ResultSet timeseries(IFeatureLayer featureLayer, ITimeSeriesParameters info) {
        TimeSeriesQuery timeSeriesQuery = new TimeSeriesQuery(getFunctionDialectImpl(), info, featureLayer.getView());
        SQLPart querySqlPart = timeSeriesQuery.assemble(getAssembler(featureLayer), true);
        return executeQuery(querySqlPart);
    }

    public ResultSet boxPlot(IFeatureLayer featureLayer, IBoxPlotParameters boxPlotParameters) throws Exception {
        BoxPlotQuery boxplotQuery = new BoxPlotQuery(getFunctionDialectImpl(), boxPlotParameters, featureLayer.getView());
        SQLPart querySqlPart = boxplotQuery.assemble(getAssembler(featureLayer), true);
        return executeQuery(querySqlPart);
    }


    /**
	 * A hook for the actual implementation to define what indexes a single entity
	 * should have.
	 */
    @Override
    protected Collection<IIndexInfo> getEntityIndexInfos(Connection connection, String entityCatalogId) throws SQLException {
        // The catalog id is split into schema and table; these drive both the supported-field
        // lookup and the two parameters of the DBC query below.
        final String[] parts = RelationalCatalogDelegate.unescapeEntity(entityCatalogId);
        String schema = parts[0];
        String table = parts[1];

        Map<String, IIndexInfo> indexesByName = new HashMap<>();

        // Use the entity schema and table to get field set
        // specified for the underlying DB.
        Map<String, Object> fieldInfoMap = getCatalogSupport().getSupportedFieldMap(schema, table, connection);
        // With no supported fields, no index query is run and an empty collection is returned.
        if (fieldInfoMap != null && !fieldInfoMap.isEmpty()) {

            // Each row is one column of one index, so a multi-column index yields several rows
            // with the same INDEX_NAME. Index types M and D are excluded.
            String indexSQL = "SELECT " +
            		"indexes.IndexType as INDEX_TYPE, " +
                    "indexes.Name as INDEX_NAME, tvfields.fieldName as COLUMN_NAME, " +
                    "indexes.UniqueFlag as IS_UNIQUE " +
                    "FROM DBC.indexes, DBC.dbase, DBC.tvm, DBC.tvfields " +
                    "WHERE tvm.DatabaseId = dbase.DatabaseId AND tvm.tvmid = indexes.tableid " +
                    "AND tvfields.tableid = tvm.tvmid AND tvfields.fieldid = indexes.fieldid " +
                    "AND indexes.indexType NOT IN ('M','D') " +
                    "AND dbase.Databasename=? and TVMName=?";

            try (PreparedStatement ps = connection.prepareStatement(indexSQL)) {
                ps.setString(1, schema);
                ps.setString(2, table);
                Set<String> indexesWithUnsupportedFields = new HashSet<>();
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String type = rs.getString("INDEX_TYPE");
                        String name = rs.getString("INDEX_NAME");
                        String column = rs.getString("COLUMN_NAME");
                        // IS_UNIQUE counts as unique only when its trimmed value is Y; the column
                        // name is also trimmed before it is looked up in the field map.
                        boolean isUnique = rs.getString("IS_UNIQUE").trim().equals("Y");

                        column = column.trim();
                        // Rows with the same index name are merged by getIndexInfo; a column
                        // outside the supported field map marks that whole index for removal.
                        if (fieldInfoMap.containsKey(column)) {
                            IndexInfo info = getIndexInfo(indexesByName, schema, table, column, name, type, isUnique);
                            indexesByName.put(name, info);
                        } else {
                            indexesWithUnsupportedFields.add(name);
                        }
                    }
                    // Removal runs after all rows are read, so an index goes even if some of its
                    // columns were already added; an index on A and B where only A is supported
                    // disappears entirely.
                    indexesWithUnsupportedFields.forEach(indexesByName::remove);
                }
            }
        }
        return indexesByName.values();
    }

    /**
     * Merges index rows by name: an existing entry gains another field catalog id, otherwise a new
     * entry is made whose kind is SPATIAL for type G and ATTRIBUTE for any other type. Uniqueness
     * comes from the first row seen for that name.
     */
    private IndexInfo getIndexInfo(Map<String, IIndexInfo> indexesByName, String schema, String table, String column, String name,
            String type, boolean isUnique) {
        String catalogId = RelationalCatalogDelegate.createCatalogId(schema, table, column);
        IndexInfo info;
        if (indexesByName.containsKey(name)) {
            info = (IndexInfo) indexesByName.get(name);
            info.addField(catalogId);
        } else {
            info = new IndexInfo(type.trim().equals("G") ? "SPATIAL" : "ATTRIBUTE", catalogId, name);
            info.setUnique(isUnique);
        }
        return info;
    }

    /**
	 * Converts a connection {@link SQLException} to an appropriate {@link ADSInternalException}
	 */
    @Override
    public ADSInternalException convertConnectionExceptionToADS(SQLException e, String... details) {
        // Code 1000 or 1277 maps to invalid host, 3802 to invalid database name and 8017 to
        // invalid credentials, each carrying the localized driver message; any other code becomes
        // a generic database error without it.
        switch (e.getErrorCode()) {
            case 1000:
            case 1277:
                return new ADSInternalException(MessageCodes.ADS_SQL_INVALID_HOST, e, e.getLocalizedMessage());
            case 3802:
                return new ADSInternalException(MessageCodes.ADS_SQL_INVALID_DATABASE_NAME, e, e.getLocalizedMessage());
            case 8017:
                return new ADSInternalException(MessageCodes.ADS_SQL_INVALID_CREDENTIALS, e, e.getLocalizedMessage());
            default:
                return new ADSInternalException(MessageCodes.ADS_SQL_DATABASE_ERROR, e);
        }
    }

    @Override
    public IEntityInfo entityInfo(String entityCatalogId) {
        RelationalCatalogDelegate rcd = getCatalogSupport();
        return rcd.entityInfo(entityCatalogId);
    }

    public String isWritable() {
        String ret = null;
        // Lists the current user's CT and DT rights on the current database for rows whose table
        // name is All; column 2 is the database name.
        String schemaOwnershipQuery = "SELECT UserName, DatabaseName FROM dbc.allrightsv a " +
                "WHERE a.username=USER " +
                " AND a.databasename=DATABASE " +
                "AND a.TableName ='All' and a.AccessRight in ('CT', 'DT')";
        try (Connection connection = getConnection()) {
            try (Statement statement = connection.createStatement()) {
                try (ResultSet rs = statement.executeQuery(schemaOwnershipQuery)) {
                    int rowCount = 0;
                    // ret ends up holding the database name from the last row read.
                    while (rs.next()) {
                        rowCount++;
                        ret = rs.getString(2);
                    }
                    // Both the create and the drop right must be granted
                    if (rowCount != 2) {
                        return null;
                    }
                }
            }
        } catch (SQLException e) {
            // SQL errors go through the dialect's converter; any other failure is wrapped as a
            // general error.
            throw convertSQLExceptionToADS(e);
        } catch (Exception e) {
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, e);
        }
        return ret.trim();
    }

    public String materialize(IFeatureLayer view, String nameHint) {
        // nameHint is unescaped into schema and table, and the returned catalog id is rebuilt from
        // those parts.
        String[] nameParts = RelationalCatalogDelegate.unescapeEntity(nameHint);
        String schema = nameParts[0];
        String table = nameParts[1];
        // tableCreated is set only once createTable returns, so a failure inside createTable does
        // not trigger a drop here; createTableInsert already drops its own table when the fill
        // fails.
        boolean tableCreated = false;
        try {
            createTable(view, schema, table);
            tableCreated = true;
            // Create index on geometry
            if (view.getGeometryField() != null) {
                GeometryField geomField = (GeometryField) view.getGeometryField();
                // createIndex receives the escaped name hint and unescapes it the same way.
                this.createIndex(nameHint, new String[] { geomField.getName() });
            }
        } catch (Exception e) {
            // Only a failure after the table exists, such as index creation, drops it; the cause
            // is then rethrown wrapped as a general error.
            if (tableCreated) {
                drop(RelationalCatalogDelegate.createCatalogId(schema, table));
            }
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, e);
        }
        return RelationalCatalogDelegate.createCatalogId(schema, table);
    }

    @Override
    public void drop(String tableName) {
        String[] nameParts = RelationalCatalogDelegate.unescapeEntity(tableName);

        // The schema and table are joined through the same qualifier used by the CREATE TABLE
        // statements below.
        String strSQL = "DROP TABLE " + qualifyUtil.combineWithDots(nameParts[0], nameParts[1]);
        this.execute(strSQL);
    }

    public void createIndex(String tableName, String[] fields) {
        String[] nameParts = RelationalCatalogDelegate.unescapeEntity(tableName);

        // CREATE INDEX IDX_<table><f1>_<f2>... (f1, f2, ...) ON <table>
        String strSQL = "CREATE INDEX ";
        // The index name joins IDX_, the table name and the field names separated by underscores,
        // with no separator after the table: table ROADS with field SHAPE gives IDX_ROADSSHAPE,
        // and with fields A and B gives IDX_ROADSA_B.
        strSQL += qualifyUtil.qualify("IDX_" + nameParts[1] + StringUtils.join(fields, "_"));
        strSQL += SQL.LEFT_BRACKET;
        ArrayList<String> qualifiedFields = new ArrayList<>();
        for (String f : fields) {
            // Each field is qualified on its own and the results are joined with a comma and a
            // space.
            qualifiedFields.add(qualifyUtil.qualify(f).SQL());
        }
        strSQL += StringUtils.join(qualifiedFields, ", ");
        strSQL += SQL.RIGHT_BRACKET;
        strSQL += " ON " + qualifyUtil.combineWithDots(nameParts[0], nameParts[1]);
        this.execute(strSQL);
    }

    /**
	 * Method to enforce that the DB version is at least 14.10
	 */
    private void checkDBVersion() {
        // Reads the RELEASE row of dbc.dbcinfo and compares only the first two dot-separated
        // numbers.
        try (Connection connection = getConnection())
        {
            try (Statement statement = connection.createStatement()) {
                String dbVersionQuery = "select InfoData from dbc.dbcinfo where InfoKey='RELEASE';";
                try (ResultSet rs = statement.executeQuery(dbVersionQuery)) {
                    rs.next();
                    String dbVersion = rs.getString(1);
                    String[] parts = dbVersion.split("\\.");
                    int major = Integer.parseInt(parts[0]);
                    int minor = Integer.parseInt(parts[1]);
                    // For example 14.10.05 passes, 14.0 and 13.10 fail, and 15.0 passes because
                    // its major number exceeds 14.
                    if (major < 14 || (major == 14 && minor < 10)) {
                        throw new ADSInternalException(MessageCodes.ADS_SQL_INVALID_DB_RELEASE);
                    }
                }
            }
        } catch (SQLException e) {
            throw convertSQLExceptionToADS(e);
        }
    }

    private void createTable(IFeatureLayer featureLayer, String schemaName, String outputTableName)
    {
        // Selects all fields and asks for geometry only when the layer has a geometry field.
        FeatureLayerParameterBuilder builder = new FeatureLayerParameterBuilder(featureLayer)
                .setOutFields("*");
        if (featureLayer.getGeometryField() != null)
        {
            builder.setReturnGeometry("true");
        }
        else
        {
            builder.setReturnGeometry("false");
        }

        IFeatureLayerParameters parameters = builder.build();

        MaterializeQueryConfig config = new MaterializeQueryConfig(getFunctionDialectImpl(), featureLayer, parameters);
        FeatureServiceMaterializeQuery flSelectQuery = new FeatureServiceMaterializeQuery(config);
        SQLPart sqlPart = flSelectQuery.assemble(getAssembler(featureLayer));

        // With no bind parameters, the assembled select is embedded in a CREATE TABLE AS
        // statement; otherwise the table is declared from result metadata and then filled by an
        // INSERT using the parameterized select.
        if (sqlPart.parameters().isEmpty())
        {
            createTableAs(flSelectQuery, sqlPart, schemaName, outputTableName);
        }
        else
        {
            createTableInsert(featureLayer, sqlPart, schemaName, outputTableName);
        }
    }

    private void createTableAs(FeatureServiceMaterializeQuery flSelectQuery,
            SQLPart sqlPart, String schemaName, String outputTableName)
    {
        // Builds CREATE TABLE name, the column list from createDeclarePart in brackets, AS, the
        // select in brackets, then WITH DATA so the rows are copied along with the definition.
        SQLPart ce = new CompoundExpression()
                .append("CREATE TABLE " + qualifyUtil.combineWithDots(schemaName, outputTableName))
                .append(SQL.LEFT_BRACKET)
                .append(flSelectQuery.createDeclarePart())
                .append(SQL.RIGHT_BRACKET)
                .append(SQL.AS)
                .append(SQL.LEFT_BRACKET)
                .append(sqlPart)
                .append(SQL.RIGHT_BRACKET).append(" WITH DATA")
        ;
        this.execute(ce);
    }

    private void createTableInsert(IFeatureLayer featureLayer, SQLPart sqlPart,
            String schemaName, String outputTableName)
    {
        // Determine SRID of geometry field
        String srid = null;
        // Create the table: build the table explicitly so it can contain
        // a not null primary key
        String ddlPart;
        // The where clause 1=2 matches no rows, so this query runs only to read column metadata
        // for the DDL.
        FeatureLayerParameterBuilder createbuilder = new FeatureLayerParameterBuilder(featureLayer)
                .setOutFields("*")
                .setWhere("1=2");
        if (featureLayer.getGeometryField() != null)
        {
            // The srid entry of the geometry field's catalog info feeds the ST_GEOMETRY or
            // ST_GEOGRAPHY declaration; it stays null when the layer has no geometry.
            CatalogFieldInfo fi = (CatalogFieldInfo) featureLayer.getGeometryField().getFieldInfo();
            srid = (String) fi.get("srid");
            createbuilder.setReturnGeometry("true");
        }
        else
        {
            createbuilder.setReturnGeometry("false");
        }

        IFeatureLayerParameters parametersDDL = createbuilder.build();
        MaterializeQueryConfig config = new MaterializeQueryConfig(getFunctionDialectImpl(), featureLayer, parametersDDL);
        FeatureServiceSelectQuery flSelectQueryDDL = new FeatureServiceMaterializeQuery(config);
        SQLPart sqlPartDDL = flSelectQueryDDL.assemble(getAssembler(featureLayer));
        try
        {
            try (ResultSet rs = executeQuery(sqlPartDDL)) {
                ResultSetMetaData md = rs.getMetaData();
                SQLPart ce = new CompoundExpression();
                ce.append("CREATE TABLE " + qualifyUtil.combineWithDots(schemaName, outputTableName))
                        .append(SQL.LEFT_BRACKET);
                for (int i = 1; i <= md.getColumnCount(); i++)
                {
                    // Each result column becomes one column definition; a type with no esri
                    // mapping yields null and aborts table creation.
                    ddlPart = getDDLForColumn(md.getColumnType(i), md.getColumnTypeName(i), md.getPrecision(i),
                            md.getScale(i), md.getColumnName(i), md.getColumnDisplaySize(i), srid);
                    if (ddlPart == null)
                    {
                        throw new ADSInternalException(MessageCodes.GENERAL_ERROR,
                                "Unsupported type in FS query result set.");
                    }
                    // The column whose name equals the layer's object id field is declared PRIMARY
                    // KEY NOT NULL.
                    if (md.getColumnName(i).equals(featureLayer.getObjectIdField().getName()))
                    {
                        ce.append(ddlPart + " PRIMARY KEY NOT NULL")
                        ;
                    }
                    else
                    {
                        ce.append(ddlPart)
                        ;
                    }
                    // Commas go only between definitions, never after the last one.
                    if (i < md.getColumnCount())
                    {
                        ce.append(",\n");
                    }
                }
                ce.append(SQL.RIGHT_BRACKET)
                ;
                this.execute(ce);
            }
        }
        catch (SQLException | ADSInternalException e)
        {
            // Failures while declaring the table, including the unsupported-type error raised
            // above, are rewrapped as a general error with the original as cause.
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, e);
        }
        // Fill the table
        try
        {
            SQLPart ce = new CompoundExpression();
            // Fills the table with INSERT INTO name followed directly by the original
            // parameterized select.
            ce.append("INSERT INTO " + qualifyUtil.combineWithDots(schemaName, outputTableName)
                    + "  ")
                    .append(sqlPart)
            ;
            this.execute(ce);
        }
        catch (ADSInternalException ex)
        {
            // If the fill fails, the new table is dropped and the original exception is rethrown
            // unwrapped, so materialize still sees tableCreated as false and does not drop it
            // again.
            drop(RelationalCatalogDelegate.createCatalogId(schemaName, outputTableName));
            throw ex;
        }
    }

    private String getDDLForColumn(int type, String typeName, int precision, int scale, String columnName,
            int displaySize, String srid)
    {
        // Returns null for types with no esri mapping; otherwise it starts from the native type
        // name and adds size details by JDBC type.
        esriFieldType fieldType = getEsriFieldType(type, typeName);
        if (fieldType == null)
        {
            return null;
        }

        String colType = typeName;
        switch (type)
        {
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.ROWID:
            case Types.CHAR:
            case Types.VARCHAR:
                // Character types take the display size when it is positive, so VARCHAR with size
                // 50 gives VARCHAR(50), while size 0 leaves just the name.
                colType = typeName + (displaySize > 0 ? "(" + displaySize + ")" : "");
                break;
            case Types.DECIMAL:
            case Types.FLOAT:
            case Types.NUMERIC:
            case Types.REAL:
            case Types.DOUBLE:
                // Numeric types always carry precision and add scale only when it is positive:
                // DECIMAL with precision 10 and scale 2 gives DECIMAL(10,2), and with scale 0
                // gives DECIMAL(10).
                colType = typeName + "(" + precision + (scale > 0 ? "," + scale : "") + ")";
                break;
            case Types.OTHER:
                // Spatial types take the srid passed from createTableInsert, so srid 4326 gives
                // ST_GEOMETRY(4326); other OTHER types and any unlisted JDBC type keep the bare
                // type name.
                if ("ST_GEOMETRY".equals(typeName)
                        || "ST_GEOGRAPHY".equals(typeName))
                {
                    colType = typeName + "(" + srid + ")";
                }
                break;
        }

        // The column name is wrapped in double quotes, giving for example "NAME" VARCHAR(50).
        return "\"" + columnName + "\" " + colType;
    }

}
