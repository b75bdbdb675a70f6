/*
 * Works out the smallest set of fields a query needs, so that only those columns are requested.
 * For feature layer queries, the request flags choose one of four field sets in a fixed
 * precedence. Each set is built from shared helpers for the where clause, object ids, ordering and
 * geometry, and the layer variant adds time fields. Other variants handle classification requests
 * and narrow the used fields down to the columns of one entity. All methods are static, and each
 * public method returns a new mutable set.
 */
package com.esri.ads2.queries.util;

import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IAdvancedView;
import com.esri.ads.dialect.featurelayer.ICalculatedField;
import com.esri.ads.dialect.featurelayer.IClassificationDefinition;
import com.esri.ads.dialect.featurelayer.IClassificationParameters;
import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.IEntityField;
import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.featurelayer.IView;
import com.esri.ads2.calculation.Expressions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

public class FieldOptimizer {

    private FieldOptimizer()
    {
         
    }
    /**
     * Collects the fields of targetEntity that are needed to produce the
     * given fields, including those referenced by calculated fields.
     *
     * @param targetEntity the entity whose fields are collected
     * @param fieldsInUse the fields to be produced
     * @return the entity fields of targetEntity in use
     */
    public static Set<IEntityField> minimalFields(IEntity targetEntity, Set<IField> fieldsInUse) {
        List<IField> allViewFields = new ArrayList<>(fieldsInUse);
        Set<IEntityField> targetFields = new HashSet<>();
        // Fields of other entities are ignored, as are fields that are neither entity nor
        // calculated fields. For a calculated field, only the referenced entity fields that belong
        // to targetEntity are kept. The HashSet collapses a column referenced by several fields
        // into one entry.
        for (IField field : allViewFields) {
            if (field instanceof IEntityField && ((IEntityField) field).getEntity().equals(targetEntity)) {
                targetFields.add((IEntityField) field);
            } else if (field instanceof ICalculatedField) {
                List<IEntityField> fieldsFromCalc = Expressions.listEntityFields((ICalculatedField) field);
                fieldsFromCalc.stream()
                        .filter(entityField -> entityField.getEntity().equals(targetEntity))
                        .forEach(targetFields::add);
            }
        }
        return targetFields;
    }

    public static Set<IField> minimalFields(IFeatureLayer layer, IFeatureLayerParameters parameters) {
        Set<IField> minFields = minimalFields(layer.getView(), parameters);

        // Time fields are needed only when the request has a non-empty time filter and the layer
        // has time info, and either end may be absent. They are added to the set returned by the
        // view variant, which is always a fresh HashSet.
        if (!CollectionUtils.isEmpty(parameters.getTimeFilter()) && layer.getTimeInfo() != null) {
            if (layer.getTimeInfo().getStartTimeField() != null) {
                minFields.add(layer.getTimeInfo().getStartTimeField());
            }
            if (layer.getTimeInfo().getEndTimeField() != null) {

                minFields.add(layer.getTimeInfo().getEndTimeField());
            }
        }
        return minFields;
    }

    private static Set<IField> fieldsForWhereParam(IFeatureLayerParameters parameters) {
        final Set<IField> minimalFields = new HashSet<>();
        if (parameters.getWhere() != null) {
            minimalFields.addAll(Expressions.usedFields(parameters.getWhere()));
        }
        return minimalFields;
    }

    private static Set<IField> fieldForObjectIdsParam(IAbstractView view, IFeatureLayerParameters parameters) {
        final Set<IField> minimalFields = new HashSet<>();
        if (!CollectionUtils.isEmpty(parameters.getObjectIds())) {
            // Object ids are filtered on the view's object id field, so that field is required
            // whenever ids are supplied.
            minimalFields.add(view.getObjectIdField());
        }
        return minimalFields;
    }

    private static Set<IField> minGeometryFields(IAbstractView view) {
        final Set<IField> minimalFields = new HashSet<>();
        IGeometryField geometryField = view.getGeometryField();
        if (geometryField != null) {
            minimalFields.add(geometryField);
            // The geometry field brings along every extent field mapped to it, when it has any.
            if ((geometryField.getExtentFields() != null)) {
                minimalFields.addAll(geometryField.getExtentFields().values());
            }
        }
        return minimalFields;
    }

    private static Set<IField> fieldsForOrderByParam(IFeatureLayerParameters parameters) {
        final Set<IField> minimalFields = new HashSet<>();
        // An order-by entry without a field orders on a statistic, so the statistic's input field
        // is required instead.
        if (!CollectionUtils.isEmpty(parameters.getOrderByFields())) {
            minimalFields.addAll(parameters.getOrderByFields().stream()
                    .map(iOrderBy -> iOrderBy.getField() != null ? iOrderBy.getField() : iOrderBy.getOutStatistic().getOnStatisticField())
                    .collect(Collectors.toList()));
        }
        return minimalFields;
    }

    /**
     * Fields every query shape needs for filtering: those used in the where clause, plus the
     * object id field when object ids are given.
     */
    private static Set<IField> standardFilterFields(IAbstractView view, IFeatureLayerParameters parameters) {
        final Set<IField> minimalFields = new HashSet<>();
        minimalFields.addAll(fieldsForWhereParam(parameters));
        minimalFields.addAll(fieldForObjectIdsParam(view, parameters));
        return minimalFields;
    }

