/*
 * Counts the rows of a feature layer query built from count parameters. The constructor converts
 * the count parameters to feature layer parameters, wraps them in a distinct-query config and
 * registers a FeatureServiceSelectQuery as a child context. from() resolves that child as a
 * sub-query aliased "fl", and columns() selects count(*) AS count over it.
 */
package com.esri.ads2.queries.impl;

import com.esri.ads.dialect.featurelayer.ICountParameters;
import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.esriStatisticType;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.arcgis.FeatureLayerParameterBuilder;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.dialect.functions.TemplatedSQL;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.config.QueryDistinctConfig;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

public class CountDistinctQuery extends AbstractSelectQuery {
	private static final String CHILD_CONTEXT = "CountDistinctGroupingQuery";
	/**
	 * $0 takes the resolved sub-query and $1 the alias, which gives "( subquery ) fl".
	 */
	private static final TemplatedSQL SUB_QUERY = new TemplatedSQL("( $0 ) $1");
    private static final String SUB_QUERY_ALIAS = "fl";
    
    
    public CountDistinctQuery(FunctionDialect dialect, IFeatureLayer featureLayer, ICountParameters countParameters) {
        super(dialect);
        QueryDistinctConfig config = new QueryDistinctConfig(dialect, featureLayer, convertParameters(featureLayer,countParameters));
        FeatureServiceSelectQuery flSelectQuery = new FeatureServiceSelectQuery(config);
        addChildSelectContext(CHILD_CONTEXT, flSelectQuery);
    }
    
    @Override
	public List<SQLPart> columns( )
			throws ADSInternalException {
        IFunction countFunc = this.dialect.getFunction(esriStatisticType.count.name());
        CompoundExpression expr = new CompoundExpression();
        // The only column is the dialect's count function over "*", aliased "count".
        expr.append(countFunc.translate(new Expression("*"))).as(qualifyUtil.qualify("count"));
        return Lists.newArrayList(expr);
	}
    
    @Override
    public SQLPart from() throws ADSInternalException {
        return SUB_QUERY.translate(getResolvedContext(CHILD_CONTEXT), new Expression(SUB_QUERY_ALIAS));
    }
    
    private IFeatureLayerParameters convertParameters(IFeatureLayer featureLayer, ICountParameters countParameters) {
		FeatureLayerParameterBuilder builder = new FeatureLayerParameterBuilder(featureLayer);
		// Out fields are passed by name, and the where, object id, time, geometry and spatial
		// relationship filters are copied from the count request.
		builder.setOutFields(countParameters.getOutFields().stream()
				.map(IField::getName)
				.collect(Collectors.toList()))
		.setWhere(countParameters.getWhere())
		.setObjectIds(countParameters.getObjectIds())
		.setTimeFilter(countParameters.getTimeFilter())
		.setGeometry(countParameters.getGeometry())
		.setGeometryType(countParameters.getGeometryType())
		.setInSr(countParameters.getInSR())
		.setSpatialRel(countParameters.getSpatialRel())
		.setReturnDistinctValues(countParameters.isReturnDistinctValues())
		.setReturnGeometry("false")
		.setResultRecordCount("-1");
		return builder.build();
	}

}
