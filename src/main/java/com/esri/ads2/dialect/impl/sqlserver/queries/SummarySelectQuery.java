/*
 * Builds a SQL Server select that returns a row count, an extent, or both, over the rows of a
 * feature layer's view. The constructor picks a subquery from SubQueryOptimizer and registers it
 * as summaryBase. from() wraps that subquery as the derived table SummaryResults, and columns()
 * aggregates over it. When the geometry field maps explicit extent fields, the extent comes from
 * MIN and MAX over those fields. Otherwise it comes from MIN and MAX of corner coordinates of each
 * row's ST_ENVELOPE.
 */
package com.esri.ads2.dialect.impl.sqlserver.queries;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.featurelayer.IAdvancedView;
import com.esri.ads.dialect.featurelayer.IEntityField;
import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.featurelayer.IView;
import com.esri.ads.dialect.featurelayer.calculation.ICondition;
import com.esri.ads.dialect.featurelayer.esriExtentField;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.dialect.functions.QualifyFunction;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.util.FieldOptimizer;
import com.esri.ads2.queries.util.SubQueryOptimizer;
import com.esri.core.geometry.Geometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Summary select query that generates the count and envelope query.
 *
 */
public class SummarySelectQuery extends AbstractSelectQuery
{

    // ---------------------------------------------------------------------------
    //  Static Members
    // ---------------------------------------------------------------------------
    
    private static final String SUMMARY_RESULTS_ALIAS = "SummaryResults";
    /**
     * These names are not referenced in this class. The extent columns built here carry no aliases
     * and come out in xmin, ymin, xmax, ymax order.
     */
    public static final String XMIN = "xmin";
    public static final String YMIN = "ymin";
    public static final String XMAX = "xmax";
    public static final String YMAX = "ymax";

    // ---------------------------------------------------------------------------
    //  Private Members
    // ---------------------------------------------------------------------------
    private final IFeatureLayer featureLayer;
    private IFeatureLayerParameters parameters;

    /**
     * @param dialect the dialect of the database
     * @param featureLayer a wrapper for the feature layer that will be queried against
     * @param parameters a wrapper for the feature layer parameters
     * @param conditionsToPassDown restrictions that can apply to sub queries
     * @param allVars variables declared in the subquery
     */
    public SummarySelectQuery(FunctionDialect dialect,
                              IFeatureLayer featureLayer,
                              IFeatureLayerParameters parameters,
                              Set<ICondition> conditionsToPassDown,
                              Map<Geometry, String> allVars)
    {
        super(dialect);
        setParameters(parameters);
        this.featureLayer = featureLayer;

        // Computed for every view, but passed on only for views that are not advanced.
        Set<IField> minFields = FieldOptimizer.minimalFields(featureLayer, parameters);
        AbstractSelectQuery optimalSubQuery;
        
        // An advanced view gets its query from getOptimalAdvancedQuery, which receives only the
        // dialect and view. The minimal fields, pass-down conditions and variables therefore do
        // not narrow it.
        if(featureLayer.getView() instanceof IAdvancedView) {
    		optimalSubQuery = SubQueryOptimizer.getOptimalAdvancedQuery(dialect, featureLayer.getView());
        } else {        
	        optimalSubQuery = SubQueryOptimizer.getOptimalSubQuery(
	        		dialect, 
	        		(IView) featureLayer.getView(), 
	        		minFields,
	                conditionsToPassDown, 
	                allVars);
        }

        // The name summaryBase must match the one that from() resolves.
        addChildSelectContext("summaryBase", optimalSubQuery);
    }

