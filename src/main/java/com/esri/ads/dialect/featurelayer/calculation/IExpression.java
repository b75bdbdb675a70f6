/*
 * An operator applied to an array of terms, which may themselves be expressions.
 */
package com.esri.ads.dialect.featurelayer.calculation;

public interface IExpression extends ITerm {
    IOperator getOperator();
    ITerm[] getTerms();
}
