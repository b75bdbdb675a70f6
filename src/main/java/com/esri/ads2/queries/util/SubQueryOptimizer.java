/*
 * Builds the query object that reads the rows under a view or entity and the request parameters
 * for ArcGIS feature layer analytics. getOptimalEntitySubQuery widens the required fields with
 * those used by the view's WHERE and HAVING filters. It then builds an EntitySelectQuery for
 * catalog entities or a FeatureServiceSelectQuery for view entities. The getRendererSubQuery and
 * getOptimalSubQuery entry points all go through getSubQuery. That method tests the view's flags
 * in a fixed order and returns the first matching query shape: SingleEntity, GroupingQuery,
 * SpatialWithSubSelect, or SpatialSelectQuery. The optimalFeatureLayerParameters overloads each
 * collect a de-duplicated set of out-field names for one kind of analysis. getOptimalAdvancedQuery
 * maps an advanced view's type to a query built by the dialect and marks it as a view. All methods
 * are static and keep no state.
 */
package com.esri.ads2.queries.util;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.advancedCapabilities.IBoxPlotParameters;
import com.esri.ads.dialect.advancedCapabilities.IBufferParameters;
import com.esri.ads.dialect.advancedCapabilities.IHistogramParameters;
import com.esri.ads.dialect.advancedCapabilities.ILocateParameters;
import com.esri.ads.dialect.advancedCapabilities.IOLSMatricesParameters;
import com.esri.ads.dialect.advancedCapabilities.IRegressionStatsParameters;
import com.esri.ads.dialect.advancedCapabilities.ITimeSeriesParameters;
import com.esri.ads.dialect.advancedCapabilities.ITrendlineParameters;
import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IAdvancedView;
import com.esri.ads.dialect.featurelayer.ICatalogEntity;
import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.IEntityField;
import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.featurelayer.IView;
import com.esri.ads.dialect.featurelayer.IViewEntity;
import com.esri.ads.dialect.featurelayer.IViewField;
import com.esri.ads.dialect.featurelayer.calculation.ICondition;
import com.esri.ads.dialect.featurelayer.calculation.ILiteral;
import com.esri.ads.dialect.featurelayer.calculation.ITerm;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.GeneratedOIDField;
import com.esri.ads2.ViewFieldInfo;
import com.esri.ads2.arcgis.FeatureLayerParameterBuilder;
import com.esri.ads2.calculation.Condition;
import com.esri.ads2.calculation.Expressions;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.config.ViewQueryConfig;
import com.esri.ads2.queries.impl.EntitySelectQuery;
import com.esri.ads2.queries.impl.FeatureServiceSelectQuery;
import com.esri.ads2.queries.impl.GroupingQuery;
import com.esri.ads2.queries.impl.SingleEntity;
import com.esri.ads2.queries.impl.SpatialSelectQuery;
import com.esri.ads2.queries.impl.SpatialWithSubSelect;
import com.esri.ads2.queries.impl.boxplot.BoxPlotParameters;
import com.esri.ads2.queries.impl.buffer.BufferParameters;
import com.esri.ads2.queries.impl.centroid.CentroidParameters;
import com.esri.ads2.queries.impl.findnearest.FindNearestParameters;
import com.esri.ads2.queries.impl.histogram.HistogramParameters;
import com.esri.ads2.queries.impl.histogram.HistogramRecursiveQuery;
import com.esri.ads2.queries.impl.locate.LocateParameters;
import com.esri.ads2.queries.impl.olsmatrices.OLSMatricesParameters;
import com.esri.ads2.queries.impl.regressionstats.RegressionStatsParameters;
import com.esri.ads2.queries.impl.timeseries.TimeSeriesParameters;
import com.esri.ads2.queries.impl.trendline.TrendlineParameters;
import com.esri.ads2.utils.ViewUtil;
import com.esri.ads2.view.AdvancedView;
import com.esri.ads2.view.View;
import com.esri.ads2.view.viewtypes.AdvancedType;
import com.esri.ads2.view.viewtypes.impl.BoxPlot;
import com.esri.ads2.view.viewtypes.impl.Buffer;
import com.esri.ads2.view.viewtypes.impl.Centroid;
import com.esri.ads2.view.viewtypes.impl.FindNearest;
import com.esri.ads2.view.viewtypes.impl.Histogram;
import com.esri.ads2.view.viewtypes.impl.Locate;
import com.esri.ads2.view.viewtypes.impl.OLSMatrices;
import com.esri.ads2.view.viewtypes.impl.RegressionStats;
import com.esri.ads2.view.viewtypes.impl.TimeSeries;
import com.esri.ads2.view.viewtypes.impl.Trendline;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;

