/*
 * Wraps an operator and its terms as a calculation, reusing the storage of Expression and
 * returning the operator as an ICalculationOperator.
 */
package com.esri.ads2.calculation;

import com.esri.ads.dialect.featurelayer.calculation.ICalculation;
import com.esri.ads.dialect.featurelayer.calculation.ICalculationOperator;
import com.esri.ads.dialect.featurelayer.calculation.ITerm;

public class Calculation extends Expression implements ICalculation {

    public Calculation(ICalculationOperator operator, ITerm ... terms) {
        super(operator, terms);
    }

    @Override
    public ICalculationOperator getOperator() {
        // The cast holds because the only constructor accepts an ICalculationOperator.
        return (ICalculationOperator)operator;
    }

    @Override
    public ITerm[] getTerms() {
        return (ITerm[])terms;
    }



}
