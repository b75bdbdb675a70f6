/*
 * Builds a SELECT that aggregates a feature layer or view into time buckets. The source is
 * registered as a child query named baseQuery and left-joined onto a bins relation aliased
 * time_series, whose rows carry bucket, low and high. Columns list the group-by fields, one
 * dialect aggregate per output statistic, and the bucket bounds, and grouping repeats every
 * non-aggregate column. The bins relation comes from getBinsQuery, which is an empty expression
 * here and can be overridden by subclasses.
 */
package com.esri.ads2.queries.impl.timeseries;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.advancedCapabilities.ITimeSeriesParameters;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IOutStatistic;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.functions.DefaultOIDGenerator;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.config.AdvancedStatsConfig;
import com.esri.ads2.queries.config.FeatureLayerQueryConfig;
import com.esri.ads2.queries.config.ViewQueryConfig;
import com.esri.ads2.queries.impl.AdvancedStatsBaseQuery;
import com.esri.ads2.queries.util.SubQueryOptimizer;

import java.util.ArrayList;
import java.util.List;

public class TimeSeriesQueryBase extends AbstractSelectQuery {

    /**
     * Context containing feature layer /view query
     */
    protected static final String TIMESERIES_BASE_QUERY = "baseQuery";
    protected static final String TIMESERIES_BUCKET = "bucket";
    protected static final String TIMESERIES_QUERY_NAME = "time_series";
    protected static final String TIMESERIES_START_FIELD = "low";
	protected static final String TIMESERIES_END_FIELD = "high";
	protected static final String TIMESERIES_INTERVALS_QUERY_NAME = "time_intervals";


	/**
	 * Supplies the time field, group-by fields and statistics that every SQL-building method below
	 * reads.
	 */
	protected ITimeSeriesParameters timeSeriesInfo;

    protected final SQLPart bucket;
    protected final SQLPart startField;
    protected final SQLPart endField;

  

    public TimeSeriesQueryBase(FunctionDialect dialect, ITimeSeriesParameters timeSeriesInfo,IAbstractView view) {
        super(dialect);
        this.timeSeriesInfo = timeSeriesInfo;
       
       
        // Only a non-null view registers the baseQuery child that from() later resolves by name.
        if (view != null) {
        	 
        	ViewQueryConfig config;
	        // The feature layer parameters are narrowed by SubQueryOptimizer against the
	        // time-series info before the config is built.
	        IFeatureLayerParameters featureLayerParameters = SubQueryOptimizer
					.optimalFeatureLayerParameters(view, timeSeriesInfo);
	        // A feature layer gets the feature-layer config, and any other view uses the generic
	        // view config.
	        if (view instanceof IFeatureLayer) {
	        	config = new FeatureLayerQueryConfig(dialect,(IFeatureLayer)view, featureLayerParameters);
	        }else {
	        	config = new ViewQueryConfig(dialect, view, featureLayerParameters);
	        }
	        

		AdvancedStatsConfig advancedStatsConfig = new AdvancedStatsConfig(config); 

            AdvancedStatsBaseQuery flSelectQuery = new AdvancedStatsBaseQuery(advancedStatsConfig);
                
            addChildSelectContext(TIMESERIES_BASE_QUERY, flSelectQuery);
        }
        // These are qualified once as time_series.bucket, time_series.low and time_series.high,
        // and are shared by columns, groupBys, orderBys and the join condition.
        bucket = qualifyUtil.combineWithDots(TIMESERIES_QUERY_NAME, TIMESERIES_BUCKET);
		startField = qualifyUtil.combineWithDots(TIMESERIES_QUERY_NAME, TIMESERIES_START_FIELD);
 		endField = qualifyUtil.combineWithDots(TIMESERIES_QUERY_NAME, TIMESERIES_END_FIELD);
   }

