/*
 * A constant value, usable in both calculations and conditions.
 */
package com.esri.ads.dialect.featurelayer.calculation;

public interface ILiteral extends ICalculationTerm, IConditionTerm {
    Object getValue();
}
