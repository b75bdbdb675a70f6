/*
 * Adapts a RegressionStats view type to IRegressionStatsParameters: the y field, x fields and
 * coefficients are read from the wrapped view on each call, while the statistic type is read once
 * at construction.
 */
package com.esri.ads2.queries.impl.regressionstats;

import com.esri.ads.dialect.advancedCapabilities.IRegressionStatsParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads2.utils.ViewUtil;
import com.esri.ads2.view.viewtypes.impl.RegressionStats;

import java.util.List;

public class RegressionStatsParameters implements IRegressionStatsParameters {

    private final String type;

    private final RegressionStats viewtype;

    public RegressionStatsParameters(RegressionStats viewtype) {
        // When the view has no type property, the statistic defaults to r2.
        type = ViewUtil.getOptionalViewProperty(viewtype, "type", String.class).orElse("r2");

        this.viewtype = viewtype;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public IField getYField() {
        return viewtype.getYField();
    }

    @Override
    public List<IField> getXFields() {
        return viewtype.getXFields();
    }

    @Override
    public List<Double> getCoefficients() {
        return viewtype.getCoefficients();
    }
}
