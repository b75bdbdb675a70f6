package com.esri.ads.dialect.featurelayer;

public enum esriOrderByDirection {
    ASC, DESC;

    /** Case-insensitive match on the name; null when unknown. */
    public static esriOrderByDirection fromString(String s) {
        for (esriOrderByDirection v : values()) {
            if (v.name().equalsIgnoreCase(s)) {
                return v;
            }
        }
        return null;
    }
}
