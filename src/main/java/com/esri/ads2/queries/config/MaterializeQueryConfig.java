package com.esri.ads2.queries.config;

import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.functions.FunctionDialect;

/**
 * This keeps the default QueryOrderBy from ViewQueryConfig without the feature-layer flag set. The
 * output schema and table names stay null unless the five-argument constructor is used.
 */
public class MaterializeQueryConfig extends FeatureLayerConfig {

    private String outputSchemaName = null;
    private String outputTableName = null;

    /**
     * Will initialize an instance of MaterializeQueryConfig based upon the specified parameters.
     *
     * @param dialect the dialect
     * @param featureLayer the feature layer
     * @param flparam the feature layer parameters
     */
    public MaterializeQueryConfig(
            FunctionDialect dialect, IFeatureLayer featureLayer, IFeatureLayerParameters flparam) {
        super(dialect, featureLayer, flparam);
    }

    /**
     * Will initialize an instance of MaterializeQueryConfig based upon the specified parameters.
     *
     * @param dialect the dialect
     * @param featureLayer the feature layer
     * @param flparam the feature layer parameters
     * @param outputSchemaName the name of the desired materialized view's schema
     * @param outputTableName the name of the desired materialized view
     */
    public MaterializeQueryConfig(
        FunctionDialect dialect,
        IFeatureLayer featureLayer,
        IFeatureLayerParameters flparam,
        String outputSchemaName,
        String outputTableName) {

        // The shared setup runs first, then the output names are stored as given, including null.
        this(dialect, featureLayer, flparam);
        this.outputSchemaName = outputSchemaName;
        this.outputTableName = outputTableName;
    }
    public String getOutputTableName() {
        return outputTableName;
    }
    public String getOutputSchemaName() {
        return outputSchemaName;
    }
}
