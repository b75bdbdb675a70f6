/*
 * An expression that can stand as a term in both calculations and conditions.
 */
package com.esri.ads.dialect.featurelayer.calculation;

public interface ICalculation extends IExpression, ICalculationTerm, IConditionTerm {
}
