/*
 * Base class for JDBC-backed SQL dialects that turn feature-layer, classification, bin and
 * relational-catalog requests into SQL and run them against a DataSource. Most query methods build
 * a query object from the function dialect, the layer or its view and the parameters, and ask the
 * subclass's assembler for an SQLPart. They run it through executeQuery and pass the ResultSet to
 * ResultSetUtil for conversion. executeQuery and execute get a fresh connection from
 * getConnection, which closes the one held before, and push every prepared statement onto a shared
 * deque that close and closeCursor drain. Catalog requests go to a RelationalCatalogDelegate bound
 * to this instance, while subclasses supply the assembler, function dialect, index metadata,
 * geometry-type lookup, field-type mapping and connection-error conversion.
 */
package com.esri.ads2.dialect.impl;

import com.esri.ads.dialect.IDialect;
import com.esri.ads.dialect.IFeatureLayerSupport;
import com.esri.ads.dialect.IFieldInfo;
import com.esri.ads.dialect.IRelationalCatalogSupport;
import com.esri.ads.dialect.IWritebackSupport;
import com.esri.ads.dialect.StatementParameter;
import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.exceptions.ADSException;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IClassificationParameters;
import com.esri.ads.dialect.featurelayer.ICountParameters;
import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.ISummaryBinsParameters;
import com.esri.ads.dialect.featurelayer.IView;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.dialect.logging.ADSLogger;
import com.esri.ads.dialect.logging.ADSLoggerFactory;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.ads.dialect.relationalcatalog.IEntityDetailedInfo;
import com.esri.ads.dialect.relationalcatalog.IEntityInfo;
import com.esri.ads.dialect.relationalcatalog.IEntityRelationshipInfo;
import com.esri.ads.dialect.relationalcatalog.IIndexInfo;
import com.esri.ads.dialect.results.Count;
import com.esri.ads.dialect.results.CountOrExtent;
import com.esri.ads.dialect.results.Feature;
import com.esri.ads.dialect.results.FrequencyRecord;
import com.esri.ads.dialect.results.StatisticsRecord;
import com.esri.ads.dialect.results.UniqueValueRecord;
import com.esri.ads.logging.Timer;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.CatalogFieldInfo;
import com.esri.ads2.arcgis.FeatureLayerParameterBuilder;
import com.esri.ads2.arcgis.FeatureLayerParameters;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.queries.IQueryAssembler;
import com.esri.ads2.queries.config.CountOrExtentConfig;
import com.esri.ads2.queries.config.FeatureLayerQueryConfig;
import com.esri.ads2.queries.config.ObjectIdsConfig;
import com.esri.ads2.queries.config.OutStatisticConfig;
import com.esri.ads2.queries.config.QueryDistinctConfig;
import com.esri.ads2.queries.impl.BinsSelectQuery;
import com.esri.ads2.queries.impl.CountDistinctQuery;
import com.esri.ads2.queries.impl.FeatureServiceExtentQuery;
import com.esri.ads2.queries.impl.FeatureServiceSelectQuery;
import com.esri.ads2.queries.impl.renderer.ClassificationStatisticsQuery;
import com.esri.ads2.queries.impl.renderer.FeatureServiceRendererSelectQuery;
import com.esri.ads2.utils.ResultSetUtil;
import com.esri.core.geometry.Envelope;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;

import javax.sql.DataSource;

import org.apache.commons.lang3.RandomStringUtils;
import org.json.JSONArray;

/**
 * Holds per-instance mutable state (current connection, open statements, properties), so one
 * instance serves one sequence of calls rather than concurrent callers.
 */
public abstract class AbstractSQLDialect implements IDialect, IRelationalCatalogSupport, IFeatureLayerSupport, IWritebackSupport {

	private static final ADSLogger LOGGER = ADSLoggerFactory.getLogger(AbstractSQLDialect.class);

	/**
	 * Source of every connection opened through getConnection.
	 */
	private final DataSource dataSource;
	/**
	 * Created with this dialect, so catalog lookups made by the delegate can call back into the
	 * overridable methods here.
	 */
	private final RelationalCatalogDelegate catalogSupport = new RelationalCatalogDelegate(this);