    @Override
    public List<SQLPart> columns() {
        ArrayList<SQLPart> columns = defineColumns(true);

        // For views, an esri_oid column is derived by DefaultOIDGenerator from the unaliased
        // columns, so the generator gets bare expressions without AS aliases. Both lists have the
        // same length, so the array can be sized from columns.
        if (isView) {   // add "magic oid field"
            SQLPart[] parts = defineColumns(false).toArray(new SQLPart[columns.size()]);
            columns.add(
                    new CompoundExpression()
                            .append(
                                    new DefaultOIDGenerator().translate(parts))
                            .as(qualifyUtil.qualify("esri_oid"))
            );
        }
        return columns;

    }

    @Override
    public SQLPart from() {
        // The join keeps each base row whose time falls in the half-open range low <= t < high.
        // With bins [0,10) and [10,20), a row at t=10 joins only the second bin. LEFT JOIN keeps
        // buckets that match no rows.
        SQLPart timeField = qualifyUtil.combineWithDots(TIMESERIES_BASE_QUERY, timeSeriesInfo.getField().getName());
        SQLPart from = getBinsQuery();
        from
        .append(qualifyUtil.qualify(TIMESERIES_QUERY_NAME))
        .append(SQL.LEFT)
        .append(SQL.JOIN)
        .append(SQL.LEFT_BRACKET)
        .append(getResolvedContext(TIMESERIES_BASE_QUERY))
        .append(SQL.RIGHT_BRACKET)
        .append(qualifyUtil.qualify(TIMESERIES_BASE_QUERY))
        .append(SQL.ON)
        .append(timeField)
        .append(">=")
        .append(startField)
        .append(SQL.AND)
        .append(timeField)
        .append("<")
        .append(endField);

        return from;

    }


    @Override
    public List<SQLPart> orderBys() {
        ArrayList<SQLPart> orderBys = new ArrayList<>();
        // Ordering applies only when the query is not a view: group-by fields come first, then
        // bucket, so each group's series comes out in time order.
        if (!isView) {
            for (IField f : timeSeriesInfo.getGroupByFields()) {
                orderBys.add(qualifyUtil.combineWithDots(TIMESERIES_BASE_QUERY, f.getName()));
            }
            orderBys.add(bucket);
        }
        return orderBys;

    }

    @Override
    public List<SQLPart> groupBys() {
        ArrayList<SQLPart> groupBys = new ArrayList<>();

        for (IField f : timeSeriesInfo.getGroupByFields()) {
            groupBys.add(qualifyUtil.combineWithDots(TIMESERIES_BASE_QUERY,f.getName()));
        }
        // bucket, low and high are selected without aggregation, so they must also appear in GROUP
        // BY.
        groupBys.add(bucket);
        groupBys.add(startField);
        groupBys.add(endField);
        return groupBys;

    }
    /**
     * from() appends the time_series alias directly after this expression, so an override must
     * produce a relation that the alias can follow.
     */
    protected SQLPart getBinsQuery() {
    	return new CompoundExpression();
    }

    private ArrayList<SQLPart> defineColumns(boolean bAlias) {
        ArrayList<SQLPart> columns = new ArrayList<>();

        for (IField f : timeSeriesInfo.getGroupByFields()) {
            columns.add(qualifyUtil.combineWithDots(TIMESERIES_BASE_QUERY, f.getName()));
        }

        for (IOutStatistic s : timeSeriesInfo.getStatistics()) {
           // The string form of the statistic type names the dialect function, which is applied to
           // the statistic field qualified under baseQuery.
           IFunction func = dialect.getFunction(s.getStatisticType().toString());
            SQLPart column =  func.translate(
                    qualifyUtil.combineWithDots(
                            TIMESERIES_BASE_QUERY,
                            s.getOnStatisticField().getName()
                    ));

            // The alias is the out-statistic field name; the unaliased form is needed only as
            // input to the OID generator.
            if (bAlias) {
                column = column.as(qualifyUtil.qualify(s.getOutStatisticFieldName()));

            }
            columns.add(column);
        }
        columns.add(bucket);
        columns.add(startField);
        columns.add(endField);

        return columns;
    }
}
