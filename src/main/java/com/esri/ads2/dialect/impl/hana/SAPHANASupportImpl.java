/*
 * Adapts the generic SQL dialect to SAP HANA. The constructor reads the server version and picks
 * one of two function dialects, which then drives type mapping, identifier qualification and every
 * assembled query. Analytics, geometry-type and ignored-schema lookups each build a query object,
 * assemble it with a new HANA assembler, and run it through the inherited execute helpers,
 * returning the open result set where one is returned. Writeback materializes a feature layer into
 * a new column table, either with a single CREATE ... AS or by deriving DDL from result set
 * metadata and then running INSERT ... SELECT. It then makes the object id column NOT NULL and the
 * primary key, dropping the new table if any later step fails.
 */
package com.esri.ads2.dialect.impl.hana;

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
import com.esri.ads2.IndexInfo;
import com.esri.ads2.arcgis.FeatureLayerParameterBuilder;
import com.esri.ads2.dialect.impl.AbstractSQLDialect;
import com.esri.ads2.dialect.impl.RelationalCatalogDelegate;
import com.esri.ads2.dialect.impl.hana.queries.HANAGeometryTypeSelectQuery;
import com.esri.ads2.dialect.impl.hana.queries.IgnoreSchemaQuery;
import com.esri.ads2.dialect.impl.hana.queries.TimeSeriesQuery;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.IQueryAssembler;
import com.esri.ads2.queries.config.MaterializeQueryConfig;
import com.esri.ads2.queries.impl.FeatureServiceMaterializeQuery;
import com.esri.ads2.queries.impl.FeatureServiceSelectQuery;
import com.esri.ads2.queries.impl.boxplot.BoxPlotQueryBase;
import com.esri.ads2.queries.impl.histogram.HistogramQuery;
import com.esri.ads2.queries.util.QualifyUtil;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Operator;
import com.esri.core.geometry.OperatorExportToWkb;
import com.esri.core.geometry.OperatorFactoryLocal;
import com.fasterxml.jackson.databind.util.ByteBufferBackedInputStream;

