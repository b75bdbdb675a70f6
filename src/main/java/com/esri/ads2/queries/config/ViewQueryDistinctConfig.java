package com.esri.ads2.queries.config;

import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads2.generators.queryDistinct.QueryDistinctOrderBy;

public class ViewQueryDistinctConfig extends ViewQueryConfig {

    /**
     * Will initialize an instance of ViewQueryDistinctConfig based upon the specified parameters.
     *
     * @param dialect the dialect for this context
     * @param iView the IAbstractView
     * @param flparam the IFeatureLayerParameters
     */
    public ViewQueryDistinctConfig(
        FunctionDialect dialect, IAbstractView iView, IFeatureLayerParameters flparam) {
        super(dialect, iView, flparam);
        // This replaces the default QueryOrderBy installed by the ViewQueryConfig constructor.
        orderByGenerator = new QueryDistinctOrderBy();
    }
}
