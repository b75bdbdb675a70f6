/*
 * A named keyword token usable as a calculation term; Keywords implements it.
 */
package com.esri.ads.dialect.featurelayer.calculation;

public interface IKeyword extends ICalculationTerm {
    String getName();
}
