package com.esri.ads2.queries.config;

import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads2.generators.SQLPartListGenerator;
import com.esri.ads2.generators.query.QueryOrderBy;

public class ViewQueryConfig {
    public final IAbstractView iView;
    public final IFeatureLayerParameters flparam;
    public final FunctionDialect dialect;

    /**
     * This field is not final so that subclass constructors can replace the default generator
     * after super returns.
     */
    protected SQLPartListGenerator orderByGenerator;

    /**
     * Will initialize an instance of ViewQueryConfig based upon the specified view.
     *
     * @param dialect the dialect
     * @param iView the view
     * @param flparam the feature layer parameters
     */
    public ViewQueryConfig(
            FunctionDialect dialect, IAbstractView iView, IFeatureLayerParameters flparam) {
        this.iView = iView;
        this.flparam = flparam;
        this.dialect = dialect;
        // This is the default generator, with the feature-layer flag left unset. Subclasses
        // overwrite it in their constructors.
        orderByGenerator = new QueryOrderBy();
    }

    public SQLPartListGenerator getOrderByGenerator() {
        return orderByGenerator;
    }

    public IAbstractView getView() {
        return iView;
    }
}
