/*
 * Classification methods, with a lookup by name that ignores case and gives null for names it does
 * not know.
 */
package com.esri.ads.dialect.featurelayer;

public enum esriClassificationMethod {
    esriClassifyNaturalBreaks, esriClassifyEqualInterval, esriClassifyQuantile, esriClassifyStandardDeviation,
    esriClassifyGeometricalInterval, esriClassifyManual;

    /** Case-insensitive match on the name; null when unknown. */
    public static esriClassificationMethod fromString(String s) {
        for (esriClassificationMethod v : values()) {
            if (v.name().equalsIgnoreCase(s)) {
                return v;
            }
        }
        // Null input also ends here, since equalsIgnoreCase(null) is false for every constant.
        return null;
    }
}