public final class SubQueryOptimizer {

    /**
     * Passed as the string value of setReturnGeometry, which takes text rather than a boolean.
     */
    private static final String FALSE_LITERAL = "false";

    private SubQueryOptimizer() {
    }

    /**
     * The suppression covers the static-analysis rule S107 on parameter count, triggered by this
     * eight-parameter signature.
     */
    @SuppressWarnings("squid:S107")
    public static AbstractSelectQuery getOptimalEntitySubQuery(FunctionDialect dialect, IView view,
                                                               IEntity targetEntity,
                                                               Set<IField> fieldsUsedInView,
                                                               Set<ICondition> inheritedConditions,
                                                               IGeometryField geometryField,
                                                               Map<Geometry, String> variableMap,
                                                               Optional<SQLPart> spatialIndexHint) {

        // A fresh set is used so the caller's fieldsUsedInView is not modified. Adding the fields
        // from the WHERE and HAVING filters ensures the subquery selects every column the outer
        // filters refer to, even ones not listed in the view.
        final Set<IField> requiredFields = new HashSet<>(fieldsUsedInView);
        requiredFields.addAll(Expressions.usedFields(view.getWhereFilter()));
        requiredFields.addAll(Expressions.usedFields(view.getHavingFilter()));

        // Any entity that is not an ICatalogEntity is cast to IViewEntity, which throws
        // ClassCastException for other types. geometryField and spatialIndexHint are used only on
        // the catalog branch.
        if (targetEntity instanceof ICatalogEntity) {
            return catalogEntityTableExpression(dialect, (ICatalogEntity) targetEntity, requiredFields,
                    inheritedConditions, geometryField, variableMap, spatialIndexHint);
        } else {
            return getFeatureServiceTableExpression(dialect, (IViewEntity) targetEntity, requiredFields,
                    inheritedConditions, variableMap);
        }
    }

