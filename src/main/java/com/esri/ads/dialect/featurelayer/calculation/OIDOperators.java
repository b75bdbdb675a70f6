/*
 * Calculation operator with a single constant, GENERATE_OID, whose name is the constant's name.
 */
package com.esri.ads.dialect.featurelayer.calculation;

public enum OIDOperators implements ICalculationOperator {
    GENERATE_OID;

    @Override
    public String getName() {
        return name();
    }
}
