package com.esri.ads.dialect;

/**
 * One column of an {@link IBulkRecordMetadata}; the column type is a java.sql.Types value.
 */
public interface IColumnMetadata
{
	String getName();

	boolean isNullable();

	int getColumnType();

	int getPrecision();

	int getScale();

	String getDBTypeName();

	boolean isAutoIncrement();

	int getSrid();

	esriFieldType getEsriType();
}
