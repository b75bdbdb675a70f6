/*
 * A field that carries an expression term, returned by getExpression.
 */
package com.esri.ads.dialect.featurelayer;

import com.esri.ads.dialect.featurelayer.calculation.ITerm;

public interface ICalculatedField extends IField {
    ITerm getExpression();
}
