/*
 * Computes the histogram's lower bound and bin width from a subquery over a feature layer. The
 * subquery is registered under HISTOGRAM_BASE_QUERY only when a layer is passed to the
 * constructor, and from() resolves it under the alias histogramBaseQuery. columns() returns MIN of
 * the histogram field as min. It also returns (MAX − MIN) / bins as binsize. For example, values
 * from 10 to 50 with 4 bins give a binsize of (50 − 10) / 4 = 10.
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

public class HistogramStatsQuery extends AbstractSelectQuery {
    //exports
    public final String minFieldName = MIN_FIELD_NAME_STR;
    public final String binsizeFieldName = BINSIZE_FIELD_NAME_STR;
    public final String baseQueryAlias = BASE_QUERY_ALIAS_STR;

    public static final String MIN_FIELD_NAME_STR = "min";
    public static final String BINSIZE_FIELD_NAME_STR = "binsize";
    public static final String BASE_QUERY_ALIAS_STR = "histogramBaseQuery";

    //internal keys
    public static final String HISTOGRAM_BASE_QUERY = "HISTOGRAM_BASE_QUERY";

    private IHistogramParameters histogramInfo;

    public HistogramStatsQuery(FunctionDialect dialect, IHistogramParameters histogramInfo, IFeatureLayer featureLayer) throws ADSInternalException {
        super(dialect);
        this.histogramInfo = histogramInfo;

        // With a null layer no child context exists, and from() cannot resolve
        // HISTOGRAM_BASE_QUERY.
        if (featureLayer != null ) {
          IFeatureLayerParameters featureLayerParameters = SubQueryOptimizer.optimalFeatureLayerParameters(featureLayer, histogramInfo);
          ViewQueryConfig config = new FeatureLayerQueryConfig( dialect, featureLayer, featureLayerParameters );
          AdvancedStatsConfig advancedStatsConfig = new AdvancedStatsConfig( config );
          AdvancedStatsBaseQuery flSelectQuery = new AdvancedStatsBaseQuery( advancedStatsConfig );
          addChildSelectContext(HISTOGRAM_BASE_QUERY, flSelectQuery);
        }

    }

    @Override
    public List<SQLPart> columns() throws ADSInternalException {
        ArrayList<SQLPart> columns = new ArrayList<>();
        // MIN is obtained through the dialect so that each database gets its own spelling. The
        // field is qualified with the base alias used in from().
        SQLPart min = new CompoundExpression()
                .append(dialect.getFunction("MIN").translate(qualifyUtil.combineWithDots(baseQueryAlias, histogramInfo.getField().getName())))
                .append(SQL.AS).append(qualifyUtil.qualify(minFieldName));

        // MAX and MIN are each cast to decimal(38,18) before the subtraction and the division.
        // This keeps a fractional width when the field is an integer type. For example, a range of
        // 0 to 10 split into 4 bins gives 2.5.
        SQLPart binsize = new CompoundExpression()
                .append(SQL.LEFT_BRACKET).append("CAST( ")
                .append(dialect.getFunction("MAX").translate(qualifyUtil.combineWithDots(baseQueryAlias, histogramInfo.getField().getName())))
                .append("AS decimal(38,18))").append("-")
                .append("CAST( ")
                .append(dialect.getFunction("MIN").translate(qualifyUtil.combineWithDots(baseQueryAlias, histogramInfo.getField().getName())))
                .append("AS decimal(38,18))")
                .append(SQL.RIGHT_BRACKET)
                .append("/")
                .append(String.valueOf(histogramInfo.getBins())).append(SQL.AS).append(qualifyUtil.qualify(binsizeFieldName));

        columns.add(min);
        columns.add(binsize);
        return columns;
    }

    @Override
    public SQLPart from() throws ADSInternalException {
        // Wraps the resolved base subquery in parentheses and names it with baseQueryAlias, which
        // the qualified column references in columns() depend on.
        return new CompoundExpression()
                .append(SQL.LEFT_BRACKET)
                .append(getResolvedContext(HISTOGRAM_BASE_QUERY))
                .append(SQL.RIGHT_BRACKET)
                .append(qualifyUtil.qualify(baseQueryAlias));
    }
}