import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class SAPHANASupportImpl extends AbstractSQLDialect implements IAdvancedCapabilities, IWritebackSupport {

    /**
     * Set once in the constructor from the major version. It also backs getEsriFieldType and every
     * QualifyUtil here, so type mapping and quoting follow the same version.
     */
    private final FunctionDialect registry;
    /**
     * Shared by drop, createTableAs and createTableInsert; materialize and createIndex build their
     * own QualifyUtil from the same registry.
     */
    private final QualifyUtil qualifyUtil;
    /**
     * Only the value 1 changes behaviour; any higher major version gets the default function
     * dialect.
     */
    private final int majorDBVersion;
    
    /**
     * Creates the dialect and picks the function dialect matching the database version.
     *
     * @param pool initialized connection pool object used by dialect
     */
    public SAPHANASupportImpl(DataSource pool) {

        // Must run first because checkDBVersion takes a connection from the pool that the base
        // class holds.
        super(pool);

        // For example, a server reporting major version 2 gets SAPHANAFunctionDialect, and one
        // reporting 1 gets the 12-and-under dialect.
        this.majorDBVersion = this.checkDBVersion();
        if (this.majorDBVersion == 1) {
            this.registry = new SAPHANAFunctionDialect12andUnder();
        } else {
            this.registry = new SAPHANAFunctionDialect();
        }

        // Built after registry is chosen, since qualification depends on the function dialect.
        this.qualifyUtil = new QualifyUtil(this.registry);
    }

    @Override
    public FunctionDialect getFunctionDialectImpl() {
        return registry;
    }
    
    @Override
    public IQueryAssembler getAssembler(IFeatureLayer view){
        // Returns a fresh assembler on every call and ignores the view, so callers such as
        // geometryType and getIgnoredSchemas may pass null.
        return new HANAQueryAssembler();
    }
           
    @Override
    public esriFieldType getEsriFieldType(int nativeType, String nativeTypeName) {
    
        // A null result marks the native type as unsupported; getDDLForColumn relies on that to
        // reject columns.
        return registry.toEsriType(nativeType, nativeTypeName);
    }

    @Override
    
    /**
     * Sets geometry parameters as WKB binary streams.
     * @param connection
     * @param statement
     * @param parameter
     * @param index
     * @throws SQLException 
     */
    public void setPreparedStatementValue(Connection connection, PreparedStatement statement, StatementParameter parameter, int index) throws SQLException {
        
        // Only Geometry values are rewritten; every other parameter type goes to the base class
        // binding.
        if (parameter.value instanceof Geometry) {

            OperatorFactoryLocal factory = OperatorFactoryLocal.getInstance();
            OperatorExportToWkb operatorExport
                    = (OperatorExportToWkb) factory.getOperator(Operator.Type.ExportToWkb);

            // Exports with flag value 0 and no progress tracker, and the resulting WKB buffer is
            // wrapped as a stream for the driver.
            ByteBuffer byteBuffer = operatorExport.execute(0, (Geometry) parameter.value, null);
            ByteBufferBackedInputStream stream = new ByteBufferBackedInputStream(byteBuffer);

            // Bound with no length argument, so the driver reads the stream to its end.
            statement.setBinaryStream(index, stream);
        } else {
            super.setPreparedStatementValue(connection, statement, parameter, index);
        }
    }

    /**
     *
     * Get the Geometry type of a field
     *
     * @param connection
     * @param sourceField
     * @return
     */
    @Override
    public ResultSet geometryType(Connection connection, ICatalogFieldInfo sourceField) {

        // The field info alone decides which column is inspected; no feature layer is involved,
        // hence the null passed to getAssembler.
        AbstractSelectQuery sqlQuery = new HANAGeometryTypeSelectQuery(this.getFunctionDialectImpl(), sourceField);

        SQLPart sqlPart = sqlQuery.assemble(this.getAssembler(null));

        // Runs on the caller's connection and does not close the result set, so the caller owns
        // both.
        return executeQuery(connection, sqlPart);
    }
    
    
    /**
     * Unlike timeseries and boxPlot, the histogram query receives the whole feature layer rather
     * than only its view. The result set is returned open.
     */
    public ResultSet histogram(IFeatureLayer featureLayer, IHistogramParameters histogramInfo) throws Exception {

        HistogramQuery query = new HistogramQuery(this.getFunctionDialectImpl(), histogramInfo, featureLayer);
        SQLPart histogramQuery = query.assemble(this.getAssembler(featureLayer));

        return executeQuery(histogramQuery);
    }

    public ResultSet timeseries(IFeatureLayer featureLayer, ITimeSeriesParameters timeSeriesInfo) throws Exception {
        
        TimeSeriesQuery query = new TimeSeriesQuery(this.getFunctionDialectImpl(), timeSeriesInfo, featureLayer.getView());
        
        // Uses the same two-argument assemble form as boxPlot and getIgnoredSchemas.
        SQLPart querySqlPart = query.assemble(this.getAssembler(featureLayer), true);
        
        return executeQuery(querySqlPart);
    }

    public ResultSet boxPlot(IFeatureLayer featureLayer, IBoxPlotParameters boxPlotParameters) throws Exception {
        
     
        BoxPlotQueryBase query = new BoxPlotQueryBase(this.getFunctionDialectImpl(), boxPlotParameters, featureLayer.getView());
        SQLPart querySqlPart = query.assemble(this.getAssembler(featureLayer), true);
        return executeQuery(querySqlPart);
    }

    @Override
    public Set<String> getIgnoredSchemas() {

        try {
            // The excludeSchemas property is read as a JSONArray; when it is absent, only the
            // schemas reported by the database are ignored.
            JSONArray excludeSchemas = (JSONArray) properties.get("excludeSchemas");
            
            Set<String> schemas = new HashSet<>();

            // add ones defined in the dialect properties
            if (excludeSchemas != null) {
                for (int i = 0; i < excludeSchemas.length(); i++) {
                    // A non-string entry makes getString throw JSONException, which is reported as
                    // GENERAL_ERROR below.
                    schemas.add(excludeSchemas.getString(i));
                }
            }

            IgnoreSchemaQuery query = new IgnoreSchemaQuery(this.getFunctionDialectImpl());
            
            SQLPart querySqlPart = query.assemble(this.getAssembler(null), true);
            
            // The set removes duplicates between configured and database-reported schemas, and
            // try-with-resources closes the result set before returning.
            try (ResultSet rs = executeQuery(querySqlPart)) {
                while(rs.next()) {
                    schemas.add(rs.getString(1));
                }
            }

            return schemas;
        } catch (JSONException e) {
            // Wraps JSON errors from the excludeSchemas property in a generic error.
            throw new ADSInternalException(
                    MessageCodes.GENERAL_ERROR,
                    e);
        } catch (SQLException e) {
            // Query failures are translated through the base class mapping rather than the
            // connection-specific one below.
            throw convertSQLExceptionToADS(e);
        }
    }
    
    /**
     * Translates a connection SQL exception to a corresponding ADS message.
     *
     * @param e SQL exception
     * @param details further details if there are any
     * @return the translated exception
     */
    @Override
    public ADSInternalException convertConnectionExceptionToADS(SQLException e, String... details) {

        // Maps HANA vendor error codes to message codes; only the three specific cases pass the
        // driver's localized message on.
        switch (e.getErrorCode()) {

            // errors that are invalid host
            case -813:
            case -709:
                return new ADSInternalException(MessageCodes.ADS_SQL_INVALID_HOST, e, e.getLocalizedMessage());

            // invalid database name
            case -708:
                return new ADSInternalException(MessageCodes.ADS_SQL_INVALID_DATABASE_NAME, e, e.getLocalizedMessage());

            // invalid credentials
            case 10:
                return new ADSInternalException(MessageCodes.ADS_SQL_INVALID_CREDENTIALS, e, e.getLocalizedMessage());

            // fallback nondescript error message
            default:
                // Unknown codes keep the exception as cause but add no message detail.
                return new ADSInternalException(MessageCodes.ADS_SQL_DATABASE_ERROR, e);
        }
    }
    
    @Override
    public IEntityInfo entityInfo(String entityCatalogId) {

        // Delegates directly to the catalog support; nothing HANA-specific is added here.
        return getCatalogSupport().entityInfo(entityCatalogId);
    }

    /**
     * Called from the constructor, so any failure here prevents the dialect from being created. It
     * opens its own connection, which is closed on exit.
     */
    private int checkDBVersion() {        
        try (Connection connection = this.getConnection();
                Statement statement = connection.createStatement();) {                        
            
            int majorVersion;
            String dbVersionQuery = "select substr_before (version, '.') as major, substr_before (substr_after (version, '.'), '.') as minor, substr_before (substr_after (substr_after (version, '.'), '.') , '.') as patch from m_database;";
            
            try (ResultSet rs = statement.executeQuery(dbVersionQuery);) {
                
                rs.next();
                majorVersion = Integer.parseInt(rs.getString(1));
                int minor = Integer.parseInt(rs.getString(2));
                int patch = Integer.parseInt(rs.getString(3));

                // ADS is only supported from 1.0.112 onwards
                if (majorVersion < 1 || (majorVersion == 1 && minor == 0 && patch < 112)) {
                    // For example, 1.00.110 is rejected, 1.00.112 passes, any 1.x with a non-zero
                    // minor passes regardless of patch, and any major of 2 or more passes.
                    throw new ADSInternalException(MessageCodes.ADS_SQL_INVALID_DB_RELEASE);
                }
            }
            
            return majorVersion;

        } catch (SQLException e) {
            
                // Driver failures during the version check surface as translated ADS exceptions.
                throw convertSQLExceptionToADS(e);

        }

    }

   
    /**
     * Returns the name of a schema in which the current user holds a valid CREATE ANY privilege,
     * or null when there is none. Only the first row is read, so with several such schemas the
     * result depends on row order.
     */
    public String isWritable() {
        
        String ownedSchema = null;
        String schemaOwnershipQuery = "SELECT \"SCHEMA_NAME\" FROM \"PUBLIC\".\"EFFECTIVE_PRIVILEGES\" WHERE " + 
            " \"USER_NAME\" = CURRENT_USER AND \"PRIVILEGE\" = 'CREATE ANY'  AND \"IS_VALID\" = 'TRUE'";

        try (Connection connection = this.getConnection();
                Statement statement = connection.createStatement();) {              
            
            try (ResultSet rs = statement.executeQuery(schemaOwnershipQuery)) {
                if (rs.next()) {                   
                    ownedSchema = rs.getString(1);
                }
            } 

        } catch (SQLException e) {
            throw convertSQLExceptionToADS(e);
        } catch (Exception e) {
            // Any non-SQL failure is wrapped as a general error.
            throw new ADSInternalException(
                    MessageCodes.GENERAL_ERROR,
                    e);
        }
        
        return ownedSchema;
    }
    
    public String materialize(IFeatureLayer featureLayer, String catalogId) {
        
        /* Input table name */
        String [] tableNameParts = RelationalCatalogDelegate.unescapeEntity(catalogId);
        // The catalog id names the output table; element 0 is the schema and element 1 is the
        // table.
        String schemaName = tableNameParts[0];
        String outputTableName = tableNameParts[1];
        // Tracks whether the table exists yet, so the catch block only drops a table this call
        // created.
        boolean isMaterialized = false;
        
        try {

            // Create / SELECT INTO / INSERT INTO
            createTable(featureLayer, schemaName, outputTableName);
            // Set only after createTable returns, so a failure inside createTable triggers no drop
            // here.
            isMaterialized = true;
            
            // Mark the OID field mandatory, then make it the primary key
            // Alter Table
            QualifyUtil qUtil = new QualifyUtil(this.registry);
            String oidFieldName = featureLayer.getObjectIdField().getName();
            // Reads the OID column's type from the newly created table, because the ALTER
            // statement in setOIDNotNull must restate the type alongside NOT NULL.
            String oidFieldDataType = this.getFieldDataType(catalogId, oidFieldName);
            // The column is made NOT NULL before the primary key is added, matching the order the
            // comment above describes.
            setOIDNotNull(schemaName, outputTableName, oidFieldName, oidFieldDataType, qUtil);
            createOidIndex(schemaName, outputTableName, featureLayer.getObjectIdField().getName(), qUtil);
            
            
        } catch (Exception e) {
            // Clean up table
            if (isMaterialized) {
                // Drops the partially prepared table before rethrowing, so a failed
                // materialization does not leave an unkeyed table behind.
                drop(RelationalCatalogDelegate.createCatalogId(schemaName, outputTableName));
            }
            
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, e);
        }
        
        // Return the catalog ID of the new table
        return RelationalCatalogDelegate.createCatalogId(schemaName, outputTableName);
    }    
    
    
    /**
     * Drop the given table
     * @param entityId 
     */
    @Override
    public void drop(String entityId) {
        
        String [] entity = RelationalCatalogDelegate.unescapeEntity(entityId);
        
        // The schema and table are combined into a dotted, qualified name before being appended to
        // the statement.
        String dropTableQuery = "DROP TABLE " + this.qualifyUtil.combineWithDots(entity[0], entity[1]);
        execute(dropTableQuery);
    }
    
    
    public void createIndex(String entityId, String [] fieldNames) {
        
        QualifyUtil qUtil = new QualifyUtil(this.registry);
        
        String [] entity = RelationalCatalogDelegate.unescapeEntity(entityId);
        
        // For example, the fields {"A","B"} give "IDX_A_B".
        String indexName = "IDX_" + StringUtils.join(fieldNames, "_");
        
        // Pads the name with random alphanumerics to exactly 127 characters, so "IDX_A_B" gets 120
        // random characters and repeated calls on the same fields yield different names. A base
        // name longer than 127 gives a negative count, which RandomStringUtils rejects with
        // IllegalArgumentException.
        String uniqueIndexName = indexName + RandomStringUtils.randomAlphanumeric(127 - indexName.length());
                
        
        String createIndexQuery = "CREATE INDEX " + qUtil.qualify(uniqueIndexName) 
                + " ON " + qUtil.combineWithDots(entity[0], entity[1])
                + " (";
        
        ArrayList<String> fieldNamesQualified = new ArrayList<>();
        for (String f : fieldNames) {
            // Each field is qualified separately, then joined with ", " inside the parentheses.
            fieldNamesQualified.add(qUtil.qualify(f).SQL());
        }

        createIndexQuery += StringUtils.join(fieldNamesQualified, ", ");        
        createIndexQuery += ")";
        
        execute(createIndexQuery);
        
    }
    
    /**
     * Selects every field, and includes geometry only when the layer has a geometry field.
     */
    private void createTable(IFeatureLayer featureLayer, String schemaName, String outputTableName) {
        
        /* Extract all fields */
        FeatureLayerParameterBuilder builder = new FeatureLayerParameterBuilder(featureLayer)
                .setOutFields("*");
        
        /* Setup geometry column */
        if (featureLayer.getGeometryField() != null) {
            builder.setReturnGeometry("true");
        } else {
            builder.setReturnGeometry("false");
        }
        
        IFeatureLayerParameters parameters = builder.build();
        
        // Create a Materialize select specifying the underlying query in HANA.
        MaterializeQueryConfig config = new MaterializeQueryConfig(this.getFunctionDialectImpl(), featureLayer, parameters);
        FeatureServiceMaterializeQuery flSelectQuery = new FeatureServiceMaterializeQuery(config);
        
        // Get the query to insert with
        SQLPart sqlPart = flSelectQuery.assemble(this.getAssembler(featureLayer));
        
        // A query with no bound parameters is embedded whole in CREATE ... AS; a query that
        // carries parameters goes through the two-step path that builds the DDL from metadata and
        // then inserts.
        if (sqlPart.parameters().isEmpty()) {
            createTableAs(sqlPart, schemaName, outputTableName);
        } else {
            createTableInsert(featureLayer, sqlPart, schemaName, outputTableName);
        }
    }
    
    
    private void createTableAs(SQLPart sqlPart, String schemaName, String outputTableName) {
        
        // Create construct the view with results
        SQLPart ce = new CompoundExpression().append(
                "CREATE COLUMN TABLE " + qualifyUtil.combineWithDots(schemaName, outputTableName) + " AS  "
            )
            .append(SQL.LEFT_BRACKET)
            .append(sqlPart)
            .append(SQL.RIGHT_BRACKET);
        
        execute(ce);
        
    }
    
    private void createTableInsert(IFeatureLayer featureLayer, SQLPart sqlPart, String schemaName, String outputTableName) {
        // Run a query that returns no rows, in order to derive the schema to create.
        
        String srid = null;

        /* Setup geometry column */
        FeatureLayerParameterBuilder createbuilder = new FeatureLayerParameterBuilder(featureLayer)
                .setOutFields("*")
                .setWhere("1=2");
        
        // The DDL query uses the where clause 1=2 so that it returns no rows but still exposes
        // column metadata. The geometry setting mirrors createTable, so both queries yield the
        // same columns.
        if (featureLayer.getGeometryField() != null) {
            CatalogFieldInfo fi = (CatalogFieldInfo)featureLayer.getGeometryField().getFieldInfo();
            // The SRID stored in the geometry field info is used to declare ST_GEOMETRY(srid); it
            // stays null for layers without geometry.
            srid = (String)fi.get("srid");
            createbuilder.setReturnGeometry("true");
        } else {
            createbuilder.setReturnGeometry("false");
        }

        IFeatureLayerParameters parametersDDL = createbuilder.build();

        // Create a Materialize select specifying the underlying query in HANA.
        MaterializeQueryConfig config = new MaterializeQueryConfig(this.getFunctionDialectImpl(), featureLayer, parametersDDL);
        // Declared as the select base type, but it is the same materialize query class used by
        // createTable.
        FeatureServiceSelectQuery flSelectQueryDDL = new FeatureServiceMaterializeQuery(config);

        // Get the query to derive the schema with
        SQLPart sqlPartDDL = flSelectQueryDDL.assemble(this.getAssembler(featureLayer));

        // Only the metadata of the empty result is used; the result set is closed when the block
        // exits.
        try (ResultSet rs = executeQuery(sqlPartDDL);) {    
            
            ResultSetMetaData md = rs.getMetaData();

            SQLPart ce = new CompoundExpression();
            ce.append(
                "CREATE COLUMN TABLE " + qualifyUtil.combineWithDots(schemaName, outputTableName)
            )
            .append(SQL.LEFT_BRACKET);

            // JDBC columns are 1-based. A separator is added after every column except the last,
            // so three columns produce "a,\nb,\nc".
            for (int i = 1; i <= md.getColumnCount(); i++) {

                String colDDL = this.getDDLForColumn(
                    md.getColumnType(i),
                    md.getColumnTypeName(i),
                    md.getPrecision(i),
                    md.getScale(i),
                    md.isNullable(i),
                    md.getColumnName(i),
                    srid
                );

                // Reject unsupported field types
                if (colDDL == null) {
                    // A single unsupported column aborts the whole materialization before any
                    // table is created.
                    throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Unsupported type in FS query result set.");
                }

                ce.append(colDDL);
                if (i < md.getColumnCount()) {
                    ce.append(",\n");
                }
            }
            
            ce.append(SQL.RIGHT_BRACKET);

            execute(ce);
        } catch (SQLException | ADSInternalException e) {
            // Both driver and ADS errors are rewrapped as GENERAL_ERROR, nesting an ADS exception
            // inside another.
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, e);
        }

        /*
            Write to the table
        */

        try {
            // INSERT INTO/SELECT FROM
            SQLPart ce = new CompoundExpression();
            // No column list is given, so the insert relies on the select's columns matching the
            // created table by position.
            ce.append(
                "INSERT INTO " + qualifyUtil.combineWithDots(schemaName, outputTableName) + "  "
            )
            .append(sqlPart);

            // The same parameterized query assembled in createTable fills the table, with its
            // parameters carried inside the compound expression.
            execute(ce);
        } catch (ADSInternalException  ex) {
            // Clean up table, and re-throw
            drop(RelationalCatalogDelegate.createCatalogId(schemaName, outputTableName));

            // Only ADSInternalException triggers the drop here, and the original exception is
            // rethrown unchanged.
            throw ex;
        }
            
    }
    
    private void setOIDNotNull( String schemaName, String outputTableName, String oidFieldName, String oidDataType, QualifyUtil qualifyUtil) {
        
        // The type string is spliced in as given; the qualifyUtil parameter shadows the field of
        // the same name.
        String notNullSQL = "ALTER TABLE " + qualifyUtil.combineWithDots(schemaName, outputTableName)
                + " ALTER ( " + qualifyUtil.qualify(oidFieldName)
                + " " + oidDataType
                + " NOT NULL )";
        
        execute(notNullSQL);          
    }
    
    private void createOidIndex(String schemaName, String outputTableName, String oidFieldName, QualifyUtil qualifyUtil) {
        // Runs after setOIDNotNull, so the primary key is added to a column already declared NOT
        // NULL.
        String primaryKeySQL = "ALTER TABLE " + qualifyUtil.combineWithDots(schemaName, outputTableName)
                + " ADD PRIMARY KEY ( " + qualifyUtil.qualify(oidFieldName) + ")";
        
        execute(primaryKeySQL);          
    }
    
    //Get the db specific DDL for the column based on its type
    private String getDDLForColumn(int sqlType, String sqlTypeName, int precision, int scale, int nullable, String columnName, String srid) {

        // Unsupported types
        if (this.getEsriFieldType(sqlType, sqlTypeName) == null) {
            // Returning null signals an unsupported type to createTableInsert, which then rejects
            // the query.
            return null;
        }

        String typeDecl = null;

        switch (sqlType) {
            case -15: // NCHAR
            case -8: // ROWID					
            case -9: // NVARCHAR
            case 12: // VARCHAR
            case 1: // CHAR
                // Character types take their length from the precision, and a precision of 0 omits
                // it. For example, VARCHAR with precision 100 gives "VARCHAR(100)".
                typeDecl = sqlTypeName + (precision > 0 ? "(" + precision + ")" : "");
                break;
            case 2: // NUMERIC
            case 3: // DECIMAL					
            case 6: // FLOAT
            case 7: // REAL
            case 8: // DOUBLE
                // For example, DECIMAL with precision 10 and scale 2 gives "DECIMAL(10,2)", and
                // with scale 0 gives "DECIMAL(10)".
                typeDecl = sqlTypeName + "(" + precision + (scale > 0 ? "," + scale : "") + ")";
                break;
            case 1111: // OTHER, e.g. ST_GEOMETRY
                if ("ST_GEOMETRY".equals(sqlTypeName)) {
                    // Spatial columns are declared with the layer's SRID taken from the geometry
                    // field info.
                    typeDecl = sqlTypeName + "(" + srid + ")";
                }
                break;
            default:
                // Other types such as INTEGER or TIMESTAMP are declared by their bare type name.
                typeDecl = sqlTypeName;
                break;
        }

        // The column name is wrapped in double quotes as is. Only nullable == 0 (columnNoNulls)
        // adds NOT NULL, so an unknown nullability stays nullable. For example, this gives
        // "\"NAME\" NVARCHAR(50) NOT NULL ".
        return "\"" + columnName + "\" " + typeDecl + (nullable == 0 ? " NOT NULL " : "");
    }
    
    /**
     * Add entity index support for HANA
     * @param connection
     * @param entityCatalogId
     * @return the indexes of the entity
     * @throws SQLException 
     */
    @Override
    protected Collection<IIndexInfo> getEntityIndexInfos(Connection connection, String entityCatalogId) throws SQLException {

        String[] parts = RelationalCatalogDelegate.unescapeEntity(entityCatalogId);
        String schema = parts[0];
        String table = parts[1];
        
        Map<String, IIndexInfo> indexes = new HashMap<>();

        // The keys of this map are the supported column names; a null or empty map returns no
        // indexes at all.
        Map<String, Object> fieldInfoMap = getCatalogSupport().getSupportedFieldMap(schema, table, connection);

        if (fieldInfoMap != null && !fieldInfoMap.isEmpty()) {

            DatabaseMetaData metaData = connection.getMetaData();
            
			//Keep track of unsupported indexes to reject them
			Set<String> indexesWithUnsupportedFields = new HashSet<>();
			
            // Requests all indexes, not only unique ones, with exact results. Afterwards every
            // index named in indexesWithUnsupportedFields is removed, even if it was partly built
            // from supported columns.
            try (ResultSet rs = metaData.getIndexInfo(null, schema, table, false, false)) {
                
                while (rs.next()) {
                    String indexName = rs.getString("INDEX_NAME");
                    // Rows with a null INDEX_NAME carry no index and are skipped.
                    if (indexName != null) {
                        String column = rs.getString("COLUMN_NAME");
                        // Names are trimmed before the lookup, since the map keys are compared
                        // exactly.
                        column = column.trim();

						//Only handle supported field types mapping to ESRI field types                       
                        if (fieldInfoMap.containsKey(column)) {
                            // JDBC reports NON_UNIQUE, so uniqueness is its negation.
                            boolean isUnique = !rs.getBoolean("NON_UNIQUE");
                            IndexInfo info = getIndexInfo(indexes, schema, table, column, indexName, isUnique);
                            indexes.put(indexName, info);
                        } else {
							//put index name into the set for removal later on if not already present
                            indexesWithUnsupportedFields.add(indexName);
                        }
                    }
                }

				//Only keep indexes that don't contain unsupported field types
				indexesWithUnsupportedFields.forEach(indexes::remove);
            }
        }

        return indexes.values();
    }
    
    /**
     * Builds multi-column indexes across rows: the first row for a name creates the IndexInfo with
     * its uniqueness, and later rows only append their field catalog ids in result set order.
     */
    private IndexInfo getIndexInfo(Map<String, IIndexInfo> indexes, String schema, String table, String column,
            String indexName, boolean isUnique) {

        IndexInfo index = null;

        String fieldCatalogId = RelationalCatalogDelegate.createCatalogId(schema, table, column);

        if (!indexes.containsKey(indexName)) {
            // Every index is recorded as type "ATTRIBUTE", keyed by its first field's catalog id.
            index = new IndexInfo("ATTRIBUTE", fieldCatalogId, indexName);
            index.setUnique(isUnique);
        } else {
            index = (IndexInfo) indexes.get(indexName);
            // Uniqueness from later rows is ignored; the value set on the first row stays.
            index.addField(fieldCatalogId);
        }
        
        return index;
    }    
    

}
