/*
 * Marker for operators of calculations; CalculationOperators implements it.
 */
package com.esri.ads.dialect.featurelayer.calculation;

public interface ICalculationOperator extends IOperator {
}
