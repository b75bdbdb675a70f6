package com.esri.ads2.dialect.impl.sqlserver.queries;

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
 * Class that returns an aggregate of all Geometries.
 *
 */
public class GeometryAggregate extends AbstractSelectQuery
{

    /**
     * GeometryAggregateOuter selects this column through its own constant of the same value, so
     * change both together.
     */
    public static final String ENVELOPE_AGGREGATE_ALIAS = "env_agg";
    public static final String COUNT_AGGREGATE_ALIAS = "count";
    /**
     * Used both as the key of the child subquery context and as its FROM alias. getShapeColumn and
     * the statistic columns use the same literal as their qualifier.
     */
    public static final String SUMMARY_ALIAS = "SummaryResults";

    private IFeatureLayer flinfo;
    private IFeatureLayerParameters flparam;

    private final Set<ICondition> conditionsToPassDown;
    private final Map<Geometry, String> allVars;

    /*
     * Where clause set from outside the query.
     */
    private SQLPart whereHack = null;


    /**
     * @param dialect the dialect of the database
     * @param flinfo a wrapper for the feature layer that will be queried against
     * @param flparam a wrapper for the feature layer parameters
     * @param conditionsToPassDown restrictions that can apply to sub queries
     * @param allVars variables declared in the subquery
     * @throws ADSInternalException when no geometry field is found
     */
    public GeometryAggregate(
            FunctionDialect dialect, 
            IFeatureLayer flinfo,
            IFeatureLayerParameters flparam,
            Set<ICondition> conditionsToPassDown,
            Map<Geometry, String> allVars)
            throws ADSInternalException
    {
        super(dialect);
        this.flinfo = flinfo;
        this.flparam = flparam;
        this.conditionsToPassDown = conditionsToPassDown;
        this.allVars = allVars;
        // setParameters runs inside the constructor, so every field it reads is assigned first. It
        // throws when the layer has no geometry field.
        setParameters();
    }

    
    @Override
    public List<SQLPart> columns() throws ADSInternalException
    {
        // Builds a single aggregate row: the envelope first, then the count when requested, then
        // one column per requested statistic.
        List<SQLPart> columns = new ArrayList<>();

        SQLPart shapeColumn = getShapeColumn();
        SQLPart envelopAgg = new CompoundExpression()
                .append("geometry::EnvelopeAggregate")
                .append(SQL.LEFT_BRACKET)
                .append(shapeColumn)
                .append(SQL.RIGHT_BRACKET)
                .append(SQL.AS)
                .append(ENVELOPE_AGGREGATE_ALIAS);
        columns.add(envelopAgg);
        
        // Add count aggregate to the results.
        if(flparam.isReturnCountOnly()){
            SQLPart count = new CompoundExpression()
                    .append(SQL.COUNT)
                    .append(SQL.LEFT_BRACKET)
                    .append(SQL.ASTERISK)
                    .append(SQL.RIGHT_BRACKET)
                    .append(SQL.AS)
                    .append(COUNT_AGGREGATE_ALIAS);
            columns.add(count);
        }
        
        // Add field statistic.
        if(!CollectionUtils.isEmpty(flparam.getOutStatistics())){
            columns.addAll(getFieldStatisticColumns());
        }
        return columns;
    }

    /**
     * Gets the shape column from the sub query.
     * A geography column is converted to a geometry for the envelope aggregate.
     */
    private SQLPart getShapeColumn()
    {
        SQLPart column = new Expression("SummaryResults").concat("shape", SQL.PERIOD);
        IGeometryField fieldDefinition = this.flinfo.getGeometryField();
        String dataType = ((IPropertySet)fieldDefinition.getFieldInfo()).getString("dataType");
        
        // geometry::EnvelopeAggregate accepts geometry values only. A geography shape is therefore
        // rebuilt from its WKB with the same SRID, and other types pass through unchanged.
        if("geography".equalsIgnoreCase(dataType)){
             // create geometry wrapper data type
            IFunction stAsbinary = dialect.getFunction("ST_ASBINARY");
            IFunction stSrid = dialect.getFunction("ST_SRID");
            IFunction stGeomFromWKB = dialect.getFunctionForDataType("geometry", "ST_GeomFromWKB");
            
            column = stGeomFromWKB.translate(stAsbinary.translate(column), stSrid.translate(column));
        }
        
        return column;
    }

    /**
     * Gets the columns for the field statistics
     *
     * @throws ADSInternalException when a statistic type cannot be mapped to a function
     */
    private List<SQLPart> getFieldStatisticColumns() throws ADSInternalException {
        List<SQLPart> columns = new LinkedList<>();

        for (IOutStatistic stat : flparam.getOutStatistics()) {
            
            // Get function for the statistic types.
            IFunction formatter = this.dialect.getFunction(stat.getStatisticType().toString());
                         
            // The statistic type's name is looked up as a dialect function name. A type with no
            // matching function aborts building the whole query.
            if (formatter == null) {
                throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Could not map statistical function: " + 
                        stat.getStatisticType().toString());
            }
                       
            SQLPart column = new Expression("SummaryResults").concat(stat.getOnStatisticField().getName(), SQL.PERIOD);
            
            // The alias joins the type and the field with an underscore; type X on field pop gives
            // X_pop. GeometryAggregateOuter rebuilds the same string to select this column.
            SQLPart agg = formatter.translate(column).append(SQL.AS).append(String.format("%s_%s", 
                        stat.getStatisticType().toString(), stat.getOutStatisticFieldName()));
              
            columns.add(agg);
        }
        return columns;
    }

    @Override
    public SQLPart from() throws ADSInternalException
    {
        return new CompoundExpression()
                .append(SQL.LEFT_BRACKET)
                .append(getResolvedContext(SUMMARY_ALIAS))
                .append(SQL.RIGHT_BRACKET)
                .append(SQL.AS)
                .append(SUMMARY_ALIAS);
    }

    /**
     * This is the only filter applied to the aggregate. The default null means no WHERE clause.
     */
    public void setWhere(SQLPart where)
    {
        this.whereHack = where;
    }


    @Override
    public SQLPart where() throws ADSInternalException
    {
        return whereHack;
    }

    /**
     * Gets the parameters for the query.
     *
     * @throws ADSInternalException when there is an internal problem with the dialect.
     */
    public void setParameters() throws ADSInternalException
    {    
        // Get geometry field.
        if(this.flinfo.getGeometryField() != null){
            // The subquery projects only the fields the parameters need and applies the
            // passed-down conditions. It is registered under SUMMARY_ALIAS so that from() can
            // resolve it.
            Set<IField> requiredFields = FieldOptimizer.minimalFields(flinfo, flparam);

            AbstractSelectQuery childQuery = SubQueryOptimizer.getOptimalSubQuery(
                    this.dialect, 
                    (IView) this.flinfo.getView(),
                    requiredFields,
                    this.conditionsToPassDown, 
                    this.allVars,
                    false);

            addChildSelectContext(SUMMARY_ALIAS, childQuery);
        }else{
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Could not find geometry field.");
        }     
    }
}
