/*
 * Produces the final histogram rows by grouping the per-row output of HistogramBinsQuery by
 * bucket, min and binsize. It counts the counted field in each group as freq. The low and high
 * values are computed in SQL from min and binsize for each bucket, so only buckets that hold at
 * least one row appear. Results are ordered by bucket unless the query is built as a view.
 */
package com.esri.ads2.queries.impl.histogram;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.advancedCapabilities.IHistogramParameters;
import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.queries.AbstractSelectQuery;

import java.util.ArrayList;
import java.util.List;

public class HistogramQuery extends AbstractSelectQuery {

     /**
      * This stays null after the two-argument constructor; only the three-argument constructor
      * creates it.
      */
     private HistogramBinsQuery histogramBinsQuery;
     private static final String HISTOGRAM_BIN_QUERY = "BINS_QUERY";
     private static final String BINS_QUERY_ALIAS_STR = "histogramBinsQuery";

     private final SQLPart qualifiedOutBucketField;
     private final SQLPart qualifiedCountFieldName;
     private final SQLPart qualifiedMinFieldName;
     /**
      * Initialised at its declaration, which Java runs after super(dialect) returns and before the
      * constructor body. Like the three names set below, it points into the bins subquery's
      * columns under the histogramBinsQuery alias.
      */
     private final SQLPart qualifiedBinSizeFieldName = qualifyUtil.combineWithDots(BINS_QUERY_ALIAS_STR, "binsize");

     /**
      * Sets up only the column references and does not use histogramInfo; from() depends on the
      * BINS_QUERY context that the three-argument constructor registers.
      */
     public HistogramQuery(FunctionDialect dialect, IHistogramParameters histogramInfo) throws ADSInternalException {
          super(dialect);
          this.qualifiedCountFieldName = qualifyUtil.combineWithDots(BINS_QUERY_ALIAS_STR, "fieldToCount");
          this.qualifiedMinFieldName = qualifyUtil.combineWithDots(BINS_QUERY_ALIAS_STR, "min");
          this.qualifiedOutBucketField = qualifyUtil.combineWithDots(BINS_QUERY_ALIAS_STR, "bucket");
     }
     public HistogramQuery(FunctionDialect dialect, IHistogramParameters histogramInfo, IFeatureLayer featureLayer) throws ADSInternalException {
          this(dialect,histogramInfo);

          histogramBinsQuery = new HistogramBinsQuery(dialect, histogramInfo, featureLayer);
          // featureLayer must not be null, because getView() is called on it; the bins query is
          // built either way but is registered only when the layer has a view.
          if (featureLayer.getView()!=null){
               addChildSelectContext(HISTOGRAM_BIN_QUERY, histogramBinsQuery);
          }
    }

     @Override
     public List<SQLPart> columns() throws ADSInternalException {
          List<SQLPart> columns = new ArrayList();

          SQLPart binColumn = new CompoundExpression();
          binColumn.append(qualifiedOutBucketField);
          binColumn.as(qualifyUtil.qualify(HistogramBinsQuery.OUT_BUCKET_STR));
          columns.add(binColumn);

          SQLPart countColumn = new CompoundExpression();
          countColumn.append(dialect.getFunction("COUNT").translate(qualifiedCountFieldName)).append(SQL.AS).append(qualifyUtil.qualify(HistogramBinsQuery.OUT_STATISTIC_STR));
          columns.add(countColumn);

          SQLPart minColumn = new CompoundExpression();
          // low = min + binsize*(bucket - 1); with min 10, binsize 5 and bucket 3, this gives 20.
          minColumn.append(qualifiedMinFieldName).append("+").append(SQL.LEFT_BRACKET).append(qualifiedBinSizeFieldName).append("*").append(SQL.LEFT_BRACKET).append(qualifiedOutBucketField).append(" - 1").append(SQL.RIGHT_BRACKET).append(SQL.RIGHT_BRACKET).append(SQL.AS).append(qualifyUtil.qualify(HistogramBinsQuery.OUT_LOW_STR));
          columns.add(minColumn);

          SQLPart maxColumn = new CompoundExpression();
          // high = min + binsize*bucket, so in the same example bucket 3 ends at 25, which is
          // where bucket 4 begins.
          maxColumn.append(qualifiedMinFieldName).append("+").append(SQL.LEFT_BRACKET).append(qualifiedBinSizeFieldName).append("*").append(qualifiedOutBucketField).append(SQL.RIGHT_BRACKET).append(SQL.AS).append(qualifyUtil.qualify(HistogramBinsQuery.OUT_HIGH_STR));
          columns.add(maxColumn);

          return columns;
     }

     @Override
     public SQLPart from() throws ADSInternalException {
          return new CompoundExpression().append(SQL.LEFT_BRACKET).append(getResolvedContext(HISTOGRAM_BIN_QUERY)).append(SQL.RIGHT_BRACKET).append(qualifyUtil.qualify(BINS_QUERY_ALIAS_STR));
     }

     @Override
     public List<SQLPart> orderBys() throws ADSInternalException {
        if(!isView){
           List<SQLPart> orderBys = new ArrayList();
           orderBys.add(qualifyUtil.qualify(HistogramBinsQuery.OUT_BUCKET_STR));
           return orderBys;
        }
        else{
           // For a view, no ORDER BY is emitted, and null is returned rather than an empty list.
           return null;
        }
     }
     @Override
     public List<SQLPart> groupBys() throws ADSInternalException {
          List<SQLPart> columns = new ArrayList();
          // min and binsize are grouped along with bucket because the low and high expressions use
          // them outside the COUNT aggregate.
          columns.add(qualifiedOutBucketField);
          columns.add(qualifiedMinFieldName);
          columns.add(qualifiedBinSizeFieldName);
          return columns;
     }
}
