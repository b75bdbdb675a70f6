/*
 * Holds an operator and its operand terms, the base that Calculation and Condition build on.
 */
package com.esri.ads2.calculation;

import com.esri.ads.dialect.featurelayer.calculation.IExpression;
import com.esri.ads.dialect.featurelayer.calculation.IOperator;
import com.esri.ads.dialect.featurelayer.calculation.ITerm;

public class Expression implements IExpression {

    protected final IOperator operator;
    protected final ITerm[] terms;

    public Expression(IOperator operator, ITerm ... terms) {
        this.operator = operator;
        // The varargs array is stored as given, so getTerms returns that same array and any change
        // to it is visible through this expression.
        this.terms = terms;
    }

    @Override
    public IOperator getOperator() {
        return this.operator;
    }

    @Override
    public ITerm[] getTerms() {
        return this.terms;
    }

}
