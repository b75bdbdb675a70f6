/*
 * Wraps one value, possibly null, as a literal term; its reference is fixed at construction.
 */
package com.esri.ads2.calculation;

import com.esri.ads.dialect.featurelayer.calculation.ILiteral;

public class Literal implements ILiteral {

    private final Object object;

    public Literal(Object value) {
        this.object = value;
    }

    @Override
    public Object getValue() {
        return object;
    }
}
