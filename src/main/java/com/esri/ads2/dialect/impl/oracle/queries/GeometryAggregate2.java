/*
 * Builds the innermost aggregate query over a feature layer. At construction it asks
 * SubQueryOptimizer for a subquery that reads only the fields FieldOptimizer reports as required,
 * and registers it as SummaryResults. Its select list combines an envelope aggregate of
 * SummaryResults."shape", an optional COUNT(*), and one aggregate for each requested output
 * statistic. GeometryAggregateOuter2 reads these columns back by their aliases. Any WHERE clause
 * is supplied from outside through setWhere.
 */
package com.esri.ads2.dialect.impl.oracle.queries;

import com.esri.ads.dialect.IPropertySet;
import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.featurelayer.IOutStatistic;
import com.esri.ads.dialect.featurelayer.IView;
import com.esri.ads.dialect.featurelayer.calculation.ICondition;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.dialect.impl.oracle.OracleTypes;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.util.FieldOptimizer;
import com.esri.ads2.queries.util.SubQueryOptimizer;
import com.esri.core.geometry.Geometry;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

/**
 * Creates the envelope aggregate expression for a geometry. 
 *
 */
public class GeometryAggregate2 extends AbstractSelectQuery {

	/**
	 * The aggregate alias
	 */
	public static final String ENVELOPE_AGGREGATE_ALIAS = "env_agg";

	/**
	 * Alias of the COUNT(*) column; GeometryAggregateOuter2 reads it back as
	 * EnvelopeResults.count.
	 */
	public static final String COUNT_AGGREGATE_ALIAS = "count";

	public static final String SUMMARY_ALIAS = "SummaryResults";
	
	public static final String ENVELOPE_RESULTS= "EnvelopeResults";

	private IFeatureLayer flinfo;
	private IFeatureLayerParameters flparam;
	private final Map<Geometry, String> allVars;
	private final Set<ICondition> conditionsToPassDown;

	public GeometryAggregate2(FunctionDialect dialect, IFeatureLayer flinfo,IFeatureLayerParameters flparam,Set<ICondition> conditionsToPassDown, Map<Geometry, String> allVars) {
		super(dialect);
		this.flinfo=flinfo;
		this.flparam=flparam;
		this.conditionsToPassDown=conditionsToPassDown;
		this.allVars = allVars;
		setParameters();
	}


	@Override
	public List<SQLPart> columns() {
		List<SQLPart> columns = new ArrayList<>();

		SQLPart shapeColumn = getShapeColumn();

		IFunction aggEnv = dialect.getFunctionForDataType(flinfo.getGeometryField(), "AGG_ENV");

		// Only non-ST_GEOMETRY aggregates get the env_agg alias, because the outer query reads
		// EnvelopeResults.env_agg in that case; for ST_GEOMETRY the outer query selects minx,
		// miny, maxx, maxy instead.
		String sqlDataType = ((IPropertySet)flinfo.getGeometryField().getFieldInfo()).getString("dataType");
		if(!sqlDataType.equalsIgnoreCase(OracleTypes.ST_GEOMETRY_TYPE)){
			SQLPart sdoAgg = aggEnv.translate(shapeColumn).as(ENVELOPE_AGGREGATE_ALIAS);
			columns.add(sdoAgg);
		}else{
			SQLPart stAgg = aggEnv.translate(shapeColumn);
			columns.add(stAgg);
		}

		// Count is added only when the layer parameters ask for a count-only result, and it comes
		// after the envelope column.
		if(flparam.isReturnCountOnly()){
			SQLPart count = new CompoundExpression().append(SQL.COUNT).append(SQL.LEFT_BRACKET).append(SQL.ASTERISK).append(SQL.RIGHT_BRACKET).append(SQL.AS).append(COUNT_AGGREGATE_ALIAS);
			columns.add(count);
		}

		// Statistic columns are appended last, in the order returned by getOutStatistics.
		if (!CollectionUtils.isEmpty(flparam.getOutStatistics())) {
			columns.addAll(getFieldStatisticColumns());
		}

		return columns;
	}

	/**
	 * For a geography column the shape is rebuilt as geometry: ST_GeomFromWKB receives
	 * ST_ASBINARY(SummaryResults."shape") and ST_SRID(SummaryResults."shape"), so the envelope
	 * aggregate works on a geometry value with the same SRID. Other types use
	 * SummaryResults."shape" unchanged.
	 */
	private SQLPart getShapeColumn() {
		SQLPart column = new Expression(SUMMARY_ALIAS).concat("\"shape\"", SQL.PERIOD);
		IGeometryField fieldDefinition = flinfo.getGeometryField();
		String dataType = ((IPropertySet) fieldDefinition.getFieldInfo()).getString("dataType");
		if ("geography".equalsIgnoreCase(dataType)) {
			IFunction stAsBinary = dialect.getFunction("ST_ASBINARY");
			IFunction stSrid = dialect.getFunction("ST_SRID");
			IFunction stGeomFromWKB = dialect.getFunctionForDataType("geometry", "ST_GeomFromWKB");
			column = stGeomFromWKB.translate(null, stAsBinary.translate(column), stSrid.translate(column));
		}
		return column;
	}

	/**
	 * Each statistic must map to a dialect function named after its statistic type, or an
	 * ADSInternalException is thrown. The output alias is TYPE_outName; for example, a SUM
	 * statistic with output name total produces the alias SUM_total, and the outer query builds
	 * the same name to read it.
	 */
	private List<SQLPart> getFieldStatisticColumns() {
		List<SQLPart> columns = new LinkedList<>();
		for (IOutStatistic stat : flparam.getOutStatistics()) {
			IFunction formatter = dialect.getFunction(stat.getStatisticType().toString());
			if (formatter == null) {
				throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Could not find formatter function for " + stat.getStatisticType().toString());
			}

			SQLPart column = new Expression(SUMMARY_ALIAS).concat(stat.getOnStatisticField().getName(), SQL.PERIOD);

			SQLPart agg = formatter.translate(column).append(SQL.AS).append(String.format("%s_%s", stat.getStatisticType().toString(),stat.getOutStatisticFieldName()));
			columns.add(agg);
		}
		return columns;
	}

	@Override
	public SQLPart from() {
		// Produces ( child SQL ) SummaryResults, where the child SQL is the subquery registered in
		// setParameters.
		return new CompoundExpression().append(SQL.LEFT_BRACKET).append(getResolvedContext(SUMMARY_ALIAS)).append(SQL.RIGHT_BRACKET).append(SUMMARY_ALIAS);
	}
	
	/**
	 * Holds the filter passed in through setWhere; while it stays null, where() returns null.
	 */
	private SQLPart whereHack=null;
	
	public void setWhere(SQLPart where){
		whereHack=where;
	}
	
	@Override
	public SQLPart where() {
		return whereHack;
	}


	/**
	 * Runs from the constructor, so a layer without a geometry field fails with an
	 * ADSInternalException at construction time. A layer with one gets its SummaryResults child
	 * registered before from() can resolve it.
	 */
	public void setParameters() {
		if( flinfo.getGeometryField() != null ) {
			Set<IField> requiredFields = FieldOptimizer.minimalFields(flinfo,flparam);
			AbstractSelectQuery childQuery = SubQueryOptimizer.getOptimalSubQuery(dialect, (IView)flinfo.getView(),requiredFields, conditionsToPassDown,allVars);
			addChildSelectContext(SUMMARY_ALIAS,childQuery);
		} else {
			throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Could not find geometry field.");
		}
	}

}
