package com.esri.ads.dialect.featurelayer;

public enum esriEntityRelationshipType {
    INNER, LEFT, RIGHT, FULL;

    /** Case-insensitive match on the name; null when unknown. */
    public static esriEntityRelationshipType fromString(String s) {
        for (esriEntityRelationshipType v : values()) {
            if (v.name().equalsIgnoreCase(s)) {
                return v;
            }
        }
        return null;
    }
}
