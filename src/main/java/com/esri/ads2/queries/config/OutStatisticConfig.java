package com.esri.ads2.queries.config;

import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads2.generators.outStatistics.OutStatisticOrderBy;

public class OutStatisticConfig extends FeatureLayerConfig {

    /**
     * Will initialize an instance of OutStatisticConfig based upon the specified parameters.
     *
     * @param dialect the dialect for this context
     * @param featureLayer the IFeatureLayer
     * @param flparam the IFeatureLayerParameters
     */
    public OutStatisticConfig(
        FunctionDialect dialect, IFeatureLayer featureLayer, IFeatureLayerParameters flparam) {
        super(dialect, featureLayer, flparam);
        // This replaces the default QueryOrderBy installed by the ViewQueryConfig constructor.
        orderByGenerator = new OutStatisticOrderBy();
    }
}
