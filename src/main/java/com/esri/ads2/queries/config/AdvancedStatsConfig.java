package com.esri.ads2.queries.config;

import com.esri.ads2.generators.EmptyOrderBy;

public class AdvancedStatsConfig extends ViewQueryConfig {

    /**
     * Will initialize an instance of AdvancedStatsConfig based upon the provided ViewQueryConfig.
     *
     * @param viewQueryConfig the input ViewQueryConfig
     */
    public AdvancedStatsConfig(ViewQueryConfig viewQueryConfig) {
        // Only dialect, view and parameters are copied from the given config. Its order-by
        // generator is not copied.
        super(viewQueryConfig.dialect, viewQueryConfig.iView, viewQueryConfig.flparam);
        // This replaces the default QueryOrderBy set by ViewQueryConfig.
        orderByGenerator = new EmptyOrderBy();
    }
}
