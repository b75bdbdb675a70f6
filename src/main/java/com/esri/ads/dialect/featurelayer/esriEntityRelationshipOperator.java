package com.esri.ads.dialect.featurelayer;

/**
 * Join operator of a relationship; the spatial names are those of SpatialOperators.
 */
public enum esriEntityRelationshipOperator implements IEntityRelationshipOperator {
    EQUALS, esriSpatialRelIntersects, esriSpatialRelContains, esriSpatialRelWithin;

    /** Case-insensitive match on the name; null when unknown. */
    public static esriEntityRelationshipOperator fromString(String s) {
        for (esriEntityRelationshipOperator v : values()) {
            if (v.name().equalsIgnoreCase(s)) {
                return v;
            }
        }
        return null;
    }
}
