/*
 * Loads a feature stream into a newly created SQL Server table and returns the table name. It
 * chooses between two paths: batched parameterized INSERTs when the metadata reports geometry, and
 * the driver's SQLServerBulkCopy otherwise. In the bulk path, SQLServerBulkRecordWrapper turns
 * each feature into a row array as the driver pulls it. Both paths run a RemoveAbandonResetThread
 * on the connection for the length of the load and stop it afterwards.
 */
package com.esri.ads2.dialect.impl.sqlserver.copy;

import com.esri.ads.dialect.IBulkRecordMetadata;
import com.esri.ads.dialect.IColumnMetadata;
import com.esri.ads.dialect.IWritebackSupport;
import com.esri.ads.dialect.StatementParameter;
import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.results.Feature;
import com.esri.ads2.dialect.copy.BulkCopy;
import com.esri.ads2.dialect.impl.AbstractSQLDialect;
import com.esri.ads2.dialect.impl.RelationalCatalogDelegate;
import com.esri.ads2.dialect.impl.sqlserver.SQLServerFunctions;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Operator;
import com.esri.core.geometry.OperatorExportToWkt;
import com.esri.core.geometry.OperatorFactory;
import com.esri.core.geometry.OperatorFactoryLocal;
import com.microsoft.sqlserver.jdbc.ISQLServerBulkRecord;
import com.microsoft.sqlserver.jdbc.SQLServerBulkCopy;
import com.microsoft.sqlserver.jdbc.SQLServerException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrSubstitutor;

public class BulkCopySQLServer extends BulkCopy {

	/**
	 * Shared by every instance; the bulk record wrapper uses operatorExport to turn a present
	 * geometry into WKT text.
	 */
	protected static OperatorFactory operatorFactory = OperatorFactoryLocal.getInstance();
	protected static OperatorExportToWkt operatorExport = (OperatorExportToWkt) operatorFactory
			.getOperator(Operator.Type.ExportToWkt);

	public BulkCopySQLServer() {
		super(new SQLServerFunctions());
	}

	/**
	 * hasGeometry decides the path, so the per-column geometry SQL built by
	 * getPrepereadInsertStatement only applies to the INSERT path.
	 */
	@Override
	public String loadData(IBulkRecordMetadata md,
			String outputSchemaName, String outputTableName, AbstractSQLDialect dialect, Iterator<Feature> featureSet) {
		if (hasGeometry(md)) {
			return insertLoadData(md, outputSchemaName, outputTableName, dialect, featureSet);
		} else {
			return bulkLoadData(md, outputSchemaName, outputTableName, dialect, featureSet);
		}
	}

	/**
	 * Binds one parameter per metadata column, in column order, to match the statement from
	 * getPrepereadInsertStatement. It commits every 500 rows; for example, 1,203 features give two
	 * commits inside the loop and one commit of 203 rows after it.
	 */
	public String insertLoadData(IBulkRecordMetadata md,
			String outputSchemaName, String outputTableName, AbstractSQLDialect dialect, Iterator<Feature> featureSet) {
		String table = createTable(md, outputSchemaName, outputTableName, dialect);

		boolean autocommit = true;
		Connection conn = dialect.getConnection();
		// stop the conn going away
		RemoveAbandonResetThread abandonedReset = new RemoveAbandonResetThread(conn, 30000L);
		Thread thread = new Thread(abandonedReset);
		thread.start();
		try (PreparedStatement ps = conn.prepareCall(getPrepereadInsertStatement(md, table));) {
			// The prior auto-commit setting is saved so the finally block can restore it before
			// the connection goes back to the pool.
			autocommit = conn.getAutoCommit();
			conn.setAutoCommit(false);
			final int batchSize = 500;
			int count = 0;
			while (featureSet.hasNext()) {
				Feature f = featureSet.next();
				int fieldIdx = 0;
				for (int i = 0; i < md.getColumns().size(); i++) {
					IColumnMetadata col = md.getColumns().get(i);
					StatementParameter parameter = null;
					if (col.getEsriType() == esriFieldType.esriFieldTypeGeometry) {
						parameter = new StatementParameter(f.geometry.orElse(null));
					} else if (col.getEsriType() == esriFieldType.esriFieldTypeDate && f.attributes.get(col.getName()) instanceof Long) {
						parameter = new StatementParameter(new java.sql.Timestamp(((Long)f.attributes.get(col.getName())).longValue()));
					} else {
						parameter = new StatementParameter(f.attributes.get(col.getName()));
					}
					// Parameter indexes are 1-based, so column i binds to index i + 1; null values
					// are bound with the column's JDBC type.
					if (parameter.value == null) {
						ps.setNull(fieldIdx + 1, col.getColumnType());
					} else {
						dialect.setPreparedStatementValue(conn, ps, parameter, fieldIdx + 1);
					}
					++fieldIdx;
				}
				ps.addBatch();
				ps.clearParameters();
				++count;
				if (count == batchSize) {
					ps.executeBatch();
					conn.commit();
					count = 0;
				}
			}
			// Flushes the last partial batch; with zero features nothing is executed.
			if (count > 0) {
				ps.executeBatch();
				conn.commit();
			}
		} catch (SQLException e) {
			try {
				// Rollback failures are swallowed so the original SQLException is the one
				// converted and thrown.
				conn.rollback();
			} catch (SQLException ignore) {
			}
			throw dialect.convertSQLExceptionToADS(e);
		} finally {
			abandonedReset.stop();
			try {
				// The nested try makes sure close runs even if restoring auto-commit fails.
				try {
					conn.setAutoCommit(autocommit);
				} finally {
					conn.close();
				}
			} catch (SQLException e) {
				throw dialect.convertSQLExceptionToADS(e);
			}
		}
		return table;
	}

