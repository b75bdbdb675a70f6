package com.esri.ads.dialect.featurelayer;

/**
 * Names other than esriTimeUnitsUnknown match TimeOffsetUnits.
 */
public enum esriTimeUnits {
    esriTimeUnitsUnknown, esriTimeUnitsMilliseconds, esriTimeUnitsSeconds, esriTimeUnitsMinutes, esriTimeUnitsHours,
    esriTimeUnitsDays, esriTimeUnitsWeeks, esriTimeUnitsMonths, esriTimeUnitsYears, esriTimeUnitsDecades,
    esriTimeUnitsCenturies;

    /** Case-insensitive match on the name; esriTimeUnitsUnknown when unknown. */
    public static esriTimeUnits fromString(String s) {
        for (esriTimeUnits v : values()) {
            if (v.name().equalsIgnoreCase(s)) {
                return v;
            }
        }
        return esriTimeUnitsUnknown;
    }
}