	/**
	 * Put at the start of every name built by generateRandomEntityId; read through
	 * getManagedPrefix so a subclass can change it.
	 */
	private static final String MANAGED_PREFIX = "$IN_";
	/**
	 * Total character budget for a generated entity name, with the managed and application
	 * prefixes counted against it.
	 */
	private static final int MAX_OBJECT_NAME_LENGTH = 38;
	
	public abstract IQueryAssembler getAssembler(IFeatureLayer featureLayer);

	protected abstract FunctionDialect getFunctionDialectImpl();

	protected abstract Collection<IIndexInfo> getEntityIndexInfos(Connection connection, String entityCatalogId) throws SQLException;
	
	protected RelationalCatalogDelegate getCatalogSupport() {
		return catalogSupport;
	}
	
	/**
	 * Only the most recent connection from getConnection is kept here; it is closed and replaced
	 * on the next call, and closed by close.
	 */
	private Connection connection = null;
	
	/**
	 * Merged admin and user settings; initialize replaces the whole map, so earlier entries do not
	 * survive a second call.
	 */
	protected Map<String, Object> properties = new HashMap<String, Object>();

	/**
	 * Statements prepared by execute and executeQuery are not closed after use but pushed here, so
	 * their result sets stay readable until close or closeCursor pops them in last-in, first-out
	 * order.
	 */
	private Deque<Statement> statementDeque = new ArrayDeque<Statement>();

