/*
 * Aggregates a feature layer's points into square grid cells and returns, for each cell, a row
 * number, the cell's X and Y indices, a row count and any requested out statistics. The
 * constructor turns the summary bins parameters into feature layer parameters and registers an
 * AdvancedStatsBaseQuery as the child context "raw_data". That child carries the layer's filters
 * with no offset or limit. columns, from and groupBys then read the child through the same alias.
 * The grid indices all come from getCoordExpression, so the SELECT list, the ORDER BY of the row
 * number and the GROUP BY stay identical.
 */
package com.esri.ads2.queries.impl;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IOutStatistic;
import com.esri.ads.dialect.featurelayer.ISummaryBinsParameters;
import com.esri.ads.dialect.featurelayer.calculation.ConditionOperators;
import com.esri.ads.dialect.featurelayer.esriStatisticType;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads.util.WebUtil;
import com.esri.ads2.arcgis.FeatureLayerParameterBuilder;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.config.AdvancedStatsConfig;
import com.esri.ads2.queries.config.ViewQueryConfig;
import com.esri.ads2.queries.util.OutStatisticsHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class BinsSelectQuery extends AbstractSelectQuery {
	
	/**
	 * Used both as the child context key and as the table alias in FROM, so the two uses always
	 * match.
	 */
	private static final String BASE_QUERY_ALIAS = "raw_data";

	private IFeatureLayer featureLayer;
	private ISummaryBinsParameters parameters;
	private IFeatureLayerParameters flparam;
	/**
	 * Filled by setParameters and read by columns, so setParameters must run first; the
	 * constructor calls it.
	 */
	private List<IOutStatistic> outStatistics;
   
    public BinsSelectQuery(FunctionDialect dialect, IFeatureLayer featureLayer, ISummaryBinsParameters parameters) throws ADSInternalException {
        super(dialect);
    	this.featureLayer = featureLayer;
    	this.parameters = parameters;
    	try {
			setParameters();
		} catch (Exception e) {
			// Any failure while building the parameters, including one raised by the builder,
			// surfaces as a general internal error.
			throw new ADSInternalException(MessageCodes.GENERAL_ERROR,"Error initializing BinSelectQuery");
		}
    }
    
    
    public void setParameters() throws Exception {
    	
    	FeatureServiceSelectQuery flSelectQuery = null;
    	FeatureLayerParameterBuilder builder = new FeatureLayerParameterBuilder(featureLayer);
        // A spatial filter is added only when a geometry is given; a blank geometry leaves the
        // inner query without a spatial filter.
        if (!WebUtil.isBlank(parameters.getGeometry())) {
            builder.setGeometryFilter(parameters.getGeometry(),parameters.getGeometryType(), parameters.getInSR());
        } 
        this.outStatistics = builder.generateOutStatistics(parameters.getOutStatistics());
        // When statistics are requested, the inner query returns the fields they are computed on,
        // joined as "a,b"; with none, the out fields keep the builder's default.
        if (!outStatistics.isEmpty()) builder.setOutFields(this.passDownOutFields(outStatistics).stream().map(f -> f.getName()).collect(Collectors.joining(",")));
        // Geometry must come back from the inner query because the grid expressions read the
        // geometry column through the "raw_data" alias.
        builder.setWhere(parameters.getWhere())
        .setOutSR(parameters.getOutSR())
        .setSpatialRel(parameters.getSpatialRel())
        .setReturnGeometry("true");
        flparam = builder.build();
        ViewQueryConfig newconfig = new ViewQueryConfig(this.dialect, featureLayer.getView(), flparam);
		flSelectQuery = new AdvancedStatsBaseQuery(new AdvancedStatsConfig(newconfig));
		addChildSelectContext(BASE_QUERY_ALIAS, flSelectQuery);
    }

    
	@Override
	public List<SQLPart> columns( )
			throws ADSInternalException {
		ArrayList<SQLPart> columns = new ArrayList<>();
        
		String oid_name = qualifyUtil.qualify(featureLayer.getObjectIdField().getName()).SQL();
		//row number expression
        CompoundExpression rownumber = new CompoundExpression();
        // Numbers the cells ordered by grid X and then grid Y index, and names the result after
        // the layer's object id field, so each cell gets an id.
        rownumber.append("ROW_NUMBER() OVER")
        .append(SQL.LEFT_BRACKET)
        .append(SQL.ORDER_BY)
        .append(getCoordExpression("ST_X"))
        .append(SQL.COMMA)
        .append(getCoordExpression("ST_Y"))
        .append(SQL.RIGHT_BRACKET)
        .append(SQL.AS)
        .append(oid_name);
        columns.add(rownumber);
        CompoundExpression ex = new CompoundExpression();
        ex.append(getCoordExpression("ST_X")).append(SQL.AS).append(qualifyUtil.qualify("gridX").SQL());
        columns.add(ex);
        ex = new CompoundExpression();
        ex.append(getCoordExpression("ST_Y")).append(SQL.AS).append(qualifyUtil.qualify("gridY").SQL());
        columns.add(ex);
        CompoundExpression count = new CompoundExpression();
        // Counts every row of the inner query that falls into the cell.
        count.append(dialect.getFunction(esriStatisticType.count.name())
                .translate(new Expression("*")))
                .append(SQL.AS)
        		.append(qualifyUtil.qualify("Count"));
        columns.add(count);
        if (!outStatistics.isEmpty()) {
        	// Adds one column per requested statistic, computed over the same grouped rows.
        	OutStatisticsHelper outStatsHelper = new OutStatisticsHelper(outStatistics, new ArrayList<>(), dialect, featureLayer.getView().getObjectIdField().getName());
        	columns.addAll(outStatsHelper.getColumns());
        }
		return columns;
	}
	
	@Override
    public SQLPart from() throws ADSInternalException {
        // Wraps the child query as "(subquery) raw_data".
        SQLPart subselect = getResolvedContext(BASE_QUERY_ALIAS);
        return new Expression(SQL.LEFT_BRACKET)
                              .append(subselect)
                              .append(SQL.RIGHT_BRACKET)
        					  .append(qualifyUtil.qualify(BASE_QUERY_ALIAS));
    }
	
	@Override
	public List<SQLPart> groupBys() {
		ArrayList<SQLPart> groupBys = new ArrayList<SQLPart>();
		// Uses the same expressions as the gridX and gridY columns, so each output row is exactly
		// one cell.
		groupBys.add(getCoordExpression("ST_X"));
		groupBys.add(getCoordExpression("ST_Y"));
		return groupBys;
	}
	
	@Override
    public SQLPart where() {
        IFunction func = dialect.getFunction(ConditionOperators.IS_NOT_NULL);
        // Keeps only rows that have a geometry, since a row without one has no coordinates to
        // place in a cell.
        SQLPart geomField = qualifyUtil.qualify(featureLayer.getGeometryField().getName());
        SQLPart exp = func.translate(geomField);
        return exp;
    }
	
    /**
     * Builds floor(F(geom)/box), where F is ST_X or ST_Y looked up for the geometry's data type.
     * With box 0.5, x 3.7 gives floor(7.4) = 7 and x -0.2 gives floor(-0.4) = -1, so cell k covers
     * [k*box, (k+1)*box).
     */
    private SQLPart getCoordExpression(String functionId) {
        Double box = parameters.getBoxSize();
        IFunction func = getFunction(functionId);
        SQLPart geomField = qualifyUtil.qualify(BASE_QUERY_ALIAS,featureLayer.getGeometryField().getName());
        SQLPart exp = func.translate(geomField);
        // grid cell index: floor(coordinate / box size)
        String coordExpression = "floor(%1$s/%2$.20f)";
        // Locale.ROOT keeps the decimal separator a "." whatever the default locale is, and %.20f
        // writes the box size without exponent notation.
        return new Expression(String.format(Locale.ROOT, coordExpression, exp.SQL(), box));
    }

    IFunction getFunction(String functionName) {
        IFunction func = this.dialect.getFunctionForDataType(this.featureLayer.getGeometryField(), functionName);
        return func;
    }
    
	private List<IField> passDownOutFields(List<IOutStatistic> outStatistics) {
    	// distinct stops a field that several statistics use from being listed twice.
    	return outStatistics.stream().map(stat -> stat.getOnStatisticField()).distinct().collect(Collectors.toList());
    }
	
}
