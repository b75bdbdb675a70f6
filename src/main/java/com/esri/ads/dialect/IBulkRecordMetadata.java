/*
 * Describes the columns of a bulk-load target. The example host adds one column per layer field,
 * with the object id field marked as OID, then adds the geometry column with its SRID before
 * calling loadData.
 */
package com.esri.ads.dialect;

import java.util.List;
import java.util.Optional;

/**
 * The columns of a table to bulk load.
 */
public interface IBulkRecordMetadata
{
	List<IColumnMetadata> getColumns();

	IBulkRecordMetadata addColumn(String name, esriFieldType esriType);

	IBulkRecordMetadata addColumn(String name, esriFieldType esriType, int precision, int scale, int srid);

	IBulkRecordMetadata addGeographyColumn(String name, int srid);

	String getGeoFieldName();

	Optional<String> getOIDFieldName();

	String toDDL();
}
