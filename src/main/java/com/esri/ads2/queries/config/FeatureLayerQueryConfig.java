package com.esri.ads2.queries.config;

import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads2.generators.query.QueryOrderBy;

public class FeatureLayerQueryConfig extends FeatureLayerConfig {

    /**
     * Will initialize an instance of FeatureLayerQueryConfig based upon the specified parameters.
     *
     * @param dialect the dialect for this context
     * @param featureLayer the IFeatureLayer
     * @param flparam the IFeatureLayerParameters
     */
    public FeatureLayerQueryConfig(
        FunctionDialect dialect, IFeatureLayer featureLayer, IFeatureLayerParameters flparam) {
        super(dialect, featureLayer, flparam);
        // A new QueryOrderBy replaces the default so that the feature-layer flag is set on this
        // config's own instance. The cast below holds because of this assignment.
        orderByGenerator = new QueryOrderBy();
        ((QueryOrderBy) orderByGenerator).setFeatureLayer(true);
    }
}
