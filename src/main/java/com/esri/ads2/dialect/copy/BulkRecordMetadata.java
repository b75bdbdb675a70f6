/*
 * Builds the column list that describes a target table, mapping Esri field types to JDBC type
 * codes and database type names such as NVARCHAR, NUMERIC, INT, DATETIME2 and GEOMETRY. Callers
 * chain addColumn calls. Each call appends a ColumnMetadata, in call order, to one shared list,
 * and the OID and geometry adders also record their column names for later lookup. The
 * five-argument addColumn accepts at most one OID column, and geography columns are rejected.
 */
package com.esri.ads2.dialect.copy;

import com.esri.ads.dialect.IBulkRecordMetadata;
import com.esri.ads.dialect.IColumnMetadata;
import com.esri.ads.dialect.esriFieldType;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.queries.util.QualifyUtil;

import java.sql.Types;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

/**
 * Defines the meta data to define a database table and load data.
 *
 */
public abstract class BulkRecordMetadata implements IBulkRecordMetadata {

    /**
     * Set by addEsriFieldTypeOID; it stays null until an OID column is added, which
     * getOIDFieldName turns into an empty Optional.
     */
    protected String oidFieldName;

    /**
     * Set by addEsriFieldTypeGeometry; if more than one geometry column is added, the last name
     * wins.
     */
    protected String geoFieldName;

    protected final QualifyUtil qualifyUtil;

    /**
     * Columns in the order they were added; getColumns hands out this list itself, so changes made
     * through it show up here.
     */
    protected List<IColumnMetadata> columns;
    /**
     * Checked and set only in the five-argument addColumn; calling addEsriFieldTypeOID directly
     * neither reads nor sets it.
     */
    private boolean hasOID;

    {
        // The instance initializer runs before every constructor body, so each object starts with
        // an empty list and no OID seen.
        columns = new LinkedList<>();
        hasOID = false;
    }

    public BulkRecordMetadata(QualifyUtil qualifyUtil) {
        this.qualifyUtil = qualifyUtil;
    }

    @Override
    public List<IColumnMetadata> getColumns() {
        return this.columns;
    }

    /**
     * Strings get unbounded NVARCHAR(MAX) and the three floating types get NUMERIC(38,15); every
     * other type goes to the five-argument form with precision, scale and srid all zero, so an
     * integer becomes INT there.
     */
    @Override
    public BulkRecordMetadata addColumn(String name, esriFieldType esriType) {
        switch (esriType) {
            case esriFieldTypeString:
                return addEsriFieldTypeString(name, true);
            case esriFieldTypeFloat:
            case esriFieldTypeDouble:
            case esriFieldTypeSingle:
                return addEsriFieldTypeDouble(name, true);
            default:
                return addColumn(name, esriType, 0, 0, 0);
        }
    }

    /**
     * Here precision and scale shape the SQL type name, and the integer, small integer and tiny
     * integer types all become INT.
     */
    @Override
    public BulkRecordMetadata addColumn(String name, esriFieldType esriType, int precision, int scale, int srid) {
        switch (esriType) {
            case esriFieldTypeString:
                return addEsriFieldTypeString(name, true, precision);
            case esriFieldTypeFloat:
            case esriFieldTypeDouble:
            case esriFieldTypeSingle:
                return addEsriFieldTypeDouble(name, precision, scale, true);
            case esriFieldTypeInteger:
            case esriFieldTypeSmallInteger:
            case esriFieldTypeTinyInteger:
                return addEsriFieldTypeInteger(name, true);
            case esriFieldTypeBigInteger:
                // Big integers are added inline as BIGINT and keep the big-integer Esri type
                // instead of being narrowed to INT.
                this.columns.add(new BulkRecordMetadata.ColumnMetadata(name, true, Types.BIGINT, 0, 0, "BIGINT", esriFieldType.esriFieldTypeBigInteger));
                return this;
            case esriFieldTypeOID:
                if (hasOID) {
                    // A second OID column throws before anything is appended, leaving the list
                    // unchanged.
                    throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Only one OID column is allowed.");
                } else {
                    hasOID = true;
                }
                return addEsriFieldTypeOID(name);
            case esriFieldTypeGeometry:
                return addEsriFieldTypeGeometry(name, true, srid);
            case esriFieldTypeDate:
                return addEsriFieldTypeDate(name, true);
            default:
                // Types with no case here, such as blobs or GUIDs, fall through and return this
                // without adding a column.
                break;
        }
        return this;
    }

    @Override
    public BulkRecordMetadata addGeographyColumn(String name, int srid) {
        // Always throws here; a subclass can override it to support geography.
        throw new UnsupportedOperationException("geography data type does not exist in the database");
    }

    @Override
    public String getGeoFieldName() {
        return geoFieldName;
    }

    @Override
    public Optional<String> getOIDFieldName() {
        return Optional.ofNullable(oidFieldName);
    }

    protected BulkRecordMetadata addEsriFieldTypeDouble(String name, boolean isNullable) {
        // Reports Types.DOUBLE with a fixed NUMERIC(38,15) name, while the sized variant below
        // reports Types.NUMERIC.
        this.columns.add(new BulkRecordMetadata.ColumnMetadata(name, isNullable, Types.DOUBLE, 38, 15, "NUMERIC(38,15)", esriFieldType.esriFieldTypeDouble));
        return this;
    }

