/*
 * Builds a SELECT that pairs each row of a feature layer's data with the histogram's minimum and
 * bin size, so every output row carries both the value to bin and the numbers needed to place it.
 * The constructor always creates a HistogramStatsQuery. Only when a feature layer is given does it
 * register that query and a base query over the layer as child contexts. from() resolves both by
 * key and cross-joins them under the aliases statsQuery and baseQueryJoinSource. columns() then
 * reads the histogram field from the base side, renamed fieldToCount, and min and binsize from the
 * stats side.
 */
package com.esri.ads2.queries.impl.histogram;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.advancedCapabilities.IHistogramParameters;
import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.config.AdvancedStatsConfig;
import com.esri.ads2.queries.config.FeatureLayerQueryConfig;
import com.esri.ads2.queries.config.ViewQueryConfig;
import com.esri.ads2.queries.impl.AdvancedStatsBaseQuery;
import com.esri.ads2.queries.util.SubQueryOptimizer;

import java.util.ArrayList;
import java.util.List;

public class HistogramStatsAndDataQuery extends AbstractSelectQuery {
    //exports
    public final String statsQueryAlias = STATS_QUERY_ALIAS_STR;
    public final String baseQueryAlias = BASE_QUERY_ALIAS_STR;
    public final String fieldToCountFieldName = FIELD_TO_COUNT_FIELD_NAME_STR;
    /**
     * Exposed so that columns() and outer queries can read the stats query's output column names.
     */
    public final HistogramStatsQuery statsQuery;

    private static final String STATS_QUERY_ALIAS_STR = "statsQuery";
    private static final String BASE_QUERY_ALIAS_STR = "baseQueryJoinSource";
    public static final String FIELD_TO_COUNT_FIELD_NAME_STR = "fieldToCount";

    /**
     * Keys for the two child contexts. They are registered in the constructor and looked up by
     * from(), so the strings must match in both places.
     */
    private static final String HISTOGRAM_STATS_QUERY = "HISTOGRAM_STATS_QUERY";
    private static final String HISTOGRAM_BASE_QUERY = "HISTOGRAM_BASE_QUERY";

    private IHistogramParameters histogramInfo;

    public HistogramStatsAndDataQuery(FunctionDialect dialect, IHistogramParameters histogramInfo, IFeatureLayer featureLayer) throws ADSInternalException {
        super(dialect);

        this.histogramInfo = histogramInfo;
        // Created even when featureLayer is null. In that case it is never registered as a child,
        // and from() cannot resolve its key.
        statsQuery = new HistogramStatsQuery(dialect, histogramInfo, featureLayer);

        if (featureLayer != null){
            // Both this base query and the one inside statsQuery get their layer parameters from
            // the same optimizer call with the same inputs.
            IFeatureLayerParameters featureLayerParameters = SubQueryOptimizer.optimalFeatureLayerParameters(featureLayer, histogramInfo);
            addChildSelectContext(HISTOGRAM_STATS_QUERY, statsQuery);
            ViewQueryConfig config = new FeatureLayerQueryConfig(dialect, featureLayer, featureLayerParameters );
            AdvancedStatsConfig advancedStatsConfig = new AdvancedStatsConfig( config );
            addChildSelectContext(HISTOGRAM_BASE_QUERY, new AdvancedStatsBaseQuery( advancedStatsConfig ));
        }
    }

    @Override
    public List<SQLPart> columns() throws ADSInternalException {
        ArrayList<SQLPart> columns = new ArrayList<>();
        // The histogram field is read through the base alias and renamed, so outer queries refer
        // to it as fieldToCount whatever the source field's name is.
        SQLPart columnToCount = new CompoundExpression()
                .append(qualifyUtil.combineWithDots(baseQueryAlias, histogramInfo.getField().getName()))
                .append(SQL.AS).append(qualifyUtil.qualify(fieldToCountFieldName));
        SQLPart minField = qualifyUtil.combineWithDots(statsQueryAlias,statsQuery.minFieldName);
        SQLPart binSizeField = qualifyUtil.combineWithDots(statsQueryAlias,statsQuery.binsizeFieldName);

        columns.add(columnToCount);
        columns.add(minField);
        columns.add(binSizeField);
        return columns;
    }

    @Override
    public SQLPart from() throws ADSInternalException {
        // A cross join puts the stats columns next to every base row. from() works only if the
        // constructor registered both keys, that is, if a feature layer was supplied.
        return new CompoundExpression()
                .append(SQL.LEFT_BRACKET)
                .append(getResolvedContext(HISTOGRAM_STATS_QUERY))
                .append(SQL.RIGHT_BRACKET)
                .append(qualifyUtil.qualify(statsQueryAlias))
                .append(SQL.CROSS).append(SQL.JOIN).append(SQL.LEFT_BRACKET)
                .append(getResolvedContext(HISTOGRAM_BASE_QUERY))
                .append(SQL.RIGHT_BRACKET)
                .append(qualifyUtil.qualify(baseQueryAlias));
    }
}
