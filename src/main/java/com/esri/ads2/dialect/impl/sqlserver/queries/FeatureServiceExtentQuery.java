/*
 * Computes a feature service extent by delegating its FROM and column list to a summary select
 * query, which is registered as a child select context under the alias AQSResults. The outer query
 * adds no having, offset, limit, order-by or group-by clauses.
 */
package com.esri.ads2.dialect.impl.sqlserver.queries;

import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.config.FeatureLayerConfig;
import com.esri.ads2.queries.impl.FeatureServiceSelectQuery;

import java.util.List;

public class FeatureServiceExtentQuery extends FeatureServiceSelectQuery {

	private AbstractSelectQuery	summarySelectQuery;
	private static final String ANALYTIC_RESULTS_ALIAS = "AQSResults";

	private final IFeatureLayer featureLayer;

	public FeatureServiceExtentQuery( FeatureLayerConfig config ) throws ADSInternalException {

		super( config );
		// The feature layer must be stored before setParameters runs, because setParameters reads
		// it.
		featureLayer = config.featureLayer;

		setParameters();
	}

	public void setParameters() throws ADSInternalException {

        // The base class's where() is called directly here, not the override in this class. Once
        // summarySelectQuery is a GeometryAggregateOuter, the override returns null, so the filter
        // is moved into the aggregate instead.
        summarySelectQuery = SQLServerSummarySelectQuery.getInstance( dialect, featureLayer, flparam, conditionsToPassDown, allVars );
        // a geometry aggregate takes the where clause itself
        if (summarySelectQuery instanceof GeometryAggregateOuter) {
            ((GeometryAggregateOuter) summarySelectQuery).setWhere(super.where());
        }

		addChildSelectContext( ANALYTIC_RESULTS_ALIAS, summarySelectQuery );

	}

    @Override
    public SQLPart where() throws ADSInternalException {
        // Returns null when the aggregate already holds the where clause, so the filter is not
        // applied twice. Before setParameters runs, summarySelectQuery is null and the base where
        // is returned.
        return summarySelectQuery instanceof GeometryAggregateOuter ? null : super.where();
    }

    @Override
    public SQLPart from() {
        // A failure in the summary query is passed on to the caller.
        return summarySelectQuery.from();
    }

    @Override
    public List<SQLPart> columns() {
        // On failure the summary query's exception is passed on to the caller.
        return summarySelectQuery.columns();
    }


    /**
     * The extent query adds no HAVING, paging, ordering or grouping, so each of these returns
     * null.
     */
    @Override
    public SQLPart having() { return null; }

    @Override
    public SQLPart offset() { return null; }

    @Override
    public SQLPart limit() { return null; }

    @Override
    public List<SQLPart> orderBys() { return null; }
    @Override
    public List<SQLPart> groupBys() {
        return null;
    }
}