    /**
     * Turns a view entity into a feature-service request. It reads the minimal out fields,
     * optionally a spatial filter taken from the inherited conditions, and the entity's own
     * filter, which is passed down for evaluation.
     */
    private static AbstractSelectQuery getFeatureServiceTableExpression(
            FunctionDialect dialect,
            IViewEntity targetEntity,
            Set<IField> fieldsInUse,
            Set<ICondition> inheritedConditions,
            Map<Geometry, String> variableMaps) {

        // The set is added to below when the entity filter uses extra fields.
        final Set<IEntityField> mininalFields = FieldOptimizer.minimalFields(targetEntity, fieldsInUse);
        final IAbstractView childView = targetEntity.getView();
        final ICondition filter = targetEntity.getFilter();
        Set<ICondition> conditionsToPassDown = new HashSet<>();
        // These three stay null unless the inherited conditions match the single
        // geometry-versus-literal pattern below.
        Geometry geometry = null;
        String op = null;
        SpatialReference inSr = null;

        // This applies only when there is exactly one inherited condition of the form (geometry
        // field, literal). For example, a condition whose terms are [SHAPE, <polygon literal>]
        // sets geometry to that polygon, op to the condition operator's name, and inSr to SHAPE's
        // spatial reference. With zero, two or more conditions, or any other term layout, no
        // spatial parameters are set. conditionsToPassDown holds only the entity filter.
        if (inheritedConditions.size() == 1) {
            ICondition condition = inheritedConditions.iterator().next();
            ITerm[] terms = condition.getTerms();
            if (terms.length == 2 && terms[0] instanceof IGeometryField && terms[1] instanceof ILiteral) {
                geometry = ((Geometry) ((ILiteral) terms[1]).getValue());
                op = condition.getOperator().getName();
                inSr = ((IGeometryField) terms[0]).getSpatialReference();
            }
        }

        // Fields used by the entity filter are added to the out fields so that the service returns
        // the columns the filter needs.
        if (filter != null) {
            Expressions.usedFields(filter).stream()
                    .filter(field -> field instanceof IEntityField)
                    .map(field -> (IEntityField) field)
                    .forEach(mininalFields::add);
            conditionsToPassDown.add(filter);
        }

        // Geometry fields are left out because geometry is requested through returnGeometry
        // instead. Only IViewField and GeneratedOIDField entries are kept, and each is mapped to
        // its service field id; the cast assumes getFieldInfo returns a ViewFieldInfo.
        final Set<String> outFields = mininalFields.stream().filter(field -> field.getType() != esriFieldType.esriFieldTypeGeometry)
                .filter(field -> field instanceof IViewField || field instanceof GeneratedOIDField)
                .map(field -> ((ViewFieldInfo) field.getFieldInfo()).getFieldId())
                .collect(Collectors.toSet());

        //include statics fields in out fields if static fields exist
        if (childView instanceof IAdvancedView) {
            // Advanced child views add every declared field by name, beside the ids collected
            // above.
            for (IField staticField : childView.getFields()) {
                outFields.add(staticField.getName());
            }
        }

        // Geometry is returned only if some minimal field is a geometry field; the result becomes
        // the string "true" or "false".
        final boolean isSpatial = mininalFields.stream().anyMatch(field -> field.getType() == esriFieldType.esriFieldTypeGeometry);
        IFeatureLayerParameters parameters;
        // geometry and op are assigned together above, so normally either both are set or neither
        // is. The spatial branch also passes the input spatial reference.
        if ((geometry != null) && (op != null)) {
            parameters = new FeatureLayerParameterBuilder(childView)
                    .setOutFields(new ArrayList<>(outFields))
                    .setReturnGeometry(Boolean.toString(isSpatial))
                    .setGeometry(geometry)
                    .setSpatialRel(op)
                    .setInSr(inSr)
                    .build();
        } else {
            parameters = new FeatureLayerParameterBuilder(childView)
                    .setOutFields(new ArrayList<>(outFields))
                    .setReturnGeometry(Boolean.toString(isSpatial))
                    .build();
        }

        // The request parameters and the child view are bundled into a config that
        // FeatureServiceSelectQuery consumes.
        final ViewQueryConfig viewQueryConfig = new ViewQueryConfig(dialect, childView, parameters);
        return new FeatureServiceSelectQuery(viewQueryConfig, conditionsToPassDown, variableMaps);
    }

    private static AbstractSelectQuery catalogEntityTableExpression(FunctionDialect dialect,
                                                                    ICatalogEntity targetEntity,
                                                                    Set<IField> virtualViewFields,
                                                                    Set<ICondition> inheritedConditions,
                                                                    IGeometryField geometryField,
                                                                    Map<Geometry, String> variableMaps,
                                                                    Optional<SQLPart> spatialIndexHint) {

        // Fields are reduced to those the entity needs, and the rest of the arguments go straight
        // to EntitySelectQuery unchanged.
        final Set<IEntityField> mininalFields = FieldOptimizer.minimalFields(targetEntity, virtualViewFields);
        return new EntitySelectQuery(dialect, targetEntity, mininalFields,
                inheritedConditions, geometryField, variableMaps, spatialIndexHint);
    }

    /**
     * Used by renderer to get subQuery
     *
     * @param dialect            dialect
     * @param view               view
     * @param requiredFields     requiredFields
     * @param inheritedConditions inheritedConditions
     * @param limit              limit
     * @return result
     */
    public static AbstractSelectQuery getRendererSubQuery(
            FunctionDialect dialect,
            IView view,
            Set<IField> requiredFields,
            Set<ICondition> inheritedConditions,
            Map<Geometry, String> variableMap,
            Integer limit
    ) {
        // Renderer queries pass the row limit through and never request a table hint.
        return getSubQuery(dialect, view, requiredFields, inheritedConditions, variableMap, limit, false);
    }


    public static AbstractSelectQuery getOptimalSubQuery(FunctionDialect dialect, IView view,
                                                         Set<IField> requiredFields,
                                                         Set<ICondition> inheritedConditions,
                                                         Map<Geometry, String> variableMap) {
        // This overload uses no limit and no table hint.
        return getSubQuery(dialect, view, requiredFields, inheritedConditions, variableMap, null, false);
    }

