/*
 * Describes SQL Server column layouts for bulk loading. It renders the column list as DDL and
 * registers geography columns with the SQL Server type name and a binary JDBC type. The qualifier
 * is built over the same SQL Server functions that the bulk copy uses.
 */
package com.esri.ads2.dialect.impl.sqlserver.copy;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads2.dialect.copy.BulkRecordMetadata;
import com.esri.ads2.dialect.impl.sqlserver.SQLServerFunctions;
import com.esri.ads2.queries.util.QualifyUtil;

import java.sql.Types;

public class BulkRecordMetadataSQLServer extends BulkRecordMetadata {

	public BulkRecordMetadataSQLServer() {
		super(new QualifyUtil(new SQLServerFunctions()));
	}

	@Override
	public String toDDL() {
		// Each column becomes "<qualified name> <type> [NOT ]NULL [IDENTITY (1,1) PRIMARY
		// KEY],\n".
		StringBuilder buff = new StringBuilder();
		columns.forEach(col -> {
			buff.append(qualifyUtil.qualify(col.getName())).append(" ").append(col.getDBTypeName()).append(" ");
			if (!col.isNullable()) {
				buff.append("NOT ");
			}
			buff.append("NULL ");
			if (col.isAutoIncrement()) {
				buff.append("IDENTITY (1,1) PRIMARY KEY");
			}
			buff.append(",\n");
		});
		// Removes the comma before the final newline. At least one column is required, because an
		// empty buffer gives an index of -2.
		buff.deleteCharAt(buff.length() - 2);
		return buff.toString();
	}

	@Override
	public BulkRecordMetadata addGeographyColumn(String name, int srid) {
		addEsriFieldTypeGeometryGeography(name, true, srid);
		return this;
	}

	@Override
	protected BulkRecordMetadata addEsriFieldTypeGeometryGeography(String name, boolean isNullable, int srid) {
		// Records the geography column name, and adds the column with JDBC type VARBINARY, DB type
		// GEOGRAPHY, zero precision and scale, and the given SRID.
		geoFieldName = name;
		columns.add(
				new ColumnMetadata(name, isNullable, Types.VARBINARY, 0, 0, "GEOGRAPHY", srid, esriFieldType.esriFieldTypeGeometry));
		return this;
	}

}
