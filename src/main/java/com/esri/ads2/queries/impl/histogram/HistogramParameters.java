/*
 * Holds a fixed copy of a Histogram view type's field, bin count and bounds for the query builders
 * that read IHistogramParameters.
 */
package com.esri.ads2.queries.impl.histogram;

import com.esri.ads.dialect.advancedCapabilities.IHistogramParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads2.view.viewtypes.impl.Histogram;

public class HistogramParameters implements IHistogramParameters {

    private final IField field;
    private final int bins;
    private final double min;
    private final double max;

    /**
     * bins, min and max are primitives read once here, so they keep these values for the life of
     * the object.
     */
    public HistogramParameters(Histogram type){
        field = type.getField();
        bins = type.getBins();
        min = type.getMin();
        max = type.getMax();
    }

    @Override
    public IField getField() {
        return field;
    }

    @Override
    public int getBins() {
        return bins;
    }

    @Override
    public double getMin() {
        return min;
    }

    @Override
    public double getMax() {
        return max;
    }

}
