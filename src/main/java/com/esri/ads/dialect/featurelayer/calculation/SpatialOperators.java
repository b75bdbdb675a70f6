/*
 * Condition operators for spatial relations. Each one reports its constant name as its name, and
 * fromString finds one by name, ignoring case.
 */
package com.esri.ads.dialect.featurelayer.calculation;

import java.util.Arrays;
import java.util.Optional;

public enum SpatialOperators implements IConditionOperator {
    esriSpatialRelIntersects, esriSpatialRelEnvelopeIntersects, esriSpatialRelIndexIntersects, esriSpatialRelContains,
    esriSpatialRelCrosses, esriSpatialRelOverlaps, esriSpatialRelTouches, esriSpatialRelWithin;

    @Override
    public String getName() {
        return name();
    }

    /** Case-insensitive match on the name; empty when unknown. */
    public static Optional<SpatialOperators> fromString(String s) {
        // A null s matches nothing because equalsIgnoreCase(null) is false, so the result is
        // Optional.empty() and no exception is thrown.
        return Arrays.stream(values()).filter(v -> v.name().equalsIgnoreCase(s)).findFirst();
    }
}
