/*
 * Normalization types, with a case-insensitive lookup that returns null for names it does not
 * know.
 */
package com.esri.ads.dialect.featurelayer;

public enum esriNormalizationType {
    esriNormalizeByNothing, esriNormalizeByField, esriNormalizeByLog, esriNormalizeByPercentOfTotal;

    /** Case-insensitive match on the name; null when unknown. */
    public static esriNormalizationType fromString(String s) {
        for (esriNormalizationType v : values()) {
            if (v.name().equalsIgnoreCase(s)) {
                return v;
            }
        }
        // A null s reaches this too, because no constant's name equals null.
        return null;
    }
}
