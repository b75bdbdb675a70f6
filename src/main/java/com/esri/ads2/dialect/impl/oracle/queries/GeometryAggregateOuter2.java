/*
 * Wraps a GeometryAggregate2 as the child context EnvelopeResults and turns its aggregate output
 * into extent columns. For SDO geometry it derives minx, miny, maxx and maxy from env_agg with MBR
 * ordinate functions, then passes through any count and statistic columns. For ST_GEOMETRY it
 * selects the column names minx, miny, maxx, maxy directly. The inner query is built in the
 * constructor, and setWhere forwards a filter to it.
 */
package com.esri.ads2.dialect.impl.oracle.queries;

import com.esri.ads.dialect.IPropertySet;
import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.IOutStatistic;
import com.esri.ads.dialect.featurelayer.calculation.ICondition;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.dialect.impl.oracle.OracleTypes;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.core.geometry.Geometry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

/**
 * {@link GeometryAggregate2}
 */
public final class GeometryAggregateOuter2  extends AbstractSelectQuery {

	/**
	 * The aggregate alias
	 */
	public static final String ENVELOPE_AGGREGATE_ALIAS = "env_agg";

	public static final String COUNT_AGGREGATE_ALIAS = "count";

	public static final String SUMMARY_ALIAS = "SummaryResults";
	
	public static final String ENVELOPE_RESULTS= "EnvelopeResults";
	
	private final Map<Geometry, String> allVars;
	private final Set<ICondition> conditionsToPassDown;
	
	private GeometryAggregate2 gagg;
	private IFeatureLayer flinfo;
	private IFeatureLayerParameters flparam;

	
	public GeometryAggregateOuter2( FunctionDialect dialect,IFeatureLayer flinfo,IFeatureLayerParameters flparam,Set<ICondition> conditionsToPassDown,Map<Geometry, String> allVars) {
		super(dialect);
		this.flinfo=flinfo;
		this.flparam=flparam;
		// Copies the incoming conditions into a new HashSet, so later changes to the caller's set
		// do not reach this query or the inner aggregate.
		this.conditionsToPassDown=new HashSet<ICondition>(conditionsToPassDown);
		this.allVars = allVars;
		setParameters();
	}
	
	@Override
	public List<SQLPart> columns() {
		// Chooses the column builder from the geometry field's dataType, using the same
		// ST_GEOMETRY test as GeometryAggregate2 so the aliases match on both sides.
		String sqlDataType = ((IPropertySet)flinfo.getGeometryField().getFieldInfo()).getString("dataType");
		if(sqlDataType.equalsIgnoreCase(OracleTypes.ST_GEOMETRY_TYPE)){
			return buildSTGeometryColumns();
		}
		
		return buildEnvelopAggColumns();
	}

	@Override
	public SQLPart from() {
		return new CompoundExpression().append(SQL.LEFT_BRACKET).append(getResolvedContext(ENVELOPE_RESULTS)).append(SQL.RIGHT_BRACKET).append(ENVELOPE_RESULTS);
	}

	/**
	 * Passes the WHERE clause down to the inner geometry aggregate query.
	 * @param where The WHERE clause
	 */
	public void setWhere(SQLPart where)	{
		gagg.setWhere(where);
	}

	public void setParameters() {
		gagg= new GeometryAggregate2(dialect,flinfo,flparam,conditionsToPassDown,allVars);
		addChildSelectContext(ENVELOPE_RESULTS,gagg);
	}
	
	/**
	 * Column order is count (only when requested), then min dimension 1, min dimension 2, max
	 * dimension 1, max dimension 2, then statistics.
	 */
	private List<SQLPart> buildEnvelopAggColumns(){
		List<SQLPart> columns = new ArrayList<SQLPart>();
		
		
		if(flparam.isReturnCountOnly()){
			SQLPart count = new CompoundExpression().append(new Expression(ENVELOPE_RESULTS).concat(COUNT_AGGREGATE_ALIAS, SQL.PERIOD));
			columns.add(count);
			}
		
		SQLPart col1 =  getExtentColumn("1");
		SQLPart col2 =  getExtentColumn("2");
		columns.add(col1);
		columns.add(col2);
		SQLPart temp3 = new Expression("SDO_GEOM.sdo_max_mbr_ordinate(" + ENVELOPE_RESULTS + "." + ENVELOPE_AGGREGATE_ALIAS + ", 1)");
		SQLPart temp4 = new Expression("SDO_GEOM.sdo_max_mbr_ordinate(" + ENVELOPE_RESULTS + "." + ENVELOPE_AGGREGATE_ALIAS + ", 2)");
		// a point envelope (gtype 1) has no max ordinates, so its min ordinates are reused
		SQLPart envAgg = new CompoundExpression().append(ENVELOPE_RESULTS).append(".").append(ENVELOPE_AGGREGATE_ALIAS).append(".").append("get_gtype()");
		// For example, if every feature sits at the point (3, 4), the aggregate has gtype 1, and
		// the extent becomes 3, 4, 3, 4 from the min ordinate columns.
		SQLPart col3 = new CompoundExpression().append("CASE ").append(envAgg).append(" WHEN 1 THEN ").append(col1).append(" ELSE ").append(temp3).append(" END");
		columns.add(col3);
		SQLPart col4 = new CompoundExpression().append("CASE ").append(envAgg).append(" WHEN 1 THEN ").append(col2).append(" ELSE ").append(temp4).append(" END");
		columns.add(col4);
		
		
		
		//add any out fields
		if (!CollectionUtils.isEmpty(flparam.getOutStatistics())) {
			for (IOutStatistic stat : flparam.getOutStatistics()) {
				SQLPart column = new Expression(ENVELOPE_RESULTS).concat(String.format("%s_%s",stat.getStatisticType().toString(), stat.getOutStatisticFieldName()), SQL.PERIOD);
				columns.add(column);
			}
		}
		
		return columns;
	}
	
	/**
	 * Adds the count first when requested, then a single part holding all four extent names; this
	 * path adds no statistic columns.
	 */
	private List<SQLPart> buildSTGeometryColumns(){
		List<SQLPart> parts = new ArrayList<SQLPart>();
		
		if(flparam.isReturnCountOnly()){
			SQLPart count = new CompoundExpression().append(new Expression(ENVELOPE_RESULTS).concat(COUNT_AGGREGATE_ALIAS, SQL.PERIOD));
			parts.add(count);
		}
		
		SQLPart aggrCols = new CompoundExpression().append("minx, miny, maxx, maxy");
		parts.add(aggrCols);
		
		return parts;
	}
	
	/**
	 * Applies the dialect's SDO_MIN_MBR_ORDINATE function to EnvelopeResults.env_agg with the
	 * given dimension index, "1" or "2".
	 */
	private SQLPart getExtentColumn(String index) {
		SQLPart col = new CompoundExpression().append(new Expression(ENVELOPE_RESULTS).concat(ENVELOPE_AGGREGATE_ALIAS, SQL.PERIOD));
		IFunction minMbrOrdinate = dialect.getFunction("SDO_MIN_MBR_ORDINATE");
		return minMbrOrdinate.translate(col, new Expression(index) );
	}
}
