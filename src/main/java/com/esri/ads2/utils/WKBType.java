package com.esri.ads2.utils;

import com.esri.core.geometry.Geometry;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Enum representing geometry types that can be encoded in the WKB format.
 */
public enum WKBType {

    /**
     * Each code equals the constant's name; get relies on this when it looks codes up in the map.
     */
    POINT("POINT"),
    MULTIPOINT("MULTIPOINT"),
    LINESTRING("LINESTRING"),
    MULTILINESTRING("MULTILINESTRING"),
    POLYGON("POLYGON"),
    MULTIPOLYGON("MULTIPOLYGON");

    private static final Map<String, WKBType> lookup = new HashMap<>();

    static {
        for (WKBType type : EnumSet.allOf(WKBType.class))
            lookup.put(type.getCode(), type);
    }

    private String code = "";

    private WKBType(String code) {
        this.code = code;
    }

    public String getCode() { return this.code; }

    /**
     * Converts to a geometry type supported by borg.
     * @return geometry Borg geometry type equivalent
     */
    public Geometry.Type getBorgGeometryType() {
        // Both line types map to Polyline and both polygon types map to
        // Polygon, so this mapping cannot be reversed.
        switch (this) {
            case POINT:
                return Geometry.Type.Point;
            case MULTIPOINT:
                return Geometry.Type.MultiPoint;
            case LINESTRING:
                return Geometry.Type.Polyline;
            case MULTILINESTRING:
                return Geometry.Type.Polyline;
            case POLYGON:
                return Geometry.Type.Polygon;
            case MULTIPOLYGON:
                return Geometry.Type.Polygon;
            default: throw new IllegalArgumentException("Unsupported geometry type");
        }
    }

    /**
     * Converts to an Esri geometry type string.
     * @return Esri geometry type equivalent
     */
    public String getEsriGeometryType() {
        // Several types share one Esri string. fromEsriGeometryTypeString maps it back to the
        // multi form, so POLYGON round-trips to MULTIPOLYGON.
        switch (this) {
            case POINT:
                return "esriGeometryPoint";
            case MULTIPOINT:
                return "esriGeometryMultipoint";
            case LINESTRING:
            case MULTILINESTRING:
                return "esriGeometryPolyline";
            case POLYGON:
            case MULTIPOLYGON:
                return "esriGeometryPolygon";
            default: throw new IllegalArgumentException("Unsupported geometry type");
        }
    }

    /**
     * Gets the corresponding {@code WKBType} given its string equivalent.
     * @param code string equivalent of the {@code WKBType}
     * @return {@code WKBType} instance
     */
    public static WKBType get(String code) {

        // Matching is case-insensitive and accepts an ST_ prefix: "st_polygon" gives POLYGON.
        // Unrecognized codes reach the map unchanged and give null. A null code throws.
        if(code.equalsIgnoreCase("POINT")
                || (code.equalsIgnoreCase("ST_POINT"))) {

            code = "POINT";

        } else if(
                code.equalsIgnoreCase("MULTIPOINT")
                        || (code.equalsIgnoreCase("ST_MULTIPOINT")))
        {

            code = "MULTIPOINT";

        } else if(
                code.equalsIgnoreCase("LINESTRING")
                        || (code.equalsIgnoreCase("ST_LINESTRING")))
        {

            code = "LINESTRING";

        } else if(
                code.equalsIgnoreCase("MULTILINESTRING")
                        || (code.equalsIgnoreCase("ST_MULTILINESTRING")))
        {

            code = "MULTILINESTRING";

        } else if(
                code.equalsIgnoreCase("POLYGON")
                        || (code.equalsIgnoreCase("ST_POLYGON")))
        {

            code = "POLYGON";

        } else if(
                code.equalsIgnoreCase("MULTIPOLYGON")
                        || (code.equalsIgnoreCase("ST_MULTIPOLYGON")))
        {

            code = "MULTIPOLYGON";

        }

        return WKBType.lookup.get(code);
    }


    /**
     * Matches the string equivalent to a {@code WKBType}.
     * @param geometryType string equivalent of the type
     * @return {@code WKBType} instance
     */
    public static WKBType fromEsriGeometryTypeString(String geometryType) {

        // An envelope maps to POLYGON, but a polygon maps to MULTIPOLYGON. Unlike get, an unknown
        // string throws here instead of returning null.
        if (geometryType.equalsIgnoreCase("esriGeometryEnvelope")) {
            return POLYGON;
        }
        else if (geometryType.equalsIgnoreCase("esriGeometryPoint")) {
            return POINT;
        }
        else if (geometryType.equalsIgnoreCase("esriGeometryPolyline")) {
            return MULTILINESTRING;
        }
        else if (geometryType.equalsIgnoreCase("esriGeometryPolygon")) {
            return MULTIPOLYGON;
        }
        else if (geometryType.equalsIgnoreCase("esriGeometryMultipoint")) {
            return MULTIPOINT;
        } else {
            throw new IllegalArgumentException("Unsupported geometry type");
        }


    }


}
