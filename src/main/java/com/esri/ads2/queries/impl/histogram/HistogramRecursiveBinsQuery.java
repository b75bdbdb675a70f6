/*
 * Tags each row of an advanced-stats base query with a bucket number and passes the histogram
 * field through as fieldToCount. Bucket bounds are worked out in Java from the requested min, max
 * and bin count. They use the same width and 15-place truncation as GeneratorBinsQueryBase, so the
 * bucket numbers line up with the generator's low and high rows when HistogramRecursiveQuery joins
 * the two. The base query is built and registered only when a view is given.
 */
package com.esri.ads2.queries.impl.histogram;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.advancedCapabilities.IHistogramParameters;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.config.AdvancedStatsConfig;
import com.esri.ads2.queries.config.FeatureLayerQueryConfig;
import com.esri.ads2.queries.config.ViewQueryConfig;
import com.esri.ads2.queries.impl.AdvancedStatsBaseQuery;
import com.esri.ads2.queries.util.SubQueryOptimizer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class HistogramRecursiveBinsQuery extends AbstractSelectQuery {

    public static final String BUCKET_STR = "bucket";
    public static final String OUT_STATISTIC_STR = "freq";
    public static final String FIELD_TO_COUNT_STR = "fieldToCount";

    private IHistogramParameters histogramInfo;
    private static final String HISTOGRAM_BASE_QUERY = "HISTOGRAM_BASE_QUERY";
    /**
     * This is the histogram field qualified by HISTOGRAM_BASE_QUERY, which from() also uses as the
     * subquery alias; the two must stay the same string for the reference to resolve.
     */
    private final SQLPart qualifiedCountFieldName;

    public HistogramRecursiveBinsQuery(FunctionDialect dialect, IHistogramParameters histogramInfo, IAbstractView view) throws ADSInternalException {
        super(dialect);
        this.histogramInfo = histogramInfo;


        qualifiedCountFieldName = qualifyUtil.combineWithDots(HISTOGRAM_BASE_QUERY, histogramInfo.getField().getName());

        if(view != null)
        {
            // Parameters for the base query come from SubQueryOptimizer for this view and
            // histogram. A view that is an IFeatureLayer gets a FeatureLayerQueryConfig, and any
            // other view gets a plain ViewQueryConfig.
            IFeatureLayerParameters featureLayerParameters = SubQueryOptimizer.optimalFeatureLayerParameters(view,histogramInfo);
            ViewQueryConfig config = view instanceof IFeatureLayer ?
                new FeatureLayerQueryConfig(dialect, (IFeatureLayer)view, featureLayerParameters) :
                new ViewQueryConfig(dialect, view, featureLayerParameters);
            AdvancedStatsConfig advancedStatsConfig = new AdvancedStatsConfig(config);
            AdvancedStatsBaseQuery flSelectQuery = new AdvancedStatsBaseQuery(advancedStatsConfig);
            addChildSelectContext(HISTOGRAM_BASE_QUERY, flSelectQuery);
        }

    }

    @Override
    public List<SQLPart> columns() throws ADSInternalException {
        List<SQLPart> columns = new ArrayList();

        CompoundExpression binColumn = new CompoundExpression();
        // A single bucket needs no CASE. Zero or negative bins throw here, which also keeps
        // generateCaseStatement from dividing by zero.
        if (histogramInfo.getBins() == 1) {
            binColumn.append("1");
        } else if (histogramInfo.getBins() > 1) {
            binColumn.append(generateCaseStatement());
        } else {
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR);
        }
        binColumn.append(SQL.AS).append(qualifyUtil.qualify(BUCKET_STR));


        columns.add(binColumn);


        //Just need to provide the base field that we are querying over
        CompoundExpression fieldToCount = new CompoundExpression(qualifiedCountFieldName);
        fieldToCount.append(SQL.AS).append(qualifyUtil.qualify(FIELD_TO_COUNT_STR));

        columns.add(fieldToCount);

        return columns;
    }

    @Override
    public SQLPart from() throws ADSInternalException {
        return new CompoundExpression()
                .append(SQL.LEFT_BRACKET)
                .append(getResolvedContext(HISTOGRAM_BASE_QUERY))
                .append(SQL.RIGHT_BRACKET).append(qualifyUtil.qualify(HISTOGRAM_BASE_QUERY));
    }

    // Bin boundaries are computed in Java and written into the CASE as literals.
    private SQLPart generateCaseStatement() {

        BigDecimal min = BigDecimal.valueOf(histogramInfo.getMin());
        BigDecimal max = BigDecimal.valueOf(histogramInfo.getMax());
        int bins = histogramInfo.getBins();

        // Same width as GeneratorBinsQueryBase: (max - min) / bins, to 15 places, rounded
        // half-down.
        BigDecimal binsize = max.subtract(min).divide(BigDecimal.valueOf(bins), 15, BigDecimal.ROUND_HALF_DOWN);

        CompoundExpression caseStatement = new CompoundExpression();
        caseStatement.append(SQL.CASE);
        for (int i = 1; i < bins; i++) {
                // With min 10, max 40 and 3 bins this gives WHEN f < 20.000000000000000 THEN 1
                // WHEN f < 30.000000000000000 THEN 2. Each bound equals the high of the matching
                // generator row, so a value exactly on a bound goes to the higher bucket.
                caseStatement.append(SQL.WHEN)
                .append(qualifiedCountFieldName).append("<").append(String.valueOf(min.add(binsize.multiply(BigDecimal.valueOf(i))).setScale(15,BigDecimal.ROUND_DOWN)))
                .append(SQL.THEN).append(String.valueOf(i));
        }
        // Values at or above the last bound, including those above max, reach ELSE and take the
        // last bucket number; SQL also sends NULL values here, since their comparisons are not
        // true.
        caseStatement.append(SQL.ELSE).append(String.valueOf(bins)).append(SQL.END);
        return caseStatement;
    }
}