	/**
	 * The driver's bulk copy needs the driver's own Connection, so the pooled one is unwrapped.
	 * The keep-alive and the final close still use the pooled wrapper.
	 */
	public String bulkLoadData(IBulkRecordMetadata md,
			String outputSchemaName, String outputTableName, AbstractSQLDialect dialect, Iterator<Feature> featureSet) {
		String table = createTable(md, outputSchemaName, outputTableName, dialect);

		SQLServerBulkRecordWrapper wrapper = new SQLServerBulkRecordWrapper(md, featureSet);
		Connection pooledConnection = dialect.getConnection();
		Connection unwraped = pooledConnection;
		try {
			if (pooledConnection.isWrapperFor(Connection.class)) {
				unwraped = pooledConnection.unwrap(Connection.class);
			}
		} catch (SQLException e1) {
			// fall back to the pooled connection itself
			unwraped = pooledConnection;
		}

		// stop the conn going away
		RemoveAbandonResetThread abandonedReset = new RemoveAbandonResetThread(pooledConnection, 30000L);
		Thread thread = new Thread(abandonedReset);
		thread.start();
		try (Connection localPooledConnection = pooledConnection;) {
			try (SQLServerBulkCopy bulkCopy = new SQLServerBulkCopy(unwraped);) {
				bulkCopy.setDestinationTableName(table);
				// Each batch holds 500 rows, the same batch size as the INSERT path.
				bulkCopy.getBulkCopyOptions().setBulkCopyTimeout(60000);
				bulkCopy.getBulkCopyOptions().setBatchSize(500);
				bulkCopy.writeToServer(wrapper);
				IColumnMetadata geocol = md.getColumns().stream()
						.filter(col -> col.getDBTypeName().equalsIgnoreCase("geometry")
								|| col.getDBTypeName().equalsIgnoreCase("geography"))
						.findFirst().orElse(null);
				if (geocol != null) {
					try (Statement stmt = unwraped.createStatement();) {
						// The SRID is passed as a string because MessageFormat would otherwise
						// apply locale number grouping. For example, 4326 could become "4,326".
						// The resulting statement is "UPDATE <table> SET <qualified column>.STSrid
						// = 4326".
						MessageFormat mf = new MessageFormat("UPDATE {0} SET {1}.STSrid = {2}");
						Object[] params = { table, qualifyUtil.qualify(geocol.getName()),
								Integer.toString(geocol.getSrid()) };
						String setSrid = mf.format(params);
						stmt.executeUpdate(setSrid);
					}
				}
			}
		} catch (SQLException e) {
			// A SQLException is converted here after the new table is dropped.
			if (table != null) {
				try {
					((IWritebackSupport) dialect).drop(RelationalCatalogDelegate.createCatalogId(outputSchemaName, outputTableName));
				} catch (Exception drop) {
				}
			}
			throw dialect.convertSQLExceptionToADS(e);
		} catch (Throwable t) {
			// check whether the connection is still usable
			try (Statement stmt = unwraped.createStatement();) {
				stmt.execute("SELECT 1");
			} catch (SQLException ignore) {
			}
			if (table != null) {
				// attempt to clean up, toast the table
				try {
					((IWritebackSupport) dialect).drop(RelationalCatalogDelegate.createCatalogId(outputSchemaName, outputTableName));
				} catch (Exception drop) {
				}
				table = null;
			}
			throw t;
		} finally {
			abandonedReset.stop();
		}

		return table;
	}
	/**
	 * Builds the INSERT used by insertLoadData, with one value slot per column. For the columns
	 * name and shape (DB type geometry, SRID 4326), it gives "INSERT INTO t (<name>,<shape>)
	 * VALUES (?,geometry::STGeomFromWKB(?, 4326))". Every slot therefore still holds exactly one
	 * "?".
	 */
	String getPrepereadInsertStatement(IBulkRecordMetadata md, String table) {
		String insertTemplate = "INSERT INTO ${table} (${columns}) VALUES " + "(${values})";
		String geomTemplate = "geometry::STGeomFromWKB(?, ${srid})";
		String geogTemplate = "geography::STGeomFromWKB(?, ${srid})";

		IColumnMetadata geocol = md.getColumns().stream()
				.filter(col -> col.getDBTypeName().equalsIgnoreCase("geometry")
						|| col.getDBTypeName().equalsIgnoreCase("geography"))
				.findFirst().orElse(null);

		Map<String, String> data = new HashMap<>();
		ArrayList<String> columns = new ArrayList<>();
		ArrayList<String> values = new ArrayList<>();
		md.getColumns().forEach(col -> {
			if (col.getEsriType() == esriFieldType.esriFieldTypeGeometry) {
				columns.add(qualifyUtil.qualify(col.getName()).SQL());
				Map<String, String> geovalue = new HashMap<>();
				// The SRID comes from the first column whose DB type is geometry or geography, not
				// necessarily from the column being processed.
				geovalue.put("srid", Integer.toString(geocol.getSrid()));
				String geom;
				if (col.getDBTypeName().equalsIgnoreCase("geometry")) {
					geom = StrSubstitutor.replace(geomTemplate, geovalue);
				} else {
					geom = StrSubstitutor.replace(geogTemplate, geovalue);
				}
				values.add(geom);
			} else {
				columns.add(qualifyUtil.qualify(col.getName()).SQL());
				values.add("?");
			}
		});
		data.put("table", table);
		data.put("columns", String.join(",", columns));
		data.put("values", String.join(",", values));
		return StrSubstitutor.replace(insertTemplate, data);
	}

