/*
 * Builds a select that aggregates over a subquery of the layer's view, producing COUNT(*) and/or
 * four extent columns in the order xmin, ymin, xmax, ymax. The constructor picks an optimised
 * subquery and registers it as "summaryBase". from() wraps the resolved subquery in brackets under
 * the alias SummaryResults, and every extent column refers to that alias. The extent comes from
 * stored extent columns when the geometry field maps them, otherwise from the envelope of the
 * shape column.
 */
package com.esri.ads2.dialect.impl.oracle.queries;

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
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.util.FieldOptimizer;
import com.esri.ads2.queries.util.SubQueryOptimizer;
import com.esri.core.geometry.Geometry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SummarySelectQuery2 extends AbstractSelectQuery
{
    public static final String COUNT_ALIAS = "count";
    public static final String SUMMARY_RESULTS_ALIAS  = "SummaryResults";
    public static final String XMIN = "xmin";
    public static final String YMIN = "ymin";
    public static final String XMAX = "xmax";
    public static final String YMAX = "ymax";


    /**
     * Read by columns() to decide which aggregate columns to emit.
     */
    private IFeatureLayerParameters parameters;
    private final IFeatureLayer featureLayer;

    public SummarySelectQuery2(FunctionDialect dialect,
                              IFeatureLayer featureLayer,
                              IFeatureLayerParameters parameters,
                              Set<ICondition> conditionsToPassDown,
                              Map<Geometry, String> allVars)
    {
        super(dialect);
        setParameters(parameters);

        this.featureLayer = featureLayer;     

        // The minimal field set reaches only the plain-view optimizer; an advanced view is
        // optimised from the view alone, and the passed-down conditions are copied into a fresh
        // set before being handed over.
        Set<IField> minFields = FieldOptimizer.minimalFields(featureLayer, parameters);
        AbstractSelectQuery optimalSubQuery;
        if (featureLayer.getView() instanceof IAdvancedView)
            optimalSubQuery = SubQueryOptimizer.getOptimalAdvancedQuery(dialect, featureLayer.getView());
        else
            optimalSubQuery = SubQueryOptimizer.getOptimalSubQuery(dialect, (IView)featureLayer.getView(), minFields, new HashSet<>(conditionsToPassDown), allVars);
        // from() resolves this same key, so the two names must stay equal.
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

        // Both flags may be set, giving COUNT(*) followed by the four extent columns; with neither
        // set the list is empty.
        if (parameters.isReturnCountOnly())
        {
            SQLPart count = new CompoundExpression()
                .append( SQL.COUNT )
                .append( SQL.LEFT_BRACKET )
                .append( SQL.ASTERISK )
                .append( SQL.RIGHT_BRACKET )
            ;
            columns.add(count);
        }

        if (parameters.isReturnExtentOnly())
            columns.addAll(getExtentColumns());

        return columns;
    }

    @Override
    public SQLPart from()
    {
        // Produces "( subquery ) SummaryResults"; the alias is required because the extent columns
        // qualify their columns with it.
        return new CompoundExpression()
            .append( SQL.LEFT_BRACKET )
            .append( getResolvedContext("summaryBase") )
            .append( SQL.RIGHT_BRACKET )
            .append( SUMMARY_RESULTS_ALIAS );
    }

    @Override
    public SQLPart where()
    {
        // No outer filter is applied; the only conditions this class receives are passed to the
        // subquery in the constructor.
        return null;
    }    


    /**
     * A non-null extent-field map selects MIN/MAX over the stored columns; otherwise the extent is
     * computed from the geometry.
     */
    protected List<SQLPart> getExtentColumns()
    {
        IGeometryField geometryField = this.featureLayer.getGeometryField();
        if (geometryField.getExtentFields() != null)
            return constructReferencedExtentFields();
        return constructDefaultExtentAggregates(geometryField);
    }

    /**
     * All four esriExtentField keys must be present in the map, since each lookup is dereferenced
     * directly.
     */
    private List<SQLPart> constructReferencedExtentFields()
    {
        List<SQLPart> columns = new ArrayList<>();
        IFunction min = dialect.getFunction("MIN");
        IFunction max = dialect.getFunction("MAX");
        IGeometryField geometryField = this.featureLayer.getGeometryField();
        Map<esriExtentField, IEntityField> extentFields = geometryField.getExtentFields();
        columns.add(this.aggregateExtentField(min, extentFields.get(esriExtentField.XMIN).getName()));
        columns.add(this.aggregateExtentField(min, extentFields.get(esriExtentField.YMIN).getName()));
        columns.add(this.aggregateExtentField(max, extentFields.get(esriExtentField.XMAX).getName()));
        columns.add(this.aggregateExtentField(max, extentFields.get(esriExtentField.YMAX).getName()));
        return columns;
    }

    private List<SQLPart> constructDefaultExtentAggregates(IGeometryField geometryField)
    {
        List<SQLPart> columns = new ArrayList<>();
        IFunction stEnvelope = this.dialect.getFunctionForDataType(geometryField, "ST_ENVELOPE");
        IFunction stY = this.dialect.getFunctionForDataType(geometryField, "ST_Y");
        IFunction stX = this.dialect.getFunctionForDataType(geometryField, "ST_X");
        IFunction min = this.dialect.getFunction("MIN");
        IFunction max = this.dialect.getFunction("MAX");

        // The subquery must expose a column named shape, as the envelope is taken from
        // SummaryResults.shape.
        SQLPart expr = new CompoundExpression().append(SUMMARY_RESULTS_ALIAS + ".shape");
        // The envelope expression is built once and embedded in all four columns.
        expr = stEnvelope.translate(expr);
        // Envelope point 1 is the lower-left corner, point 3 the upper-right corner
        columns.add(this.getDefaultExtentColumn(expr, min, stX, "1"));
        columns.add(this.getDefaultExtentColumn(expr, min, stY, "1"));
        columns.add(this.getDefaultExtentColumn(expr, max, stX, "3"));
        columns.add(this.getDefaultExtentColumn(expr, max, stY, "3"));
        return columns;
    }

    /**
     * The String argument is a column name, not an alias; it is qualified, prefixed with
     * SummaryResults and a period, and wrapped in the given MIN or MAX.
     */
    private SQLPart aggregateExtentField(IFunction minOrMax, String alias)
    {
        SQLPart column = new CompoundExpression();
        column.append(minOrMax.translate(new Expression(SUMMARY_RESULTS_ALIAS).concat(this.qualifyUtil.qualify(alias), SQL.PERIOD)));
        return column;
    }

    /**
     * Nests the calls inside out: ST_POINTN(expr, index), then ST_X or ST_Y, then MIN or MAX, as
     * in MAX(ST_Y(ST_POINTN(envelope, 3))) for ymax.
     */
    protected SQLPart getDefaultExtentColumn(SQLPart expr, IFunction minOrMax, IFunction xOrY, String index)
    {
        IFunction stPointn = this.dialect.getFunction("ST_POINTN");
        SQLPart pointExpr = stPointn.translate(expr, new Expression(index));
        pointExpr = xOrY.translate(pointExpr);
        pointExpr = minOrMax.translate(pointExpr);
        return pointExpr;
    }

}
