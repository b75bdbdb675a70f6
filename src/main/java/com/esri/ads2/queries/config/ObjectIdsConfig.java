package com.esri.ads2.queries.config;

import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads2.generators.query.QueryOrderBy;

public class ObjectIdsConfig extends FeatureLayerConfig {

    /**
     * Will initialize an instance of ObjectIdsConfig based upon the supplied parameters.
     *
     * @param dialect the dialect for this context
     * @param featureLayer the IFeatureLayer
     * @param flparam the IFeatureLayerParameters
     */
    public ObjectIdsConfig(
        FunctionDialect dialect, IFeatureLayer featureLayer, IFeatureLayerParameters flparam) {
        super(dialect, featureLayer, flparam);
        // The generator is chosen by the dialect. The feature-layer flag is only set when it is a
        // QueryOrderBy, and any other generator is used unchanged.
        orderByGenerator = dialect.getObjectIdsOrderBy();
        if (orderByGenerator instanceof QueryOrderBy) {
            ((QueryOrderBy) orderByGenerator).setFeatureLayer(true);
        }
    }
}