    public static AbstractSelectQuery getOptimalSubQuery(FunctionDialect dialect, IView view,
                                                         Set<IField> requiredFields,
                                                         Set<ICondition> inheritedConditions,
                                                         Map<Geometry, String> variableMap,
                                                         boolean isTableHintable) {
        return getSubQuery(dialect, view, requiredFields, inheritedConditions, variableMap, null, isTableHintable);
    }

    /**
     * The order of the checks matters. Each later branch relies on the earlier ones having failed,
     * and each query receives its own copies of the field and condition sets.
     */
    private static AbstractSelectQuery getSubQuery(FunctionDialect dialect, IView view,
                                                   Set<IField> requiredFields,
                                                   Set<ICondition> inheritedConditions,
                                                   Map<Geometry, String> variableMap,
                                                   Integer limit, boolean isTableHintable) {

        // isReturnGeometry requires the view to have a geometry field and the caller to have asked
        // for it. hasSpatialFilter is true if any inherited condition is spatial.
        final boolean isOIDCalculated = ViewUtil.isOIDFieldCalculated(view);
        final boolean isAggregated = ViewUtil.hasAggregatedField(view);
        final boolean isSingleEntity = ViewUtil.isSingleEntity(view);
        final boolean isReturnGeometry = view.getGeometryField() != null && requiredFields.contains(view.getGeometryField());
        final boolean hasSpatialFilter = inheritedConditions.stream().anyMatch(Condition::isSpatial);

        //If view is a single entity with neither calculated oid nor aggregation, get single entity sub query
        if (!isOIDCalculated && isSingleEntity && !isAggregated) {
            // This is the simplest case: one entity with a stored OID and no aggregation,
            // regardless of geometry or spatial filters.
            return new SingleEntity(dialect, view, new HashSet<>(requiredFields),
                    new HashSet<>(inheritedConditions), variableMap, limit, isTableHintable);
        }

        //If geometry isn't returned and there is no spatial filter or oid field is neither calculated nor aggregated, get grouping sub query
        if (!isReturnGeometry &&
                (!hasSpatialFilter || (!isOIDCalculated && !isAggregated))) {
            // For example, an aggregated view with a spatial filter and no geometry output fails
            // the inner test because hasSpatialFilter is true and isAggregated is true, so it
            // skips grouping and falls through to a spatial query.
            return new GroupingQuery(dialect, view, new HashSet<>(requiredFields),
                    new HashSet<>(inheritedConditions), variableMap, limit, isTableHintable);
        }

        //If dialect supports spatial sub selects, there is no spatial filter and no extent fields, get spatial_with_subselect sub query
        if (dialect.supportsSpatialSubSelect() && !hasSpatialFilter &&
                MapUtils.isEmpty(view.getGeometryField().getExtentFields())) {
            // To reach the extent check, hasSpatialFilter must be false, which means the grouping
            // branch failed only because isReturnGeometry was true. So getGeometryField() is
            // non-null at that check.
            return new SpatialWithSubSelect(dialect, view,
                    new HashSet<>(requiredFields), new HashSet<>(inheritedConditions), variableMap, limit, isTableHintable);
        }

        //otherwise get the spatial query
        return new SpatialSelectQuery(dialect, view, new HashSet<>(requiredFields),
                new HashSet<>(inheritedConditions), variableMap, limit, isTableHintable);
    }


    /**
     * Requests the time field, every group-by field and every statistic's source field, without
     * geometry. The set removes names that appear in more than one role.
     */
    public static IFeatureLayerParameters optimalFeatureLayerParameters(IAbstractView featureLayer, ITimeSeriesParameters timeSeriesParameters) {
        final Set<String> outFields = new HashSet<>();
        outFields.add(timeSeriesParameters.getField().getName());
        timeSeriesParameters.getGroupByFields().stream().forEach(field -> outFields.add(field.getName()));
        timeSeriesParameters.getStatistics().stream().map(iOutStatistic -> iOutStatistic.getOnStatisticField().getName()).forEach(outFields::add);

        return new FeatureLayerParameterBuilder(featureLayer)
                .setReturnGeometry(FALSE_LITERAL)
                .setOutFields(new ArrayList<>(outFields))
                .build();

    }