	/**
	 * Adapts the feature iterator to the driver's pull model. The driver calls next() to advance
	 * and getRowData() to read the row that next() stored.
	 */
	class SQLServerBulkRecordWrapper implements ISQLServerBulkRecord {
		IBulkRecordMetadata md;
		Iterator<Feature> featureSet;
		Object[] curr;
		Set<Integer> ordinals;

		public SQLServerBulkRecordWrapper(IBulkRecordMetadata md, Iterator<Feature> featureSet) {
			this.md = md;
			this.featureSet = featureSet;
			this.ordinals = new HashSet<>();
			// Ordinals run from 1 to the column count. The getters below subtract 1 to index the
			// 0-based column list.
			for (int i = 1; i <= md.getColumns().size(); ++i) {
				this.ordinals.add(i);
			}
		}

		@Override
		public Set<Integer> getColumnOrdinals() {
			return ordinals;
		}

		@Override
		public String getColumnName(int i) {
			return md.getColumns().get(i - 1).getName();
		}

		@Override
		public int getColumnType(int i) {
			return md.getColumns().get(i - 1).getColumnType();
		}

		@Override
		public int getPrecision(int i) {
			return md.getColumns().get(i - 1).getPrecision();
		}

		@Override
		public int getScale(int i) {
			return md.getColumns().get(i - 1).getScale();
		}

		@Override
		public boolean isAutoIncrement(int i) {
			return md.getColumns().get(i - 1).isAutoIncrement();
		}

		@Override
		public Object[] getRowData() throws SQLServerException {
			return curr;
		}

		@Override
		public boolean next() throws SQLServerException {
			if (featureSet.hasNext()) {
				curr = featureToObjectArray(featureSet.next());
				return true;
			}
			return false;
		}

		Object[] featureToObjectArray(Feature feature) {
			if (feature.geometry.isPresent()) {
				Geometry geom = feature.geometry.get();
				// With a geometry present, the row is the attribute map's values in the map's own
				// iteration order, followed by the WKT string.
				String hgeom = operatorExport.execute(0, geom, null);
				ArrayList<Object> newcurr =  new ArrayList<>(feature.attributes.values());
				newcurr.add(hgeom);
				curr = newcurr.toArray();
				return curr;
			}
			// Without a geometry, values follow metadata column order and are converted per type.
			// Missing attributes and blank date strings become null. A Long date becomes a
			// Timestamp of the GMT wall-clock time, so 0 gives 1970-01-01 00:00:00. Doubles are
			// widened or parsed. Integers go through intValue, which truncates 3.9 to 3, or
			// through parseInt, which throws on non-numeric text.
			return md.getColumns().stream().map(column -> {
				Object col = feature.attributes.get(column.getName());
				if (col == null) {
					return null;
				}
				if (column.getEsriType() == esriFieldType.esriFieldTypeDate && col instanceof String && StringUtils.isBlank((String)col)) {
					// blank date strings are stored as null
					return null;
				}
				if (column.getEsriType() == esriFieldType.esriFieldTypeDate && col instanceof Long) {
					ZonedDateTime gmt = ZonedDateTime.ofInstant(Instant.ofEpochMilli(((Long)col).longValue()), ZoneId.of("GMT"));
					return Timestamp.valueOf(gmt.toLocalDateTime());
				}
				if (column.getEsriType() == esriFieldType.esriFieldTypeDouble) {
					if (col instanceof Double) {
						return col;
					}
					if (col instanceof Number) {
						return ((Number)col).doubleValue();
					}
					return Double.parseDouble(col.toString());
				}
				if (column.getEsriType() == esriFieldType.esriFieldTypeInteger) {
					if (col instanceof Number) {
						return ((Number)col).intValue();
					}
					return Integer.parseInt(col.toString());
				}
				return col;
			}).collect(Collectors.toList()).toArray();
		}

	}

}
