package com.esri.ads.dialect.featurelayer;

public enum esriClassificationType {
    classBreaksDef, uniqueValueDef;

    /** Case-insensitive match on the name; null when unknown. */
    public static esriClassificationType fromString(String s) {
        for (esriClassificationType v : values()) {
            if (v.name().equalsIgnoreCase(s)) {
                return v;
            }
        }
        return null;
    }
}
