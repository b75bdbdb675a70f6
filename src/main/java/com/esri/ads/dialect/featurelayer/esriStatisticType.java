package com.esri.ads.dialect.featurelayer;

/**
 * Lower-case names: they are also SQL function names.
 */
public enum esriStatisticType {
    count, count_distinct, sum, min, max, avg, stddev, var;

    /** Case-insensitive match on the name; null when unknown. */
    public static esriStatisticType fromString(String s) {
        for (esriStatisticType v : values()) {
            if (v.name().equalsIgnoreCase(s)) {
                return v;
            }
        }
        return null;
    }
}
