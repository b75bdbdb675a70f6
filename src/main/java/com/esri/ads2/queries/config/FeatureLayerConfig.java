package com.esri.ads2.queries.config;

import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.functions.FunctionDialect;

/**
 * The view passed to the base class is always the feature layer's own view.
 */
public abstract class FeatureLayerConfig extends ViewQueryConfig {
    public final IFeatureLayer featureLayer;

    /**
     * Will initialize an instance of FeatureLayerConfig based upon the specified parameters.
     *
     * @param dialect the dialect
     * @param featureLayer the feature layer
     * @param flparam the feature layer parameters
     */
    public FeatureLayerConfig(
            FunctionDialect dialect, IFeatureLayer featureLayer, IFeatureLayerParameters flparam) {
        // featureLayer must not be null, since getView is called on it before anything else.
        super(dialect, featureLayer.getView(), flparam);
        this.featureLayer = featureLayer;
    }
}
