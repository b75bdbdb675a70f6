/*
 * Reads relational catalog metadata through JDBC DatabaseMetaData on behalf of an
 * AbstractSQLDialect: it lists tables and views as entity infos, describes columns as catalog
 * field infos (resolving geometry type and spatial reference for geometry columns), fills entity
 * details and builds relationships from exported and imported foreign keys. Entities and fields
 * are addressed by catalog IDs, which are dot-joined schema, table and field parts, quoted when
 * any part holds a quote or dot, and unescapeEntity splits them back. Most public lookups open and
 * close their own dialect connection, while fieldInfos(Connection, String) and
 * getSupportedFieldMap use the caller's. SQLExceptions are turned into ADS exceptions by the
 * dialect.
 */
package com.esri.ads2.dialect.impl;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.ads.dialect.relationalcatalog.IEntityDetailedInfo;
import com.esri.ads.dialect.relationalcatalog.IEntityInfo;
import com.esri.ads.dialect.relationalcatalog.IEntityRelationshipInfo;
import com.esri.ads2.CatalogFieldInfo;
import com.esri.ads2.EntityDetails;
import com.esri.ads2.EntityInfo;
import com.esri.ads2.EntityRelationshipInfo;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.utils.WKBType;
import com.esri.core.geometry.SpatialReference;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class RelationalCatalogDelegate {

	private AbstractSQLDialect dialect;

	public RelationalCatalogDelegate(AbstractSQLDialect dialect) {
		this.dialect = dialect;
	}

	/**
	 * Builds a catalog ID from its parts; when any part contains a quote or a dot (eg: my.entity),
	 * every part is quoted with its quotes escaped.
	 *
	 * @return the catalogId
	 */
	public static String createCatalogIdFromParts(String... parts) {
		// Quoting is all-or-nothing, so unescapeEntity can tell the form from the first character
		// alone: ("public", "roads") gives public.roads, while ("public", "my.table") gives
		// "public"."my.table". Every part must be non-null, because containsSpecialChar calls
		// contains on it.
		boolean constainsSpecialChar = Arrays.stream(parts).anyMatch(s -> containsSpecialChar(s));
		List<String> cleaned = IntStream.range(0, parts.length).mapToObj(index -> {
			if (constainsSpecialChar) {
				return "\"" + escapeQuotes(parts[index]) + "\"";
			} else {
				return parts[index];
			}
		}).collect(Collectors.toList());

		StringJoiner joiner = new StringJoiner(".");
		cleaned.stream().forEach(joiner::add);
		return joiner.toString();
	}

	public static String createCatalogId(String schema, String entity) {
		return createCatalogIdFromParts(schema, entity);

	}

	public static String createCatalogId(String schema, String entity, String field) {
		return createCatalogIdFromParts(schema, entity, field);
	}

	/**
	 * Doubles each quote, so a"b becomes a""b inside the quoted form.
	 */
	protected static String escapeQuotes(String value) {
		return value.replaceAll("\"", "\"\"");
	}

	protected static String unescapeQuotes(String value) {
		return value.replaceAll("\"\"", "\"");
	}

	private static String escapePattern(String value, String escape) {
		if (value == null || escape == null || escape.isEmpty()) {
			return value;
		}
		// The escape string is doubled first; if it came later, the escapes just added before _
		// and % would be doubled too. With escape \ the table my_t% becomes my\_t\% and matches
		// only itself as a JDBC search pattern.
		return value.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
	}

	protected static boolean containsSpecialChar(String value) {
		return value.contains("\"") || value.contains(".");
	}

	public static String[] unescapeEntity(String catalogId) {
		List<String> result = new ArrayList<>();
		// Quoted form: walks the characters and tracks quote parity, so a dot counts as a
		// separator only when the quotes seen since the last part are balanced. Escaped quotes
		// come in pairs and keep the parity even.
		if (catalogId.startsWith("\"")) {
			char[] chars = catalogId.toCharArray();
			int pos = 1;
			// len counts the opening and closing quotes of the current part, which is why the
			// substring length is len - 2.
			int len = 0;
			int numOfQuotes = 0;
			for (int i = 0; i < chars.length; i++) {

				if (chars[i] == '"') {
					numOfQuotes++;
					len++;
					if (i == chars.length - 1) {
						// The closing quote of the last part ends the string, so that part is
						// emitted here rather than at a dot.
						result.add(unescapeQuotes(catalogId.substring(pos, pos + (len - 2))));
					}
				} else if (chars[i] == '.') {
					if (numOfQuotes % 2 == 0) {
						result.add(unescapeQuotes(catalogId.substring(pos, pos + (len - 2))));
						numOfQuotes = 0;
						// Skips the dot and the next opening quote. Trace for "public"."my.table":
						// the dot at 8 emits substring(1, 7) = public and sets pos to 10; the dot
						// inside my.table is seen at odd parity and kept; the final quote emits
						// substring(10, 18) = my.table.
						pos = i + 2;
						len = 0;
					} else {
						len++;
					}
				} else {
					len++;
				}
			}
			return result.toArray(new String[0]);
		} else {
			// Unquoted IDs are split on every dot, e.g. public.roads gives [public, roads].
			return catalogId.split("\\.");
		}
	}

	public EntityInfo createEntityInfo(String schema, String table) {
		final EntityInfo entity;
		// Tables whose name starts with the dialect's managed prefix are created with the extra
		// true flag; both branches record the raw schema and table as properties.
		if (table.startsWith(dialect.getManagedPrefix())) {
			entity = new EntityInfo(createCatalogId(schema, table), table, true);
		} else {
			entity = new EntityInfo(createCatalogId(schema, table), table);
		}
		entity.set("sqlSchema", schema);
		entity.set("sqlTable", table);
		return entity;
	}

	public Iterator<IEntityRelationshipInfo> relatedEntities(String entityCatalogId) throws ADSInternalException {

		try (Connection connection = dialect.getConnection()) {
			DatabaseMetaData dmd = connection.getMetaData();

			// Callers index parts[0] and parts[1], so the ID must have at least a schema and a
			// table part.
			String[] parts = unescapeEntity(entityCatalogId);
			String schema = parts[0];
			String table = parts[1];

			List<IEntityRelationshipInfo> list = new ArrayList<>();

			Map<String, Object> fieldInfoMap = getSupportedFieldMap(schema, table, connection);
			// A table with no supported fields yields an empty iterator, not an error.
			if (fieldInfoMap == null || fieldInfoMap.isEmpty()) {
				// Skip when the table doesn't have supported fields
			} else {
				List<String[]> exportedKeys = new LinkedList<>();
				List<String[]> importedKeys = new LinkedList<>();

				// First go over this table's EXPORTED KEYS, i.e. referred to by foreign tables
				// e.g. EXPORTED_PARENT table has id type integer, Exported Child table have columnname_id type integer
				try (ResultSet rs1 = dmd.getExportedKeys((String) null, schema, table)) {
					while (rs1.next()) {
						// Exported-key columns: 4 is the primary key column here, 6 to 8 are the
						// referencing schema, table and column, and 12 is the foreign key name.
						String pkCol = rs1.getString(4);
						String fkSchema = rs1.getString(6);
						String fkTable = rs1.getString(7);
						String fkCol = rs1.getString(8).trim();
						// The group name is built from the schema and table names and the foreign
						// key name, so all columns of one key, including composite keys, become one
						// relationship.
						String fkName = new StringBuffer()
								// constraint name is built from the PK prefix, the schema and table names
								// on both sides and the foreign key name
								.append("PK").append("_").append(schema).append("_").append(table).append("_")
								.append(fkSchema).append("_").append(fkTable).append("_")
								.append(rs1.getString(12)).toString();

						// Records are laid out as this table's column, other schema, other table,
						// other column, group name; addJoinsForKeys reads them by these positions.
						String[] item = { pkCol, fkSchema, fkTable, fkCol, fkName, "Exported" };

						// Each key row triggers another field lookup on the same connection, made
						// while rs1 is still open.
						Map<String, Object> fieldInfoMapFK = getSupportedFieldMap(fkSchema, fkTable, connection);

						if (fieldInfoMapFK == null || fieldInfoMapFK.isEmpty()) {
							continue;
						}

						// Both ends of the join must be supported fields; otherwise the row is
						// dropped.
						if (fieldInfoMap.containsKey(pkCol) && fieldInfoMapFK.containsKey(fkCol)) {
							exportedKeys.add(item);
						} else {
							continue;
						}

					}
				}

				// Now go over this table's IMPORTED KEYS, i.e. referred to IN foreign tables
				// EXPORTED_PARENT table has id type integer, Exported Child table have columnname_id type integer
				try (ResultSet rs1 = dmd.getImportedKeys((String) null, schema, table)) {
					while (rs1.next()) {
						// Imported-key columns: 2 to 4 are the referenced schema, table and
						// column, 8 is the local foreign key column and 12 the foreign key name.
						String fkCol = rs1.getString(8).trim();
						String pkSchema = rs1.getString(2);
						String pkTable = rs1.getString(3);
						String pkCol = rs1.getString(4);
						String fkName = new StringBuffer()
								// constraint name is built from the FK prefix, the schema and table names
								// on both sides and the foreign key name
								.append("FK").append("_").append(schema).append("_").append(table).append("_")
								.append(pkSchema).append("_").append(pkTable).append("_")
								.append(rs1.getString(12)).toString();

						// Same layout as the exported records, with this table's foreign key
						// column first so addJoinsForKeys treats it as the parent side.
						String[] item = { fkCol, pkSchema, pkTable, pkCol, fkName, "Imported" };

						Map<String, Object> fieldInfoMapPK = getSupportedFieldMap(pkSchema, pkTable, connection);

						if (fieldInfoMapPK == null || fieldInfoMapPK.isEmpty()) {
							continue;
						}
						// Keys used for the join must be present in the supported fields of both tables
						if (fieldInfoMap.containsKey(fkCol) && fieldInfoMapPK.containsKey(pkCol)) {
							importedKeys.add(item);
						} else {
							continue;
						}
					}
				}
				// Get the Joins for the exported and
				// imported keys
				if (!exportedKeys.isEmpty() || !importedKeys.isEmpty()) {
					// Get the list of joins for the exported keys
					addJoinsForKeys(schema, table, list, exportedKeys, dialect.getIgnoredSchemas());
					// Get the list of joins for the imported keys
					addJoinsForKeys(schema, table, list, importedKeys, dialect.getIgnoredSchemas());
				}
			}

			return list.iterator();

		} catch (SQLException e) {
			throw dialect.convertSQLExceptionToADS(e);

		}
	}

	/**
	 * Adds joins in 'list' based on foreign/primary key relationship in `keys`.
	 */
	private void addJoinsForKeys(String parentSchema, String parentTable, List<IEntityRelationshipInfo> list,
			List<String[]> keys, Set<String> ignoredSchemas) throws SQLException {
		// Groups records by constraint name, so a composite key becomes one relationship. For a
		// key child(a, b) referencing parent(x, y) the result holds [s.child.a, s.child.b] and
		// [s.parent.x, s.parent.y]; both lists are appended in record order, so their entries pair
		// up by position.
		Set<String> constraints = new HashSet<>();
		Iterator<?> it = keys.iterator();
		String[] record;
		Map<String, String> constaintEntityIds = new HashMap<>();
		Map<String, List<String>> constraintKeyFields = new HashMap<>();
		Map<String, List<String>> constraintParentKeyFields = new HashMap<>();
		while (it.hasNext()) {
			record = (String[]) it.next();
			String parentKeyFieldName = record[0];
			String schemaName = record[1];
			String tableName = record[2];
			String keyFieldName = record[3];
			String constraintName = record[4];

			// Verify if this schema should be ignored
			if (ignoredSchemas.contains(schemaName)) {
				// Records whose other table lies in an ignored schema are dropped before any group
				// is created for them.
				continue;
			}

			if (!constraints.contains(constraintName)) {
				constraints.add(constraintName);
				constaintEntityIds.put(constraintName, new StringBuffer()
						.append(createCatalogId(schemaName, tableName)).toString());
				constraintKeyFields.put(constraintName, new ArrayList<>());
				constraintParentKeyFields.put(constraintName, new ArrayList<>());
			}

			constraintKeyFields.get(constraintName).add(new StringBuffer()
					.append(createCatalogId(schemaName, tableName, keyFieldName)).toString());
			constraintParentKeyFields.get(constraintName).add(new StringBuffer()
					.append(createCatalogId(parentSchema, parentTable, parentKeyFieldName)).toString());
		}

		// HashSet iteration order is unspecified, so the order of relationships added to list is
		// too.
		for (String constraint : constraints) {
			list.add(new EntityRelationshipInfo(constaintEntityIds.get(constraint), constraintKeyFields.get(constraint),
					constraintParentKeyFields.get(constraint)));
		}
	}

	public IEntityDetailedInfo entityDetailedInfo(String entityCatalogId) {
		EntityDetails entityDetails = new EntityDetails();

		try (Connection connection = dialect.getConnection()) {
			// The alias is the table part of the catalog ID.
			entityDetails.setAlias(unescapeEntity(entityCatalogId)[1]);
			entityDetails.setPrimaryKeys(dialect.getEntityPrimaryKeys(connection, entityCatalogId));
			entityDetails.setIndexInfos(dialect.getEntityIndexInfos(connection, entityCatalogId));
			entityDetails.supportsSpatial(dialect.isEntitySpatial(connection, entityCatalogId));
		} catch (SQLException e) {
			throw dialect.convertSQLExceptionToADS(e);

		} catch (Exception e1) {
			// Any other exception from the dialect calls is wrapped as GENERAL_ERROR; ADS
			// exceptions from the SQLException branch are thrown from a catch clause and are not
			// wrapped again.
			throw new ADSInternalException(MessageCodes.GENERAL_ERROR, e1);
		}
		return entityDetails;
	}

	public Iterator<ICatalogFieldInfo> fieldInfos(Connection connection, String entityCatalogId)
			throws ADSInternalException {

		String[] parts = unescapeEntity(entityCatalogId);
		String schema = parts[0];
		String table = parts[1];
		// Schema and table are search patterns here, so they are escaped with the driver's escape
		// string to avoid matching other tables.
		try (ResultSet rs = connection.getMetaData().getColumns(null,
				escapePattern(schema, connection.getMetaData().getSearchStringEscape()),
				escapePattern(table, connection.getMetaData().getSearchStringEscape()), null)) {

			List<ICatalogFieldInfo> fieldInfos = new ArrayList<>();
			while (rs.next()) {
				// Schema and table are taken from each row, so the catalog ID uses the names as
				// the driver reports them.
				schema = rs.getString(2);
				String colname = rs.getString(4);
				String tableName = rs.getString(3);
				// Column 18 is IS_NULLABLE; only YES (any case) counts as nullable, so NO and an
				// empty unknown value both give false.
				boolean is_nullable = "YES".equalsIgnoreCase(rs.getString(18));

				String catalogId = createCatalogId(schema, tableName, colname);

				int sqlType = rs.getInt(5);
				String sqlTypeName = rs.getString(6);

				esriFieldType esriType = dialect.getEsriFieldType(sqlType, sqlTypeName);

				CatalogFieldInfo catalogFieldInfo = new CatalogFieldInfo(catalogId, esriType, colname, is_nullable);

				catalogFieldInfo.set("sqlType", String.valueOf(sqlType));
				catalogFieldInfo.set("sqlTable", tableName);
				catalogFieldInfo.set("sqlSchema", schema);
				catalogFieldInfo.set("dataType", sqlTypeName);
				catalogFieldInfo.set("sqlColumn", colname);

				boolean validField = true;

				// Columns the dialect cannot map to an Esri field type are left out of the result.
				if (esriType == null) {
					validField = false;
				}

				if (esriType == esriFieldType.esriFieldTypeGeometry)
					try {

						try (ResultSet rs2 = dialect.geometryType(connection, catalogFieldInfo)) {

							// A geometry column with no row from the dialect's geometry query, or
							// with an unknown WKB type name, is dropped through the
							// IllegalArgumentException handler below.
							if (rs2.next() == false)
								throw new IllegalArgumentException();

							String wkType = rs2.getString("type");
							int srid = rs2.getInt("srid");
							String auth_name = rs2.getString("auth_name");
							int auth_srid = rs2.getInt("auth_srid");
							String srtext = rs2.getString("srtext");
							WKBType wkbType = WKBType.get(wkType);
							if (wkbType == null)
								throw new IllegalArgumentException();

							String geometryType = wkbType.getEsriGeometryType();

							catalogFieldInfo.set("geometryType", geometryType);
							catalogFieldInfo.set("srid", String.valueOf(srid));

							// Spatial reference is resolved in order: EPSG authority code first,
							// then the WKT text when present, then the raw srid.
							SpatialReference spatialReference = null;
							if ("EPSG".equalsIgnoreCase(auth_name)) {

								spatialReference = SpatialReference.create(auth_srid);
							}

							if (spatialReference == null && srtext != null) {

								spatialReference = SpatialReference.create(srtext);

							}

							if (spatialReference == null) {

								spatialReference = SpatialReference.create(srid);
							}

							catalogFieldInfo.set("spatialReference", spatialReference);
							rs2.close();

						}

					} catch (IllegalArgumentException e) {
						validField = false;
					}

				if (validField) {
					fieldInfos.add(catalogFieldInfo);
				}
			}

			return fieldInfos.iterator();

		} catch (SQLException e) {
			throw dialect.convertSQLExceptionToADS(e);

		}
	}

	public Iterator<ICatalogFieldInfo> fieldInfos(String entityCatalogId) throws ADSInternalException {
		// The list is fully built before the connection closes, so the returned iterator stays
		// usable afterwards.
		try (Connection connection = dialect.getConnection()) {
			return fieldInfos(connection, entityCatalogId);
		} catch (SQLException e) {
			throw dialect.convertSQLExceptionToADS(e);

		}
	}

	public Map<String, Object> getSupportedFieldMap(String schema, String table, Connection connection) {
		final String catalogId = createCatalogId(schema, table);
		// The dialect's field infos must be CatalogFieldInfo instances, since the stream below
		// casts them to that class.
		final List<ICatalogFieldInfo> fieldInfos = Lists
				.newArrayList(dialect.fieldInfos(catalogId, connection));
		if (!fieldInfos.isEmpty()) {
			return fieldInfos.stream().map(CatalogFieldInfo.class::cast)
					.collect(Collectors.toMap(e -> (String) e.get("sqlColumn"), Function.identity()));
		}
		// Returns null rather than an empty map when no supported fields exist; relatedEntities
		// checks for both.
		return null;
	}

	public boolean verifyIsOIDField(IField field) throws ADSInternalException {
		// A null nullable flag counts as not an OID field; only an integer field explicitly marked
		// non-nullable qualifies.
		return field.getType() == esriFieldType.esriFieldTypeInteger && field.getNullable() != null
				&& !field.getNullable();
	}

	public Iterator<IEntityInfo> entityInfos() {
		List<IEntityInfo> entities = new ArrayList<>();
		String[] tableTypes = { "TABLE", "VIEW" };
		Set<String> ignoredSchemas = dialect.getIgnoredSchemas();
		try (Connection connection = dialect.getConnection()) {
			// Null catalog, schema and table patterns list tables and views from every schema,
			// filtered only by the ignored-schema set below.
			try (ResultSet rs = connection.getMetaData().getTables(null, null, null, tableTypes)) {
				while (rs.next()) {
					String schema = rs.getString(2);
					String alias = rs.getString(3);

					// Verify if this schema should be ignored
					if (ignoredSchemas.contains(schema)) {
						continue;
					}
					EntityInfo entity = createEntityInfo(schema, alias);
					entities.add(entity);
				}
			}
			return entities.iterator();
		} catch (SQLException e) {
			throw dialect.convertSQLExceptionToADS(e);
		}
	}

	public IEntityInfo entityInfo(String entityCatalogId) {
		String[] parts = unescapeEntity(entityCatalogId);
		String schemaName = parts[0];
		String tableName = parts[1];
		String[] tableTypes = { "TABLE", "VIEW" };
		try (Connection connection = dialect.getConnection()) {
			// JDBC treats the schema and table as search patterns, so their wildcards are escaped.
			// Returns null when none match.
			String escape = connection.getMetaData().getSearchStringEscape();
			try (ResultSet rs = connection.getMetaData().getTables(null, escapePattern(schemaName, escape),
					escapePattern(tableName, escape), tableTypes)) {
				// Only the first matching row is used.
				if (rs.next()) {
					String schema = rs.getString(2);
					String alias = rs.getString(3);
					EntityInfo entity = createEntityInfo(schema, alias);
					return entity;
				} else
					return null;
			}
		} catch (SQLException e) {
			throw dialect.convertSQLExceptionToADS(e);
		}
	}
}