    protected BulkRecordMetadata addEsriFieldTypeDouble(String name, int precision, int scale, boolean isNullable) {
        // Example: precision 10 and scale 2 give NUMERIC(10,2); the Esri type is recorded as
        // double whichever floating type was requested.
        this.columns.add(new BulkRecordMetadata.ColumnMetadata(name, isNullable, Types.NUMERIC, precision, scale, "NUMERIC(" + precision + "," + scale + ")", esriFieldType.esriFieldTypeDouble));
        return this;
    }

    protected BulkRecordMetadata addEsriFieldTypeString(String name, boolean isNullable) {
        // Without a precision the column is unbounded, NVARCHAR(MAX), and its precision stays 0.
        this.columns.add(new BulkRecordMetadata.ColumnMetadata(name, isNullable, Types.NVARCHAR, 0, 0, "NVARCHAR(MAX)", esriFieldType.esriFieldTypeString));
        return this;
    }

    protected BulkRecordMetadata addEsriFieldTypeString(String name, boolean isNullable, int precision) {
        this.columns.add(new BulkRecordMetadata.ColumnMetadata(name, isNullable, Types.NVARCHAR, precision, 0, "NVARCHAR(" + precision + ")", esriFieldType.esriFieldTypeString));
        return this;
    }

    protected BulkRecordMetadata addEsriFieldTypeDate(String name, boolean isNullable) {
        // Dates map to TIMESTAMP with scale 7, matching the seven fractional-second digits of
        // DATETIME2(7).
        this.columns.add(new BulkRecordMetadata.ColumnMetadata(name, isNullable, Types.TIMESTAMP, 0, 7, "DATETIME2(7)", esriFieldType.esriFieldTypeDate));
        return this;
    }

    protected BulkRecordMetadata addEsriFieldTypeInteger(String name, boolean isNullable) {
        // The integer, small integer and tiny integer cases of addColumn all land here, so each is
        // recorded with the plain integer Esri type.
        this.columns.add(new BulkRecordMetadata.ColumnMetadata(name, isNullable, Types.INTEGER, 0, 0, "INT", esriFieldType.esriFieldTypeInteger));
        return this;
    }

    protected BulkRecordMetadata addEsriFieldTypeSmallInteger(String name, boolean isNullable) {
        this.columns.add(new BulkRecordMetadata.ColumnMetadata(name, isNullable, Types.SMALLINT, 0, 0, "SMALLINT", esriFieldType.esriFieldTypeSmallInteger));
        return this;
    }

    protected BulkRecordMetadata addEsriFieldTypeOID(String name) {
        this.oidFieldName = name;
        // The OID column is never nullable, is typed INT, and is tagged with the OID Esri type so
        // it can be told apart from ordinary integers.
        BulkRecordMetadata.ColumnMetadata cmd = new BulkRecordMetadata.ColumnMetadata(name, false, Types.INTEGER, 0, 0, "INT", esriFieldType.esriFieldTypeOID);
        // isAutoIncrement is assigned nowhere else, so every column, including the OID, reports
        // false.
        cmd.isAutoIncrement = false;
        this.columns.add(cmd);
        return this;
    }

    protected BulkRecordMetadata addEsriFieldTypeGeometry(String name, boolean isNullable, int srid) {
        this.geoFieldName = name;
        // The only adder that passes an srid; every other column gets 0 through the shorter
        // constructor.
        this.columns.add(new BulkRecordMetadata.ColumnMetadata(name, isNullable, Types.VARBINARY, 0, 0, "GEOMETRY", srid, esriFieldType.esriFieldTypeGeometry));
        return this;
    }

    protected BulkRecordMetadata addEsriFieldTypeGeometryGeography(String name, boolean isNullable, int srid){
        // Always throws, like addGeographyColumn.
        throw new UnsupportedOperationException("geography data type does not exist in the database");

    }


    /**
     * An inner, non-static class, so each instance belongs to an enclosing metadata object; its
     * fields are set only by the constructors, except isAutoIncrement, which the outer class
     * assigns directly.
     */
    public class ColumnMetadata implements IColumnMetadata {

        private String name;
        private boolean isNullable;
        private int columnType;
        private int precision;
        private int scale;
        private String dbTypeName;
        private boolean isAutoIncrement;
        private int srid;

        private esriFieldType esriType;

        public ColumnMetadata(String name, boolean isNullable, int columnType, int precision, int scale, String dbTypeName, esriFieldType esriType) {
            // Delegates with srid 0 for columns that carry no spatial reference.
            this(name, isNullable, columnType, precision, scale, dbTypeName, 0, esriType);
        }

        public ColumnMetadata(String name, boolean isNullable, int columnType, int precision, int scale, String dbTypeName, int srid, esriFieldType esriType) {
            this.name = name;
            this.isNullable = isNullable;
            this.columnType = columnType;
            this.precision = precision;
            this.scale = scale;
            this.dbTypeName = dbTypeName;
            this.srid = srid;
            this.esriType = esriType;
        }

        @Override
        public String getName() {
            return this.name;
        }

        @Override
        public boolean isNullable() {
            return this.isNullable;
        }

        @Override
        public int getColumnType() {
            return this.columnType;
        }

        @Override
        public int getPrecision() {
            return this.precision;
        }

        @Override
        public int getScale() {
            return this.scale;
        }

        @Override
        public String getDBTypeName() {
            return this.dbTypeName;
        }

        @Override
        public boolean isAutoIncrement() {
            return this.isAutoIncrement;
        }

        @Override
        public int getSrid() {
            return this.srid;
        }

        @Override
        public esriFieldType getEsriType() {
            return this.esriType;
        }
    }
}