    /**
     * The category field is optional and is skipped when null. The value field is always
     * requested.
     */
    public static IFeatureLayerParameters optimalFeatureLayerParameters(IAbstractView featureLayer,
                                                                        IBoxPlotParameters boxPlotParameters) {
        final Set<String> outFields = new HashSet<>();
        if (boxPlotParameters.getCategoryField() != null) {
            outFields.add(boxPlotParameters.getCategoryField().getName());
        }
        outFields.add(boxPlotParameters.getValueField().getName());


        return new FeatureLayerParameterBuilder(featureLayer)
                .setReturnGeometry(FALSE_LITERAL)
                .setOutFields(new ArrayList<>(outFields))
                .build();
    }

    /**
     * Requests the latitude and longitude fields plus any additional fields, without geometry.
     * featureLayer must be a View or the cast throws.
     */
    public static IFeatureLayerParameters optimalFeatureLayerParameters(IAbstractView featureLayer,
                                                                        ILocateParameters locateParameters) {
        final Set<String> outFields = new HashSet<>();
        outFields.add(locateParameters.getLatField().getName());
        outFields.add(locateParameters.getLonField().getName());
        locateParameters.getAdditionalFields().forEach(f -> outFields.add(f.getName()));

        View v = (View) featureLayer;

        return new FeatureLayerParameterBuilder(v)
                .setReturnGeometry(FALSE_LITERAL)
                .setOutFields(new ArrayList<>(outFields)).build();
    }

    /**
     * This is the only overload here that returns geometry. The view's object-id field is always
     * added to the additional fields.
     */
    public static IFeatureLayerParameters optimalFeatureLayerParameters(IAbstractView featureLayer,
                                                                        IBufferParameters bufferParameters) {
        final Set<String> outFields = new HashSet<>();
        bufferParameters.getAdditionalFields().forEach(f -> outFields.add(f.getName()));

        View v = (View) featureLayer;
        outFields.add(v.getObjectIdField().getName());

        return new FeatureLayerParameterBuilder(v)
                .setReturnGeometry("true")
                .setOutFields(new ArrayList<>(outFields))
                .build();
    }

    /**
     * Both histogram overloads request only the binned field. Java picks between them by the
     * argument's static type, IAbstractView or IFeatureLayer.
     */
    public static IFeatureLayerParameters optimalFeatureLayerParameters(IAbstractView abstractView,
                                                                        IHistogramParameters histogramParameters) {
        final Set<String> outFields = new HashSet<>();
        outFields.add(histogramParameters.getField().getName());

        return new FeatureLayerParameterBuilder(abstractView)
                .setReturnGeometry(FALSE_LITERAL)
                .setOutFields(new ArrayList<>(outFields)).build();
    }

    public static IFeatureLayerParameters optimalFeatureLayerParameters(IFeatureLayer featureLayer,
                                                                        IHistogramParameters histogramParameters) {
        final Set<String> outFields = new HashSet<>();
        outFields.add(histogramParameters.getField().getName());
        return new FeatureLayerParameterBuilder(featureLayer)
                .setReturnGeometry(FALSE_LITERAL)
                .setOutFields(new ArrayList<>(outFields)).build();
    }

    /**
     * Requests the X and Y fields and adds a WHERE clause that removes rows where either field is
     * null. For X=a and Y=b the clause is "a IS NOT NULL " + SQL.AND + " b IS NOT NULL ", with the
     * field names inserted unquoted.
     */
    public static IFeatureLayerParameters optimalFeatureLayerParameters(IAbstractView featureLayer,
                                                                        ITrendlineParameters trendlineParameters) {
        final Set<String> outFields = new HashSet<>();
        outFields.add(trendlineParameters.getXField().getName());
        outFields.add(trendlineParameters.getYField().getName());

        View v = (View) featureLayer;
        //add where clause to filter NULLs
        StringBuilder where = new StringBuilder();
        where.append(trendlineParameters.getXField().getName())
                .append(" IS NOT NULL ")
                .append(SQL.AND)
                .append(" ")
                .append(trendlineParameters.getYField().getName())
                .append(" IS NOT NULL ");
        return new FeatureLayerParameterBuilder(v)
                .setOutFields(new ArrayList<>(outFields))
                .setReturnGeometry(FALSE_LITERAL)
                .setWhere(where.toString())
                .build();
    }


