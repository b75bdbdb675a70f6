/*
 * An expression usable as a condition term, so conditions can nest inside conditions.
 */
package com.esri.ads.dialect.featurelayer.calculation;

public interface ICondition extends IExpression, IConditionTerm {
}
