/*
 * Root marker shared by fields, literals, keywords and expressions.
 */
package com.esri.ads.dialect.featurelayer.calculation;

public interface ITerm {
}
