/*
 * Builds the Oracle extent query for a feature layer by handing its select list and FROM clause to
 * a summary query from OracleSummarySelectQuery, registered as a child context under the alias
 * AQSResults. When that summary query is a GeometryAggregateOuter2, the feature service filter is
 * pushed down into it and this query's own WHERE becomes null, so the filter is applied inside the
 * aggregate rather than again on the outside. The constructor runs setParameters, so the summary
 * query exists before any clause method is called.
 */
package com.esri.ads2.dialect.impl.oracle.queries;

import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.config.FeatureLayerConfig;
import com.esri.ads2.queries.impl.FeatureServiceSelectQuery;

import java.util.List;

/**
 * A select query responsible for getting extent information from the view
 */
public class FeatureServiceExtentQuery extends FeatureServiceSelectQuery {
	private static final String ANALYTIC_RESULTS_ALIAS = "AQSResults";
	private AbstractSelectQuery summarySelectQuery;
	private final IFeatureLayer featureLayer;
	
	public FeatureServiceExtentQuery(FeatureLayerConfig config) throws ADSInternalException {
		super(config);
		// Must be assigned before setParameters, which passes it to the summary query factory.
		featureLayer = config.featureLayer;
		setParameters();
	}

	public void setParameters()	throws ADSInternalException {
		summarySelectQuery=OracleSummarySelectQuery.getInstance(dialect, featureLayer,flparam, conditionsToPassDown,allVars);
		if (summarySelectQuery instanceof GeometryAggregateOuter2){
			((GeometryAggregateOuter2) summarySelectQuery).setWhere(super.where());
		}
		addChildSelectContext(ANALYTIC_RESULTS_ALIAS, summarySelectQuery);
	}
	
	@Override
	public SQLPart where() throws ADSInternalException {
		if(summarySelectQuery instanceof GeometryAggregateOuter2){
			return null;
		}
		return super.where();
	}

	@Override
	public SQLPart from() {
		try{
			return summarySelectQuery.from();
		}catch(Exception e){}
		return super.from();
	}

	@Override
	public List<SQLPart> columns() {
		try {
			return summarySelectQuery.columns();
		} catch (ADSInternalException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * HAVING, OFFSET, LIMIT, ORDER BY and GROUP BY all return null here, so the extent query
	 * supplies none of them itself.
	 */
	@Override
	public SQLPart having() {
		return null;
	}

	@Override
	public SQLPart offset() {
		return null;
	}

	@Override
	public SQLPart limit() {
		return null;
	}

	@Override
	public List<SQLPart> orderBys() {
		return null;
	}
	@Override
	public List<SQLPart> groupBys() {
		return null;
	}
}
