/*
 * Marker for terms allowed in calculations, such as fields, literals and keywords.
 */
package com.esri.ads.dialect.featurelayer.calculation;

public interface ICalculationTerm extends ITerm {
}