	public AbstractSQLDialect(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * User values are copied after admin values, so on a duplicate key the user value wins: admin
	 * excludeSchemas A with user excludeSchemas B leaves B. Both maps must be non-null.
	 */
	public void initialize(Map<String, Object> adminProperties, Map<String, Object> userProperties) {
		this.properties = new HashMap<String, Object>();
		adminProperties.forEach((k, v) ->  properties.put(k, v));
		userProperties.forEach((k, v) ->  properties.put(k, v));
	}
	
	/**
	 * Closes the currently held connection if it is still open before opening a new one, so only
	 * one connection is tracked at a time. Failures are mapped through the subclass's
	 * convertConnectionExceptionToADS rather than the generic SQL mapping.
	 */
	public Connection getConnection() {
		try {
			if ((connection != null) && (!connection.isClosed())) {
				connection.close();
			}
			connection = dataSource.getConnection();
			return connection;
		} catch (SQLException e) {
			throw convertConnectionExceptionToADS(e);
		}
	}

	@Override
	public Count countOnly(IFeatureLayer featureLayer, ICountParameters parameters) {
		// Uses the count parameters exactly as given; unlike the feature-layer methods, nothing
		// goes through sanitizeParameters.
		CountDistinctQuery cdQuery = new CountDistinctQuery(getFunctionDialectImpl(), featureLayer, parameters);
		SQLPart sqlPart = cdQuery.assemble(getAssembler(featureLayer));
		try (ResultSet resultSet = executeQuery(sqlPart)) {
			return ResultSetUtil.buildCount(resultSet);
		} catch (SQLException e) {
			throw convertSQLExceptionToADS(e);
		}
	}

	@Override
	public CountOrExtent countOrExtent(IFeatureLayer featureLayer, IFeatureLayerParameters parameters) {		
		// The query is built from the sanitized parameters, but buildCountOrExtent receives the
		// original ones.
		CountOrExtentConfig config = new CountOrExtentConfig(getFunctionDialectImpl(), featureLayer, sanitizeParameters(parameters));
		FeatureServiceExtentQuery fsExtent = new FeatureServiceExtentQuery(config);
		SQLPart select = fsExtent.assemble(getAssembler(featureLayer));
		try (ResultSet resultSet = executeQuery(select)) {
			return ResultSetUtil.buildCountOrExtent(resultSet, parameters);
		} catch (SQLException e) {
			throw convertSQLExceptionToADS(e);
		} 
	}

	@Override
	public Iterator<Feature> query(IFeatureLayer featureLayer, IFeatureLayerParameters parameters) {	
		// Three separate timers cover query creation, assembly and result conversion; they are
		// only reported when debug logging is on.
		Timer timer = new Timer();
		FeatureLayerQueryConfig config = new FeatureLayerQueryConfig(getFunctionDialectImpl(), featureLayer, sanitizeParameters(parameters));
		
		FeatureServiceSelectQuery flSelectQuery = new FeatureServiceSelectQuery(config);		
		if ( LOGGER.isDebugEnabled() )
			LOGGER.debug("create queries - duration {} ms", timer.durationInMillis());
		
		timer = new Timer();
		SQLPart sqlPart = flSelectQuery.assemble(getAssembler(featureLayer));
		if ( LOGGER.isDebugEnabled() )
			LOGGER.debug("assemble queries - duration {} ms", timer.durationInMillis());
		
		// The ResultSet is closed when this block exits, after toFeatureList has returned; its
		// statement stays on the deque.
		try (ResultSet resultSet = executeQuery(sqlPart)) {
			timer = new Timer();
			Iterator<Feature> featureIterator = ResultSetUtil.toFeatureList(this, resultSet, featureLayer, parameters);
			if ( LOGGER.isDebugEnabled() )
				LOGGER.debug("convert resultSet - duration {} ms", timer.durationInMillis());
			return featureIterator;
		} catch (SQLException e) {
			throw convertSQLExceptionToADS(e);
		} catch (Exception e) {
			throw new ADSException(MessageCodes.GENERAL_ERROR, e);
		} 
	}
	
	@Override
	public Iterator<Feature> queryDistinct(IFeatureLayer featureLayer, IFeatureLayerParameters parameters) throws Exception {
		// Uses the same select query class as query; only the config type differs, which changes
		// the SQL the assembler produces.
		QueryDistinctConfig config = new QueryDistinctConfig(getFunctionDialectImpl(), featureLayer, sanitizeParameters(parameters));
		
		FeatureServiceSelectQuery flSelectQuery = new FeatureServiceSelectQuery(config);
		SQLPart sqlPart = flSelectQuery.assemble(getAssembler(featureLayer));
		try (ResultSet resultSet = executeQuery(sqlPart)) {
			return ResultSetUtil.toFeatureList(this, resultSet, featureLayer, parameters);
		} catch (SQLException e) {
			throw convertSQLExceptionToADS(e);
		} catch (Exception e) {
			throw new ADSException(MessageCodes.GENERAL_ERROR, e);
		}
	}
	
	@Override
	public Iterator<Integer> objectIds(IFeatureLayer featureLayer, IFeatureLayerParameters parameters) {
		// Same flow as query, but the result is reduced to an iterator of integer object ids.
		ObjectIdsConfig config = new ObjectIdsConfig(getFunctionDialectImpl(), featureLayer, sanitizeParameters(parameters));
		FeatureServiceSelectQuery flSelectQuery = new FeatureServiceSelectQuery(config);
		SQLPart sqlPart = flSelectQuery.assemble(getAssembler(featureLayer));
		try (ResultSet resultSet = executeQuery(sqlPart)) {
			return ResultSetUtil.objectIds(resultSet);
		} catch (SQLException e) {
			throw convertSQLExceptionToADS(e);
		} 
	}
	
	@Override
	public Iterator<Feature> outStatistics(IFeatureLayer featureLayer, IFeatureLayerParameters parameters) throws Exception {
		OutStatisticConfig config = new OutStatisticConfig(getFunctionDialectImpl(), featureLayer, sanitizeParameters(parameters));
		FeatureServiceSelectQuery flSelectQuery = new FeatureServiceSelectQuery(config);
		SQLPart sqlPart = flSelectQuery.assemble(getAssembler(featureLayer));
		try (ResultSet resultSet = executeQuery(sqlPart)) {
			return ResultSetUtil.outStatistics(this, resultSet, featureLayer.getView(), parameters);
		} catch (SQLException e) {
			throw convertSQLExceptionToADS(e);
		} catch (Exception e) {
			throw new ADSException(MessageCodes.GENERAL_ERROR, e);
		}
	}
	
	@Override
	public Feature feature(IFeatureLayer featureLayer, long featureId) {
		// Asks for a single object id with all fields and geometry, so feature 42 becomes
		// objectIds "42", outFields "*" and returnGeometry "true", and then reuses query.
		IFeatureLayerParameters parameters = (new FeatureLayerParameterBuilder(featureLayer)).setObjectIds(String.valueOf(featureId))
				.setReturnGeometry("true").setOutFields("*").build();
		Iterator<Feature> features = query(featureLayer, parameters);
        if (features.hasNext()) {
        	return features.next();
        }
		// An empty result is reported as a general error that names the requested id.
		throw new ADSException(MessageCodes.GENERAL_ERROR, "Could not find feature: " + featureId);
	}

	@Override
	public Iterator<FrequencyRecord> classificationFrequency(IFeatureLayer featureLayer,
			IClassificationParameters classificationParameters) {
		// The layer's view must be an IView, or the cast throws ClassCastException.
		FeatureServiceRendererSelectQuery flRendererSelect = new FeatureServiceRendererSelectQuery(getFunctionDialectImpl(),
				(IView) featureLayer.getView(), classificationParameters);
		SQLPart sqlPart = flRendererSelect.assemble(getAssembler(featureLayer));
		try (ResultSet resultSet = executeQuery(sqlPart)) {
			return ResultSetUtil.classificationFrequencies(resultSet, featureLayer, classificationParameters);
		} catch (SQLException e) {
			throw convertSQLExceptionToADS(e);
		} 
	}

	@Override
	public Iterator<UniqueValueRecord> classificationUniqueValues(IFeatureLayer featureLayer,
			IClassificationParameters classificationParameters) {
		// The classification parameters must actually be a FeatureLayerParameters instance for
		// this cast to succeed.
		FeatureServiceRendererSelectQuery flRendererSelect = new FeatureServiceRendererSelectQuery(getFunctionDialectImpl(),
				(IView) featureLayer.getView(), (FeatureLayerParameters) classificationParameters);
		SQLPart sqlPart = flRendererSelect.assemble(getAssembler(featureLayer));
		try (ResultSet resultSet = executeQuery(sqlPart)) {
			return ResultSetUtil.classificationUniqueValues(this, resultSet, classificationParameters);
		} catch (SQLException e) {
			throw convertSQLExceptionToADS(e);
		} catch (Exception e) {
			throw new ADSException(MessageCodes.GENERAL_ERROR, e);
		}
	}

	@Override
	public StatisticsRecord classificationStatistics(IFeatureLayer featureLayer,
			IClassificationParameters classificationParameters) throws Exception {
		// Same casting requirements as classificationUniqueValues; the result set is reduced to a
		// single StatisticsRecord.
		ClassificationStatisticsQuery query = new ClassificationStatisticsQuery(getFunctionDialectImpl(),
				(IView) featureLayer.getView(), (FeatureLayerParameters) classificationParameters);
		SQLPart sqlPart = query.assemble(getAssembler(featureLayer));
		try (ResultSet resultSet = executeQuery(sqlPart)) {
			return ResultSetUtil.classificationStatistics(resultSet);
		} catch (SQLException e) {
			throw convertSQLExceptionToADS(e);
		}
	}

	@Override
	public Iterator<Feature> generateBins(IFeatureLayer featureLayer, ISummaryBinsParameters parameters) {
		BinsSelectQuery binsSelectQuery = new BinsSelectQuery(getFunctionDialectImpl(), featureLayer, parameters);
		SQLPart sqlPart = binsSelectQuery.assemble(getAssembler(featureLayer));
		// Any failure here, JDBC errors included, is reported as a general error instead of the
		// database error code used elsewhere.
		try (ResultSet resultSet = executeQuery(sqlPart)) {
			return ResultSetUtil.toBinsList(resultSet, parameters);
		} catch (Exception e) {
			throw new ADSException(MessageCodes.GENERAL_ERROR, e);
		}
	}

	@Override
	public Iterator<IEntityInfo> entityInfos() {
		return getCatalogSupport().entityInfos();
	}

	@Override
	public Iterator<ICatalogFieldInfo> fieldInfos(String entityCatalogId) {
		// Opens a connection just for this lookup and closes it when the block exits.
		try (Connection conn = getConnection()) {
			return fieldInfos(entityCatalogId, conn);
		} catch (SQLException e) {
			throw convertSQLExceptionToADS(e);
		}
	}
	
	/**
	 * The caller owns the connection passed in and keeps it open for as long as it needs it.
	 */
	public Iterator<ICatalogFieldInfo> fieldInfos(String entityCatalogId, Connection connection) {
		return getCatalogSupport().fieldInfos(connection, entityCatalogId);		
	}

	@Override
	public IEntityDetailedInfo entityDetailedInfo(String entityCatalogId) {
		return getCatalogSupport().entityDetailedInfo(entityCatalogId);
	}

	/**
	 * Reads the column once as Object only to pick its type, then reads it again with the matching
	 * typed getter and returns its epoch milliseconds after offsetEpoch. Other values, including
	 * SQL NULL, are returned unchanged.
	 */
	public Object getValue(ResultSet resultSet, int fieldIndex) throws SQLException {
		Object col = resultSet.getObject(fieldIndex);
		if (col instanceof java.sql.Date) {
			java.sql.Date d = resultSet.getDate(fieldIndex);
			return ResultSetUtil.offsetEpoch(d.getTime());
		} else if (col instanceof java.sql.Time) {
			java.sql.Time t = resultSet.getTime(fieldIndex);
			return ResultSetUtil.offsetEpoch(t.getTime());
		} else if (col instanceof java.sql.Timestamp) {
			java.sql.Timestamp ts = resultSet.getTimestamp(fieldIndex);
			return ResultSetUtil.offsetEpoch(ts.getTime());
		} else {
			return col;
		}
	}

	/**
	 * Returns the raw column bytes; the view is not consulted here, so subclasses can override
	 * this to decode vendor geometry formats.
	 */
	public byte[] getGeometry(ResultSet resultSet, int fieldIndex, IAbstractView view) throws Exception {
		return resultSet.getBytes(fieldIndex);
	}
	
	/**
	 * The excludeSchemas property must be a JSONArray of strings. If it is absent the result is
	 * empty, and repeated names collapse in the set.
	 */
	public Set<String> getIgnoredSchemas() {
		Set<String> schemas = new HashSet<String>();
		JSONArray excludeSchemas = (JSONArray) properties.get("excludeSchemas");
		if (excludeSchemas != null) {
			for(int i=0;i<excludeSchemas.length();i++){
				schemas.add(excludeSchemas.getString(i));
			}
		}
		return schemas;
	}

	@Override
	public Iterator<IEntityRelationshipInfo> relatedEntityInfos(String catalogId) {
		return getCatalogSupport().relatedEntities(catalogId);
	}
	
	/**
	 * Pops statements most-recent first, then closes the connection. A failure closing one
	 * statement propagates at once, leaving the remaining statements and the connection open.
	 */
	@Override
	public void close() throws SQLException {
		while (!statementDeque.isEmpty()) {
			Statement statement = statementDeque.pop();
			if (statement != null) {
				statement.close();
			}
		}

		if (connection != null && !connection.isClosed()) {
			connection.close();
		}
	}
	
	/**
	 * Drains the same deque as close but keeps the connection open, and a failure closing one
	 * statement is only logged at debug level before the loop moves on to the next.
	 */
	public void closeCursor() {
		while (!statementDeque.isEmpty()) {
			Statement statement = statementDeque.pop();
			try {
				if (statement != null) {
					statement.close();
				}
			} catch (SQLException e) {
				if ( LOGGER.isDebugEnabled() )
					LOGGER.debug("close cursor error");
			}
		}
	}
	
	public abstract ResultSet geometryType(Connection connection, ICatalogFieldInfo fieldInfo);
	
	/**
	 * Opens a new connection through getConnection, which closes the connection held before.
	 */
	public boolean execute(SQLPart sqlPart) {
		return execute(getConnection(), sqlPart);
	}
	
	public boolean execute(String sql) {
		// Wraps raw SQL text in an expression so it goes through the same prepare-and-bind path as
		// assembled queries.
		CompoundExpression ce = new CompoundExpression();
		ce.append(sql);
		return execute(ce);
	}
	
	public boolean execute(Connection connection, SQLPart sqlPart) {
		try {
			Timer timer = new Timer();
			String sql = sqlPart.SQL();
			PreparedStatement statement = connection.prepareStatement(sql);
			// The statement is tracked before parameters are bound, so it is still closed later by
			// close or closeCursor if binding fails.
			statementDeque.push(statement);
			populateParameters(connection, statement, sqlPart);
			// Returns the JDBC execute flag, true when the first result is a ResultSet; the
			// statement is left open.
			boolean result = statement.execute();
			if ( LOGGER.isDebugEnabled() )
				LOGGER.debug("executeQuery - duration: {} ms", timer.durationInMillis());
			return result;
		} catch (SQLException e) {
			throw convertSQLExceptionToADS(e);
		}
	}
	
	public ResultSet executeQuery(SQLPart sqlPart) {
		return executeQuery(getConnection(), sqlPart);
	}

	public ResultSet executeQuery(Connection connection, SQLPart sqlPart) {
		try {
			Timer timer = new Timer();
			String sql = sqlPart.SQL();
			PreparedStatement statement = connection.prepareStatement(sql);
			// Pushed before binding for the same reason as in execute. The returned ResultSet
			// stays valid only until its statement is popped and closed, or the connection is
			// replaced.
			statementDeque.push(statement);
			populateParameters(connection, statement, sqlPart);
			ResultSet resultSet = statement.executeQuery();
			if ( LOGGER.isDebugEnabled() )
				LOGGER.debug("executeQuery - duration: {} ms", timer.durationInMillis());
			return resultSet;
		} catch (SQLException e) {
			throw convertSQLExceptionToADS(e);
		}
	}

	/**
	 * JDBC parameter indexes are 1-based, so list position i binds to index i + 1: three
	 * parameters go to indexes 1, 2 and 3.
	 */
	private void populateParameters(Connection connection, PreparedStatement statement, SQLPart sqlPart) {
		List<StatementParameter> params = sqlPart.parameters();
		for (int i = 0; i < params.size(); i++) {
			try {
				setPreparedStatementValue(connection, statement, params.get(i), i + 1);
			} catch (SQLException e) {
				throw convertSQLExceptionToADS(e);
			}
		}
	}
	
	public abstract esriFieldType getEsriFieldType(int sqlDataType, String sqlDataTypeName);
	
	/**
	 * Temporal values are bound with a UTC calendar so the driver reads them as UTC rather than
	 * the JVM's default zone. Integers use setInt, and everything else, null included, goes
	 * through setObject.
	 */
	public void setPreparedStatementValue(Connection connection, PreparedStatement statement, StatementParameter parameter, int index) throws SQLException {

		if (parameter.value instanceof java.sql.Timestamp) {
			// A timestamp with zero nanoseconds is bound as a new Timestamp parsed from its own
			// string form; otherwise the original object is bound.
			if (((java.sql.Timestamp)parameter.value).getNanos() == 0) {
				String sdatetime = parameter.value.toString();
				statement.setTimestamp(index, Timestamp.valueOf(sdatetime), Calendar.getInstance(TimeZone.getTimeZone("UTC")));
			}
			else {
				statement.setTimestamp(index, (Timestamp) parameter.value, Calendar.getInstance(TimeZone.getTimeZone("UTC")));
			}
		} else if (parameter.value instanceof java.sql.Date) {
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			statement.setDate(index, (Date) parameter.value, cal);
		} else if (parameter.value instanceof java.sql.Time) {
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			statement.setTime(index, (Time) parameter.value, cal);
		} else if(parameter.value instanceof Integer) {
			statement.setInt(index, (int) parameter.value);
		} else {
			statement.setObject(index, parameter.value);
		}
	}
	
	/**
	 * Every SQLException maps to the database error code, with the original kept as the cause.
	 */
	public ADSInternalException convertSQLExceptionToADS(SQLException e, String... details) {
		return new ADSInternalException(MessageCodes.ADS_SQL_DATABASE_ERROR, e);
	}
	
	public abstract ADSInternalException convertConnectionExceptionToADS(SQLException e, String... details);
	
	@Override
	public boolean verifyIsOIDField(IField field) {
		return getCatalogSupport().verifyIsOIDField(field);
	}
	
	/**
	 * Matches on the field alias, not its name; the first match wins, and null is returned when
	 * nothing matches. Every info returned must be a CatalogFieldInfo for the cast to work.
	 */
	protected String getFieldDataType(String entityCatalogId, String fieldName) {
		String dataType = null;
		Iterator<ICatalogFieldInfo> fieldInfos = fieldInfos(entityCatalogId);
		while (fieldInfos.hasNext()) {
			CatalogFieldInfo fieldInfo = (CatalogFieldInfo) fieldInfos.next();
			if ( fieldInfo.getAlias().equals(fieldName) ) {
				dataType = fieldInfo.getString("dataType");
				break;
			}
		}

		return dataType;
	}
	
	public String getManagedPrefix() {
		return MANAGED_PREFIX;
	}
	
	public int getMaxObjectNameLength() {
		return MAX_OBJECT_NAME_LENGTH;
	}
	
	public List<String> getEntityPrimaryKeys(Connection connection, String entityCatalogId) throws SQLException {
		DatabaseMetaData meta = connection.getMetaData();
		// The catalog id is split into schema and table.
		String[] parts = RelationalCatalogDelegate.unescapeEntity(entityCatalogId);
		String schema = parts[0];
		String table = parts[1];
		boolean bHasUnsupportedFields = false;
		
		List<String> primaryKeyCatalogIds = new ArrayList<>();
		
		Map<String, Object> fieldInfoMap = getCatalogSupport().getSupportedFieldMap(schema, table, connection);
		// With no supported fields there can be no usable key, so an empty list is returned before
		// primary-key metadata is queried.
		if ( (fieldInfoMap == null) || fieldInfoMap.isEmpty() ) {
			return primaryKeyCatalogIds;
		}
		
		// A null catalog tells JDBC not to filter on catalog; column names are trimmed before
		// lookup in the supported-field map.
		try(ResultSet rs = meta.getPrimaryKeys(null, schema, table)) {
			while (rs.next()) {
		        String column = rs.getString("COLUMN_NAME");
		        column = column.trim();
		        if ( fieldInfoMap.containsKey(column) ) {
		        	primaryKeyCatalogIds.add(RelationalCatalogDelegate.createCatalogId(schema, table, column));
		        }
		        else {
		        	bHasUnsupportedFields = true;
		        }
		    }
		}
		// For a key on (id, shape) where shape is not a supported field, the result is empty
		// instead of just id.
		if ( bHasUnsupportedFields ) {
			// a primary key column of an unsupported type invalidates the whole key
			return new ArrayList<String>();
		}
		return primaryKeyCatalogIds;
	}
	
	/**
	 * Returns true at the first field that reports a geometry type, and false when the entity has
	 * no fields.
	 */
	protected boolean isEntitySpatial(Connection connection, String entityCatalogId) {
		boolean bHasSpatial = false;
		Iterator<ICatalogFieldInfo> it = fieldInfos(entityCatalogId, connection);
		while( it.hasNext() ) {
			IFieldInfo fieldInfo = it.next();
			if ( fieldInfo.getGeometryType() != null ) {
				bHasSpatial = true;
				break;
			}
		}
		return bHasSpatial;
	}
		
	/**
	 * Returns the parameters unchanged by default.
	 */
	protected IFeatureLayerParameters sanitizeParameters(IFeatureLayerParameters parameters) {
		// implement vendor specific sanitization in derived classes
		return parameters;
	}
	
	/**
	 * No envelope is computed here by default.
	 */
	@Override
	public Optional<Envelope> getEnvelope(IRelationalCatalogSupport relationalCatalogSupport, String fieldCatalogId) throws Exception {
		return Optional.empty();
	}
	
	/**
	 * The 36 characters used for random name suffixes: digits and lowercase letters.
	 */
	private static final char[] ALPHANUMERIC = "0123456789abcdefghijklmnopqrstuvwxyz".toCharArray();
	
	public String generateRandomEntityId(String applicationPrefix, String schemaName) {
		// With the "$IN_" prefix (4 characters) and application prefix "APP" (3), 7 of the 38
		// characters are used and 31 random characters follow.
		int totalReaminingLength = getMaxObjectNameLength();
		StringBuilder randomEntityName = new StringBuilder();
		randomEntityName.append(getManagedPrefix());
		if ( applicationPrefix != null ) {
			randomEntityName.append(applicationPrefix);
		}
		totalReaminingLength -= randomEntityName.length();
		
	    // If the prefixes fill exactly 38 characters no random part is added; if they exceed it,
	    // the count is negative and RandomStringUtils throws IllegalArgumentException.
	    randomEntityName.append(RandomStringUtils.random(totalReaminingLength, ALPHANUMERIC));
		
		// The generated name is returned as a catalog id combined with the schema, not as a bare
		// name.
		return RelationalCatalogDelegate.createCatalogId(schemaName, randomEntityName.toString());
	}

}
