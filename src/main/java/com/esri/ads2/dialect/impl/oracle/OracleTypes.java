/*
 * Holds Oracle names and codes shared by the dialect: spatial schema and type names, spatial index
 * type names, groups of numeric codes in nested interfaces, and a lookup from geometry type code
 * to name. A static spatialType field, read by isSDO_Geometry and isST_Geometry, records one
 * spatial type for every caller of the class.
 */
package com.esri.ads2.dialect.impl.oracle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class OracleTypes {

    public static String SDO_ADMIN_SCHEMA = "MDSYS";
    public static String ST_ADMIN_SCHEMA = "SDE";

    public static String MDSYS_SDO_GEOMETRY_TYPE = "MDSYS.SDO_GEOMETRY";
    public static String PUBLIC_SDO_GEOMETRY_TYPE = "PUBLIC.SDO_GEOMETRY";

    /**
     * Built once at class initialization from the schema fields; later assignments to
     * SDO_ADMIN_SCHEMA or ST_ADMIN_SCHEMA do not change this or the other derived names.
     */
    public static String SDO_INDEX = SDO_ADMIN_SCHEMA + ".SPATIAL_INDEX";
    public static String ST_INDEX = ST_ADMIN_SCHEMA + ".ST_SPATIAL_INDEX";

    public static String ST_GEOMETRY_TYPE = ST_ADMIN_SCHEMA + ".ST_GEOMETRY";

    interface OracleErrorCodes {
        int InvalidCredentials = 1017;
        int InvalidDatabase = 12514;
        int InvalidHost = 17002;
        int InvalidEntityName = 942;
    }

    /**
     * The codes listed here, 4, 8 and 9, have no entry in geomLookup.
     */
    interface UnsupportedGeomTypes {
        int 
            Collection = 4,
            Solid = 8,
            Multisolid = 9;
    }

    interface DataTypes {
        int ORAINT_VARCHAR2 = 1, // 0x 01
                ORAINT_NUMBER = 2, // 0x 02
                ORAINT_LONG = 8, // 0x 08
                ORAINT_ROWID = 11, // 0x 0B
                ORAINT_DATE = 12, // 0x 0C
                ORAINT_RAW = 23, // 0x 17
                ORAINT_LONGRAW = 24, // 0x 18
                ORAINT_CHAR = 96, // 0x 60
                ORAINT_IBFLOAT = 100, // 0x 64
                ORAINT_IBDOUBLE = 101, // 0x 65
                ORAINT_ROWID_DESC = 104, // 0x 68
                ORAINT_MLSLABEL = 105, // 0x 69
                ORAINT_RAWMLSLABEL = 106, // 0x 6A
                ORAINT_SQLT_NTY = 108, // 0x 6C
                ORAINT_REF = 111, // 0x 6F
                ORAINT_CLOB = 112, // 0x 70
                ORAINT_BLOB = 113, // 0x 71
                ORAINT_TIMESTAMP = 180, // 0x B4
                ORAINT_TIMESTAMP_TZ = 181, // 0x B5
                ORAEXT_TIMESTAMP = 187, // 0x BB
                ORAEXT_TIMESTAMP_TZ = 188, // 0x BC
                ORAEXT_SQLT_NTY = 2002; // 0x 07D2
    }

    public enum SpatialType {
        Sdo_Geometry(1), ST_Geometry(2);
        private int type;
        SpatialType(int geomType){
            type = geomType;
        }
    }

    /**
     * Null until assigned, and while null both isSDO_Geometry and isST_Geometry return false.
     */
    public static SpatialType spatialType;

    public static boolean isSDO_Geometry(){
        return (spatialType == SpatialType.Sdo_Geometry);
    }

    public static boolean isST_Geometry(){
        return (spatialType == SpatialType.ST_Geometry);
    }

    /**
     * Read-only map; get returns null for any code not listed, such as 4.
     */
    public static final Map<Integer, String> geomLookup =
            Collections.unmodifiableMap(new HashMap<Integer, String>() {
                {
                    put(1, "POINT");
                    put(2, "LINESTRING");
                    put(3, "POLYGON");
                    put(5, "MULTIPOINT");
                    put(6, "MULTILINESTRING");
                    put(7, "MULTIPOLYGON");
                }
            });

}
