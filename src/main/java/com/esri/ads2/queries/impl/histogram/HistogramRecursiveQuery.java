/*
 * Produces one histogram row per requested bin, empty bins included, by right-joining the per-row
 * buckets from HistogramRecursiveBinsQuery to the dialect's generator rows on bucket number.
 * Grouping by the generator's bucket, low and high and counting fieldToCount gives freq. Generator
 * rows with no match carry a NULL fieldToCount, which a column COUNT skips, so an empty bin
 * reports 0. Both subqueries are registered as child contexts only when a view is given, and
 * from() reads them back under the HistogramRecurviveBinsQuery and Buckets aliases.
 */
package com.esri.ads2.queries.impl.histogram;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.advancedCapabilities.IHistogramParameters;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.queries.AbstractSelectQuery;

import java.util.ArrayList;
import java.util.List;

public class HistogramRecursiveQuery extends AbstractSelectQuery {

    private HistogramRecursiveBinsQuery binsQuery;
    private GeneratorBinsQueryBase generatorBinsQuery;

    private static final String HISTOGRAM_BIN_QUERY = "BINS_QUERY";
    private static final String GENERATOR_BIN_QUERY = "GENERATOR_BINS_QUERY";

    private static final String BINS_QUERY_STR = "HistogramRecurviveBinsQuery";
    private static final String BUCKETS_QUERY_STR = "Buckets";

    private final SQLPart qualifiedOutBucketField;
    private final SQLPart qualifiedCountFieldName;
    private final SQLPart qualifiedBucketField;
    private final SQLPart qualifiedMinFieldName;
    private final SQLPart qualifiedMaxFieldName;


    public HistogramRecursiveQuery(FunctionDialect dialect, IHistogramParameters histogramInfo, IAbstractView featureLayer) throws ADSInternalException {
        super(dialect);

        binsQuery = new HistogramRecursiveBinsQuery(dialect, histogramInfo, featureLayer);
        // The dialect supplies the generator, and the cast requires it to be a
        // GeneratorBinsQueryBase or one of its subclasses; any other type throws
        // ClassCastException here.
        generatorBinsQuery = (GeneratorBinsQueryBase) dialect.getGeneratorBinsQuery(histogramInfo);

        if(featureLayer != null){
            addChildSelectContext(HISTOGRAM_BIN_QUERY, binsQuery);
            addChildSelectContext(GENERATOR_BIN_QUERY, generatorBinsQuery);
        }

        // The first two names match the bucket and fieldToCount columns that
        // HistogramRecursiveBinsQuery outputs. The last three point at the generator's bucket, low
        // and high columns under the Buckets alias.
        qualifiedOutBucketField = qualifyUtil.combineWithDots(BINS_QUERY_STR, "bucket");
        qualifiedCountFieldName = qualifyUtil.combineWithDots(BINS_QUERY_STR, "fieldToCount");
        qualifiedBucketField = qualifyUtil.combineWithDots(BUCKETS_QUERY_STR, HistogramRecursiveBinsQuery.BUCKET_STR);
        qualifiedMinFieldName = qualifyUtil.combineWithDots(BUCKETS_QUERY_STR, GeneratorBinsQueryBase.LOW_STR);
        qualifiedMaxFieldName = qualifyUtil.combineWithDots(BUCKETS_QUERY_STR, GeneratorBinsQueryBase.HIGH_STR);
    }

    @Override
    public List<SQLPart> columns() throws ADSInternalException {
        List<SQLPart> columns = new ArrayList();

        SQLPart binColumn = new CompoundExpression();
        // Bucket, low and high are taken from the generator side, because under the right join
        // only that side has values for bins that no data row matched.
        binColumn.append(qualifiedBucketField).append(SQL.AS).append(qualifyUtil.qualify(HistogramRecursiveBinsQuery.BUCKET_STR));
        columns.add(binColumn);

        SQLPart countColumn = new CompoundExpression();
        countColumn.append(dialect.getFunction("COUNT").translate(qualifiedCountFieldName)).append(SQL.AS).append(qualifyUtil.qualify(HistogramRecursiveBinsQuery.OUT_STATISTIC_STR));
        columns.add(countColumn);

        SQLPart minColumn = new CompoundExpression();
        minColumn.append(qualifiedMinFieldName).append(SQL.AS).append(qualifyUtil.qualify(GeneratorBinsQueryBase.LOW_STR));
        columns.add(minColumn);

        SQLPart maxColumn = new CompoundExpression();
        maxColumn.append(qualifiedMaxFieldName).append(SQL.AS).append(qualifyUtil.qualify(GeneratorBinsQueryBase.HIGH_STR));
        columns.add(maxColumn);

        SQLPart esri_oid = new CompoundExpression();
        // Reuses the generator's bucket number as esri_oid, which gives each output row its own
        // value because every bin forms one group.
        esri_oid.append(qualifiedBucketField).as(qualifyUtil.qualify("esri_oid"));
        columns.add(esri_oid);

        return columns;
    }

    @Override
    public SQLPart from() throws ADSInternalException {
        return new CompoundExpression()
                .append(SQL.LEFT_BRACKET)
                .append(getResolvedContext(HISTOGRAM_BIN_QUERY))
                .append(SQL.RIGHT_BRACKET)
                .append(qualifyUtil.qualify(BINS_QUERY_STR))
                .append(SQL.RIGHT).append(SQL.JOIN)
                .append(SQL.LEFT_BRACKET)
                .append(getResolvedContext(GENERATOR_BIN_QUERY))
                .append(SQL.RIGHT_BRACKET)
                .append(qualifyUtil.qualify(BUCKETS_QUERY_STR))
                .append(SQL.ON)
                .append(qualifiedOutBucketField)
                .append(SQL.EQUAL)
                .append(qualifiedBucketField);
    }

   @Override
   public List<SQLPart> groupBys() throws ADSInternalException {
        List<SQLPart> columns = new ArrayList();
        // low and high are grouped with bucket so they can be selected outside the aggregate; each
        // generator bucket has a single low and a single high, so this adds no extra groups.
        columns.add(qualifiedBucketField);
        columns.add(qualifiedMinFieldName);
        columns.add(qualifiedMaxFieldName);
        return columns;
   }

}
