/*
 * Marker for operators of conditions; ConditionOperators implements it.
 */
package com.esri.ads.dialect.featurelayer.calculation;

public interface IConditionOperator extends IOperator {
}