    /**
     * Requests the dependent field and every explanatory field, de-duplicated by name.
     */
    public static IFeatureLayerParameters optimalFeatureLayerParameters(IAbstractView featureLayer,
                                                                        IOLSMatricesParameters olsParameters) {
        final Set<String> outFields = new HashSet<>();
        outFields.add(olsParameters.getYField().getName());
        outFields.addAll(olsParameters.getXFields().stream().map(IField::getName).collect(Collectors.toList()));

        return new FeatureLayerParameterBuilder(featureLayer)
                .setReturnGeometry(FALSE_LITERAL)
                .setOutFields(new ArrayList<>(outFields))
                .build();
    }

    /**
     * Like the OLS case, but it also requests the view's object-id field, which requires
     * featureLayer to be a View.
     */
    public static IFeatureLayerParameters optimalFeatureLayerParameters(IAbstractView featureLayer,
                                                                        IRegressionStatsParameters regressionStatsParameters) {
        final Set<String> outFields = new HashSet<>();
        View v = (View) featureLayer;
        outFields.add(v.getObjectIdField().getName());
        outFields.add(regressionStatsParameters.getYField().getName());
        outFields.addAll(regressionStatsParameters.getXFields().stream().map(IField::getName).collect(Collectors.toList()));

        return new FeatureLayerParameterBuilder(featureLayer)
                .setReturnGeometry(FALSE_LITERAL)
                .setOutFields(new ArrayList<>(outFields))
                .build();
    }

    /**
     * pView must be an AdvancedView. Its type selects the parameter class and the dialect method,
     * and each builder receives the nested view that the advanced view wraps.
     */
    public static AbstractSelectQuery getOptimalAdvancedQuery(FunctionDialect dialect, IAbstractView pView) {
        AbstractSelectQuery query = null;
        AdvancedView view = (AdvancedView) pView;
        IAbstractView nestedView = view.getView();
        AdvancedType viewType = view.getViewType();
        switch (viewType.getType()) {
            case HISTOGRAM:
                query = new HistogramRecursiveQuery(dialect, new HistogramParameters((Histogram) viewType), nestedView);
                break;
            case TIMESERIES:
                query = dialect.getTimeSeriesQuery(new TimeSeriesParameters((TimeSeries) viewType), nestedView);
                break;
            case BOXPLOT:
                query = dialect.getBoxPlotQuery(new BoxPlotParameters((BoxPlot) viewType), nestedView);
                break;
            case LOCATE:
                query = dialect.getLocateQuery(new LocateParameters((Locate) viewType), nestedView);
                break;
            case BUFFER:
                query = dialect.getBufferQuery(new BufferParameters((Buffer) viewType), nestedView);
                break;
            case FINDNEAREST:
                // Find-nearest needs a second view, which is looked up through the advanced view
                // by the id that the parameters report.
                FindNearestParameters fnparam = new FindNearestParameters((FindNearest) viewType, nestedView);
                query = dialect.getFindNearestQuery(fnparam, nestedView, view.getView(fnparam.getToViewId()));
                break;
            case REGRESSION:
                query = dialect.getTrendlineQuery(new TrendlineParameters((Trendline) viewType), nestedView);
                break;
            case OLSMATRICES:
                query = dialect.getOLSQuery(new OLSMatricesParameters((OLSMatrices) viewType), nestedView);
                break;
            case REGRESSIONSTATISTICS:
                query = dialect.getRegressionStatsQuery(new RegressionStatsParameters((RegressionStats) viewType), nestedView);
                break;
            case CENTROID:
                query = dialect.getCentroidQuery(new CentroidParameters((Centroid) viewType), nestedView);
                break;
            default:
                break;
        }
        // This is reached both for an unlisted type and when a dialect method returns null. Both
        // cases raise the same internal error.
        if (query == null) {
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "unsupported advanced query type");
        }
        // Every returned query is flagged as a view, after the null check.
        query.isView = true;
        return query;
    }
}
