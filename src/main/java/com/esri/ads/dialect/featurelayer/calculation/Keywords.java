package com.esri.ads.dialect.featurelayer.calculation;

/**
 * Keyword tokens of expressions (CAST types, EXTRACT parts, TRIM specifications, NULL).
 */
public enum Keywords implements IKeyword {
    INT, FLOAT, DATE, TIMESTAMP, YEAR, MONTH, DAY, HOUR, MINUTE, SECOND, BOTH, LEADING, TRAILING, NULL;

    @Override
    public String getName() {
        return name();
    }

    /** Case-insensitive match on the name; null when unknown. */
    public static Keywords fromString(String s) {
        for (Keywords v : values()) {
            if (v.name().equalsIgnoreCase(s)) {
                return v;
            }
        }
        return null;
    }
}