    private static Set<IField> countOrExtentMinFields(IAbstractView view, IFeatureLayerParameters parameters) {
        // Returns an immutable empty set when neither count nor extent is requested, which
        // minimalFields(view) reads as "not this case".
        if (!parameters.isReturnCountOnly() && !parameters.isReturnExtentOnly()) {
            return Collections.emptySet();
        }
        final Set<IField> minimalFields = new HashSet<>();
        minimalFields.addAll(standardFilterFields(view, parameters));
        final IField oidField = view.getObjectIdField();
        // Counting needs at least the object id, and extent requests also add the geometry field
        // and its extent fields.
        minimalFields.add(oidField);
        if (parameters.isReturnExtentOnly()) {
            minimalFields.addAll(minGeometryFields(view));
        }
        return minimalFields;
    }

    private static Set<IField> objectIdsMinFields(IAbstractView view, IFeatureLayerParameters parameters) {
        if (parameters.isReturnIdsOnly()) {
            final Set<IField> minimalFields = new HashSet<>();
            minimalFields.addAll(standardFilterFields(view, parameters));
            minimalFields.add(view.getObjectIdField());
            return minimalFields;
        }
        return Collections.emptySet();
    }

    private static Set<IField> outStatisticMinFields(IAbstractView view, IFeatureLayerParameters parameters) {
        // Statistics queries need the filter and order-by fields, the input field of each
        // statistic, and the view fields whose names appear in the group-by list. Group-by names
        // that match no view field are dropped.
        if (!CollectionUtils.isEmpty(parameters.getOutStatistics())) {

            final Set<IField> minimalFields = new HashSet<>();
            minimalFields.addAll(standardFilterFields(view, parameters));
            minimalFields.addAll(fieldsForOrderByParam(parameters));
            if (!CollectionUtils.isEmpty(parameters.getOutStatistics())) {
                minimalFields.addAll(parameters.getOutStatistics().stream()
                        .map(iOutStatistic -> iOutStatistic.getOnStatisticField())
                        .collect(Collectors.toList()));
                if (!CollectionUtils.isEmpty(parameters.getGroupByForStatistics())) {
                    List<String> groupByForStatistics = parameters.getGroupByForStatistics();
                    // get the group by fields
                    minimalFields.addAll(view.getFields().stream()
                            .filter(field -> groupByForStatistics.contains(field.getName()))
                            .collect(Collectors.toList()));
                }
            }
            return  minimalFields;
        }

        return Collections.emptySet();
    }

    private static Set<IField> queryMinFields(IAbstractView view, IFeatureLayerParameters parameters) {
        final Set<IField> minimalFields = new HashSet<>();
        minimalFields.addAll(standardFilterFields(view, parameters));
        minimalFields.addAll(fieldsForOrderByParam(parameters));

        if (CollectionUtils.isNotEmpty(parameters.getOutFields())) {
            // adds oid field to allow limit/offset
            // in the case of an IAdvancedView, we would have to drop the oid in the final results...
            if (parameters.getResultOffset() != null || (parameters.getResultRecordCount() != null && !(view instanceof IAdvancedView))) {
                minimalFields.add(view.getObjectIdField());
            }
            minimalFields.addAll(parameters.getOutFields());
        }

        if (parameters.isReturnIdsOnly() || parameters.isReturnCountOnly()) {
            minimalFields.add(view.getObjectIdField());
        }

        if (parameters.isReturnGeometry()) {
            minimalFields.addAll(minGeometryFields(view));
        }
        return minimalFields;
    }
    
    public static Set<IField> minimalFields(IAbstractView view, IFeatureLayerParameters parameters) {
        final Set<IField> minimalFields = new HashSet<>();

   
        // Precedence is count or extent, then ids only, then out statistics, then a general query.
        // Each branch adds at least one element whenever its condition holds, so the first
        // matching branch alone decides the result. Example: returnCountOnly combined with
        // outStatistics yields the filter fields and the object id, without any statistic fields.
        minimalFields.addAll(countOrExtentMinFields(view, parameters));
        if (minimalFields.isEmpty()) {
            minimalFields.addAll(objectIdsMinFields(view, parameters));
        }
        if (minimalFields.isEmpty()) {
            minimalFields.addAll(outStatisticMinFields(view, parameters));
        }

    
        if (minimalFields.isEmpty()) {
            minimalFields.addAll(queryMinFields(view, parameters));
        }
        return minimalFields;
    }

    public static Set<IField> minimalFields(IView layer, IClassificationParameters parameters) {
        Set<IField> minimalFields = new HashSet<>();
        IClassificationDefinition classDef = parameters.getClassificationDefinition();
        Set<String> requestedFields = new HashSet<>();
        // Requested names include the classification field, the normalization field and every
        // unique value field. Names that match no view field contribute nothing.
        requestedFields.add(classDef.getClassificationField());
        requestedFields.add(classDef.getNormalizationField());
        requestedFields.addAll(classDef.getUniqueValueFields());
        minimalFields.addAll(layer.getFields().stream()
                .filter(field -> requestedFields.contains(field.getName()))
                .collect(Collectors.toList()));
        // The layer's own where and having filters and the request's where clause each add every
        // field they use, so filtering still has its columns.
        if (layer.getWhereFilter() != null) {
            minimalFields.addAll(Expressions.usedFields(layer.getWhereFilter()));
        }
        if (layer.getHavingFilter() != null) {
            minimalFields.addAll(Expressions.usedFields(layer.getHavingFilter()));
        }

        if (parameters.getWhere() != null) {
            minimalFields.addAll(Expressions.usedFields(parameters.getWhere()));
        }
        return minimalFields;
    }

}