    private void setParameters(IFeatureLayerParameters parameters)
    {
        this.parameters = parameters;
    }

    
    @Override
    public List<SQLPart> columns()
    {
        ArrayList<SQLPart> columns = new ArrayList<>();
        
        // COUNT(*) is placed before the extent columns, and neither carries an alias. With neither
        // flag set, the list is empty.
        if(parameters.isReturnCountOnly()){
            SQLPart count = new CompoundExpression()
                    .append(SQL.COUNT)
                    .append(SQL.LEFT_BRACKET)
                    .append(SQL.ASTERISK)
                    .append(SQL.RIGHT_BRACKET);
            columns.add(count);
        }
        if(parameters.isReturnExtentOnly()){
            columns.addAll(getExtentColumns());
        }

        return columns;
    }

    
    @Override
    public SQLPart from()
    {
        return new CompoundExpression()
                .append(SQL.LEFT_BRACKET)
                .append(this.getResolvedContext("summaryBase"))
                .append(SQL.RIGHT_BRACKET)
                .append(SQL.AS)
                .append(SUMMARY_RESULTS_ALIAS);
    }

    
    protected List<SQLPart> getExtentColumns()
    {
        IGeometryField geometryField = featureLayer.getGeometryField();
        // if they are explicitly mapped, use the explicit aggregate
        if(geometryField.getExtentFields() != null){
            return constructReferencedExtentFields();
        }else {
            return constructDefaultExtentAggregates();
        }
    }

    /**
     * Builds MIN over the mapped xmin and ymin fields and MAX over the xmax and ymax fields, in
     * that order.
     */
    private List<SQLPart> constructReferencedExtentFields()
    {
        List<SQLPart> columns = new ArrayList<>();
        IFunction min = dialect.getFunction("MIN");
        IFunction max = dialect.getFunction("MAX");

        IGeometryField geometryField = featureLayer.getGeometryField();
        Map<esriExtentField, ? extends IEntityField> extentFields = geometryField.getExtentFields();

        // All four keys must be present in the map; a missing key makes get return null, and
        // getName then throws NullPointerException.
        columns.add(aggregateExtentField(min, extentFields.get(esriExtentField.XMIN).getName()));
        columns.add(aggregateExtentField(min, extentFields.get(esriExtentField.YMIN).getName()));
        columns.add(aggregateExtentField(max, extentFields.get(esriExtentField.XMAX).getName()));
        columns.add(aggregateExtentField(max, extentFields.get(esriExtentField.YMAX).getName()));
        return columns;
    }

    private List<SQLPart> constructDefaultExtentAggregates()
    {
        List<SQLPart> columns = new ArrayList<>();

        IFunction stEnvelope = dialect.getFunction("ST_ENVELOPE");
        IFunction stY = dialect.getFunction("ST_Y");
        IFunction stX = dialect.getFunction("ST_X");
        IFunction min = dialect.getFunction("MIN");
        IFunction max = dialect.getFunction("MAX");

        // The literal must stay equal to SUMMARY_RESULTS_ALIAS, which from() uses for the derived
        // table.
        SQLPart expr = new CompoundExpression().append("SummaryResults.shape");  // Subquery alias is SummaryResults.
        expr = stEnvelope.translate(expr);

        // ST_ENVELOPE is taken per row, then point 1 is paired with MIN and point 3 with MAX. With
        // two rows whose point 1 x values are 2 and 5 and whose point 3 x values are 4 and 9, the
        // columns give xmin 2 and xmax 9.
        columns.add(getDefaultExtentColumn(expr, min, stX, "1"));
        columns.add(getDefaultExtentColumn(expr, min, stY, "1"));
        columns.add(getDefaultExtentColumn(expr, max, stX, "3"));
        columns.add(getDefaultExtentColumn(expr, max, stY, "3"));

        return columns;
    }

    private SQLPart aggregateExtentField(IFunction minOrMax, String alias)
    {
        SQLPart column = new CompoundExpression();
        QualifyFunction qualifyFunction = dialect.getQualifyFunction();
        // The parameter holds a column name, not an alias. It is qualified by the dialect,
        // prefixed with SummaryResults, and then wrapped in the MIN or MAX call.
        column.append(minOrMax.translate(new Expression(SUMMARY_RESULTS_ALIAS).concat(qualifyFunction.qualify(alias), SQL.PERIOD)));
        return column;
    }

    protected SQLPart getDefaultExtentColumn(SQLPart expr, IFunction minOrMax, IFunction xOrY, String index)
    {
        IFunction stPointn = dialect.getFunction("ST_POINTN");

        // Nests the calls innermost first, giving minOrMax(xOrY(ST_POINTN(expr, index))) in the
        // dialect's spelling.
        SQLPart pointExpr = stPointn.translate(expr, new Expression(index));
        pointExpr = xOrY.translate(pointExpr);
        pointExpr = minOrMax.translate(pointExpr);
        return pointExpr;
    }

}
