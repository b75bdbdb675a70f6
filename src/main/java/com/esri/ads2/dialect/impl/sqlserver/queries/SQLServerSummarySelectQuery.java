/*
 * Chooses how a SQL Server summary request is built. getInstance returns a GeometryAggregateOuter
 * when extent-only output is requested and the view's geometry field does not use extent fields.
 * Any other request gets an instance of this class, which wraps a SummarySelectQuery and hands
 * every clause to it. The constructor is private, so callers obtain instances only through
 * getInstance.
 */
package com.esri.ads2.dialect.impl.sqlserver.queries;

import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.calculation.ICondition;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.GeometryField;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.core.geometry.Geometry;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Summary query; extent-only requests on geometry without extent fields use a geometry aggregate.
 *
 */
public class SQLServerSummarySelectQuery extends AbstractSelectQuery {


    private SummarySelectQuery summarySelectQuery;

    private SQLServerSummarySelectQuery(
            FunctionDialect dialect,
            IFeatureLayer featureLayer,
            IFeatureLayerParameters flparam,
            Set<ICondition> conditionsToPassDown,
            Map<Geometry, String> allVars)
            throws ADSInternalException {
        super(dialect);
        summarySelectQuery = new SummarySelectQuery(dialect, featureLayer, flparam, conditionsToPassDown, allVars);
        addChildSelectContext("summarySelect", summarySelectQuery );
    }

    /**
     * When the aggregate path is not taken, the request falls to SummarySelectQuery, which
     * computes the extent from mapped extent fields or from per-row envelopes.
     */
    public static AbstractSelectQuery getInstance(
            FunctionDialect dialect,
            IFeatureLayer featureLayer,
            IFeatureLayerParameters flparam,
            Set<ICondition> conditionsToPassDown,
            Map<Geometry, String> allVars) throws ADSInternalException
    {
        if (useGeometryAggregate(featureLayer.getView()) && flparam.isReturnExtentOnly())
            return new GeometryAggregateOuter(dialect, featureLayer, flparam, conditionsToPassDown, allVars);
        else
            return new SQLServerSummarySelectQuery(dialect, featureLayer, flparam, conditionsToPassDown, allVars);
    }

    private static boolean useGeometryAggregate(IAbstractView view) {

        if(view.getGeometryField() != null){
            // The cast requires the view's geometry field to be a GeometryField; any other
            // implementation throws ClassCastException.
            GeometryField geometryField = (GeometryField)view.getGeometryField();

            return geometryField!= null && !geometryField.useExtentFields();
        }
        // A view with no geometry field never takes the aggregate path.
        return false;
    }


    /**
     * Each clause override returns the wrapped query's clause unchanged, so the generated SQL is
     * the wrapped query's.
     */
    @Override
    public List<SQLPart> columns() throws ADSInternalException {
        return summarySelectQuery.columns();
    }

    @Override
    public SQLPart from() throws ADSInternalException {
        return summarySelectQuery.from();
    }

    @Override
    public SQLPart where() throws ADSInternalException {
        return summarySelectQuery.where();
    }

    @Override
    public SQLPart having() throws ADSInternalException {
        return summarySelectQuery.having();
    }

    @Override
    public SQLPart offset() throws ADSInternalException {
        return summarySelectQuery.offset();
    }

    @Override
    public SQLPart limit() throws ADSInternalException {
        return summarySelectQuery.limit();
    }

    @Override
    public List<SQLPart> orderBys() throws ADSInternalException {
        return summarySelectQuery.orderBys();
    }

    @Override
    public List<SQLPart> groupBys() throws ADSInternalException {
        return summarySelectQuery.groupBys();
    }
}
