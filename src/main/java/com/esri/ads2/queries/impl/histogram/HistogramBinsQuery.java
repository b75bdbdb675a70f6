/*
 * Assigns each row of the stats-and-data subquery to a histogram bucket. It compares the counted
 * field against bounds built in SQL from the min and binsize columns that the subquery supplies,
 * not from Java literals. The subquery is created in the constructor and is registered as a child
 * context only when a feature layer is given; from() reads it back under the
 * histogramStatsAndDataQuery alias. The output has one row per input row (bucket, counted value,
 * min and binsize), which HistogramQuery then groups and counts.
 */
package com.esri.ads2.queries.impl.histogram;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.advancedCapabilities.IHistogramParameters;
import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.queries.AbstractSelectQuery;

import java.util.ArrayList;
import java.util.List;

public class HistogramBinsQuery extends AbstractSelectQuery {

    /**
     * Each of these is qualified with STATS_AND_DATA_QUERY_ALIAS_STR, which must match the alias
     * that from() puts on the subquery.
     */
    private final SQLPart qualifiedCountFieldName;
    private final SQLPart qualifiedMinFieldName;
    private final SQLPart qualifiedBinSizeFieldName;

    public static final String OUT_BUCKET_STR = "bucket";
    public static final String OUT_LOW_STR = "low";
    public static final String OUT_HIGH_STR = "high";
    public static final String OUT_STATISTIC_STR = "freq";
    public static final String STATS_AND_DATA_QUERY_ALIAS_STR = "histogramStatsAndDataQuery";

    private static final String HISTOGRAM_STATS_AND_DATA_QUERY = "HISTOGRAM_STATS_AND_DATA_QUERY";
    private IHistogramParameters histogramInfo;
    public HistogramStatsAndDataQuery statsAndDataQuery;

    public HistogramBinsQuery(FunctionDialect dialect, IHistogramParameters histogramInfo, IFeatureLayer featureLayer) throws ADSInternalException {
        super(dialect);
        this.histogramInfo = histogramInfo;

        // The subquery is built even when featureLayer is null, because the three qualified names
        // below read its field names; only its registration depends on the layer.
        statsAndDataQuery = new HistogramStatsAndDataQuery(dialect, histogramInfo, featureLayer);
        if (featureLayer!=null){
            addChildSelectContext(HISTOGRAM_STATS_AND_DATA_QUERY, statsAndDataQuery);
        }

        qualifiedCountFieldName = qualifyUtil.combineWithDots(STATS_AND_DATA_QUERY_ALIAS_STR, statsAndDataQuery.fieldToCountFieldName);
        qualifiedMinFieldName = qualifyUtil.combineWithDots(STATS_AND_DATA_QUERY_ALIAS_STR, statsAndDataQuery.statsQuery.minFieldName);
        qualifiedBinSizeFieldName = qualifyUtil.combineWithDots(STATS_AND_DATA_QUERY_ALIAS_STR, statsAndDataQuery.statsQuery.binsizeFieldName);
    }

    @Override
    public List<SQLPart> columns() throws ADSInternalException {
        List<SQLPart> columns = new ArrayList();

        CompoundExpression binColumn = new CompoundExpression();
        // A single bin needs no comparison, so every row lands in bucket 1; a bin count of zero
        // also falls through to the throw below, not only a negative one.
        if (histogramInfo.getBins() == 1) {
            binColumn.append("1");
        } else if (histogramInfo.getBins() > 1) {
            binColumn.append(generateCaseStatement());
        } else {
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Negative bin # not supported.");
        }
        binColumn.append(SQL.AS).append(qualifyUtil.qualify(OUT_BUCKET_STR));
        columns.add(binColumn);
        // These three columns are added without an alias, so their output names are the subquery's
        // own field names.
        columns.add(qualifiedCountFieldName);
        columns.add(qualifiedMinFieldName);
        columns.add(qualifiedBinSizeFieldName);

        return columns;
    }

    @Override
    public SQLPart from() throws ADSInternalException {
        return new CompoundExpression()
                .append(SQL.LEFT_BRACKET)
                .append(getResolvedContext(HISTOGRAM_STATS_AND_DATA_QUERY))
                .append(SQL.RIGHT_BRACKET).append(qualifyUtil.qualify(STATS_AND_DATA_QUERY_ALIAS_STR));
    }

    private SQLPart generateCaseStatement() {
        CompoundExpression caseStatement = new CompoundExpression();
        caseStatement.append(SQL.CASE);
        for (int i = 1; i < histogramInfo.getBins(); i++) {
            // With 3 bins and f the counted field this yields CASE WHEN f < min+binsize*1 THEN 1
            // WHEN f < min+binsize*2 THEN 2 ELSE 3 END. Values below min go to bucket 1, and
            // values at or past the last bound, including those above max or NULL, go to bucket 3.
            caseStatement.append(SQL.WHEN).append(qualifiedCountFieldName).append("<").append(qualifiedMinFieldName).append("+").append(qualifiedBinSizeFieldName).append("*").append(String.valueOf(i)).append(SQL.THEN).append(String.valueOf(i));
        }
        caseStatement.append(SQL.ELSE).append(String.valueOf(histogramInfo.getBins())).append(SQL.END);
        return caseStatement;
    }
}
