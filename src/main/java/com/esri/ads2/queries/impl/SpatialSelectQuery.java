/*
 * Joins two child queries into one spatial SELECT. A GroupingQuery registered as "analyticQuery"
 * and aliased Analytic supplies every required non-spatial field plus the geometry key fields. An
 * inner join aliased SpatialTable supplies the geometry and its extent columns, taken from the
 * catalog table or from an optimized subquery for view entities. The ON clause equates each
 * SpatialTable key column with the Analytic column of the same key field's name. Inherited
 * conditions are split in the constructor, before the child queries are built: some are applied
 * here through a qualifier that routes geometry fields to SpatialTable and everything else to
 * Analytic, and the rest go down to the GroupingQuery.
 */
package com.esri.ads2.queries.impl;

import com.esri.ads.dialect.IFieldInfo;
import com.esri.ads.dialect.IPropertySet;
import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.featurelayer.ICalculatedField;
import com.esri.ads.dialect.featurelayer.ICatalogEntity;
import com.esri.ads.dialect.featurelayer.ICatalogField;
import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.IEntityField;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.featurelayer.IView;
import com.esri.ads.dialect.featurelayer.IViewEntity;
import com.esri.ads.dialect.featurelayer.IViewFieldInfo;
import com.esri.ads.dialect.featurelayer.calculation.ConditionOperators;
import com.esri.ads.dialect.featurelayer.calculation.ICondition;
import com.esri.ads.dialect.featurelayer.esriExtentField;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.dialect.functions.QualifyFunction;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.CatalogFieldInfo;
import com.esri.ads2.ViewFieldInfo;
import com.esri.ads2.calculation.Condition;
import com.esri.ads2.calculation.Expressions;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.IQualifier;
import com.esri.ads2.queries.util.QualifyUtil;
import com.esri.ads2.queries.util.SubQueryOptimizer;
import com.esri.core.geometry.Geometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

/**
 * This class selects the columns required by the query, restricts rows by the where condition given. It may do this using sub-queries if needed. By adding the inherited conditions a simple query
 * like "select a, b from table" can be implimented in this class.
 */
public final class SpatialSelectQuery extends AbstractSelectQuery {

    /**
     * The geometry column is always selected under this alias, whatever its source column is
     * called.
     */
    public static final String SHAPE_ALIAS = "shape";

    /**
     * Used only by from() to qualify entity names and aliases.
     */
    private final QualifyUtil localQualifyUtil;

    private static final String ANALYTIC_QUERY_ALIAS = "Analytic";
    private static final String SPATIAL_TABLE = "SpatialTable";

    private final IView iView;

    private final Set<IField> requiredFields;

    private final Integer maxRows;

    /**
     * Spatial conditions kept for this query's WHERE clause; filled only when the object id field
     * is calculated.
     */
    private final Set<ICondition> conditionsToUse = new HashSet<>();

    private static final SQL joinType = SQL.INNER;

    /**
     * Conditions handed to the GroupingQuery; setParameters() reads this set, so it must be filled
     * first.
     */
    private final Set<ICondition> conditionsToPassDown = new HashSet<>();

    private final Map<Geometry, String> variableMap;

    private final boolean isTableHintable;

    public SpatialSelectQuery(final FunctionDialect dialect, final IView iView, final Set<IField> requiredFields, final Set<ICondition> inheritedConditions, final Map<Geometry, String> variableMap, final Integer maxRows, boolean isTableHintable) {
        super(dialect);
        this.iView = iView;
        this.maxRows = maxRows;
        this.requiredFields = requiredFields;
        // The map is copied, so later changes to the caller's map do not reach this query or its
        // children.
        this.variableMap = new HashMap<>(variableMap);
        this.isTableHintable = isTableHintable;

        // Must run before setParameters(), because the GroupingQuery is built with
        // conditionsToPassDown and would otherwise get an empty set.
        separateConditions(inheritedConditions);
        setParameters();
        localQualifyUtil = new QualifyUtil(dialect);
    }

    public void setParameters() {
        // The Analytic side gets the required fields minus the geometry and its four extent
        // fields, which come from SpatialTable. It also gets the key fields, which the ON clause
        // joins on even when they were not requested.
        Set<IField> analyticFields = new HashSet<>(requiredFields);

        final IGeometryField geometryField = iView.getGeometryField();
        analyticFields.remove(geometryField);

        if (geometryField.getExtentFields() != null) {
            analyticFields.remove(geometryField.getExtentFields().get(esriExtentField.XMIN));
            analyticFields.remove(geometryField.getExtentFields().get(esriExtentField.XMAX));
            analyticFields.remove(geometryField.getExtentFields().get(esriExtentField.YMIN));
            analyticFields.remove(geometryField.getExtentFields().get(esriExtentField.YMAX));
        }

        analyticFields.addAll(geometryField.getKeyFields());

        // Registered as "analyticQuery"; from() resolves it under that name.
        final AbstractSelectQuery asel = new GroupingQuery(dialect, iView, analyticFields, conditionsToPassDown, variableMap, isTableHintable);

        addChildSelectContext("analyticQuery", asel);

        // Only view entities need a spatial subquery; a catalog entity is joined directly by its
        // table name in from().
        if (geometryField.getEntity() instanceof IViewEntity) {
            final Set<IField> spatialFields = new HashSet<>(geometryField.getKeyFields());
            spatialFields.add(geometryField);
            if (geometryField.getExtentFields() != null) {
                // Extent columns are included so that referencedExtentColumn() can read them from
                // SpatialTable.
                spatialFields.addAll(geometryField.getExtentFields().values());
            }

            //add a subquery; if the geo column is an IViewEntity then it's a subselect
            final AbstractSelectQuery spatialJoinQuery = SubQueryOptimizer.getOptimalEntitySubQuery(dialect, iView, iView.getGeometryField().getEntity(), spatialFields, Collections.emptySet(), iView.getGeometryField(), Collections.emptyMap(), Optional.empty());
            addChildSelectContext("spatialJoinQuery", spatialJoinQuery);
        }
    }

    private void separateConditions(Set<ICondition> inheritedConditions) {
        // When the object id is calculated, spatial conditions are evaluated here against the
        // joined SpatialTable geometry; every other condition, and every condition when the id is
        // not calculated, goes down to the GroupingQuery.
        boolean isCalculatedOID = iView.getObjectIdField() instanceof ICalculatedField;

        inheritedConditions.forEach(condition -> {
            if (isCalculatedOID && Condition.isSpatial(condition)) {
                conditionsToUse.add(condition);
            } else {
                conditionsToPassDown.add(condition);
            }
        });
    }

    @Override
    public List<SQLPart> columns() {
        final List<SQLPart> columns = new ArrayList<>();
        final Set<String> columnAliases = new HashSet<>();
        final IGeometryField geometryField = iView.getGeometryField();

        // View fields are emitted in view order. A name already emitted is skipped, so two fields
        // named NAME produce one Analytic.NAME column.
        for (IField resultField : iView.getFields()) {
            // The geometry and its extent fields are not in the analytic subquery; they are read
            // from SpatialTable below.
            if (geometryField != null && (resultField.equals(geometryField) || (geometryField.getExtentFields() != null && geometryField.getExtentFields().containsValue(resultField)))) {
                continue;
            }
            if (requiredFields.contains(resultField) && !columnAliases.contains(resultField.getName())) {
                columns.add(qualifyUtil.combineWithDots(ANALYTIC_QUERY_ALIAS, resultField.getName()));
                columnAliases.add(resultField.getName());
            }
        }

        // The geometry is only selected if requested, which also gates the extent columns below.
        if (geometryField != null && requiredFields.contains(geometryField)) {
            final QualifyFunction q = dialect.getQualifyFunction();

            SQLPart columnSQL;
            if (geometryField.getEntity() instanceof ICatalogEntity) {
                columnSQL = qualifyUtil.combineWithDots(SPATIAL_TABLE, ((IPropertySet) geometryField.getFieldInfo()).getString("sqlColumn"));
            } else {
                IViewEntity viewEntity = (IViewEntity)geometryField.getEntity();
                columnSQL = qualifyUtil.combineWithDots(SPATIAL_TABLE, viewEntity.getView().getGeometryField().getName());
            }

            SQLPart spatialField = columnSQL;
            spatialField = spatialField.append(SQL.AS).append(q.qualify(SHAPE_ALIAS));
            // The shape column is added only if no earlier column already used the alias "shape".
            if (!columnAliases.contains(SHAPE_ALIAS)) {
                columns.add(spatialField);
                columnAliases.add(SHAPE_ALIAS);
            }

            // force the inclusion of extent fields if they exist
            if (geometryField.getExtentFields() != null) {
                // The extent columns are appended in XMIN, YMIN, XMAX, YMAX order, and their names
                // are not checked against aliases already added.
                Map<esriExtentField, ? extends IEntityField> ext = geometryField.getExtentFields();

                columns.add(referencedExtentColumn(ext.get(esriExtentField.XMIN).getFieldInfo(), ext.get(esriExtentField.XMIN).getName()));
                columnAliases.add(ext.get(esriExtentField.XMIN).getName());

                columns.add(referencedExtentColumn(ext.get(esriExtentField.YMIN).getFieldInfo(), ext.get(esriExtentField.YMIN).getName()));
                columnAliases.add(ext.get(esriExtentField.YMIN).getName());

                columns.add(referencedExtentColumn(ext.get(esriExtentField.XMAX).getFieldInfo(), ext.get(esriExtentField.XMAX).getName()));
                columnAliases.add(ext.get(esriExtentField.XMAX).getName());

                columns.add(referencedExtentColumn(ext.get(esriExtentField.YMAX).getFieldInfo(), ext.get(esriExtentField.YMAX).getName()));
                columnAliases.add(ext.get(esriExtentField.YMAX).getName());
            }
        }

        return columns;
    }

    @Override
    public SQLPart from() {
        final IEntity desc = iView.getGeometryField().getEntity();

        // Produces "( analytic SQL ) Analytic INNER JOIN"; the right side is appended below
        // according to the entity type.
        final SQLPart from = new CompoundExpression()
                .append(SQL.LEFT_BRACKET)
                .append(getResolvedContext("analyticQuery"))
                .append(SQL.RIGHT_BRACKET)
                .append(localQualifyUtil.qualify(ANALYTIC_QUERY_ALIAS))
                .append(joinType)
                .append(SQL.JOIN);

        if (desc instanceof ICatalogEntity) {
            // A catalog entity is joined by its full name aliased SpatialTable.
            from.append(localQualifyUtil.fullEntity(desc)).append(localQualifyUtil.qualify(SPATIAL_TABLE)).append(SQL.ON).append(formLocationDefinitionKeyFieldsJoinClauseSQL());
        } else if (desc instanceof IViewEntity) {
            // configure spatial join subquery
            from.append(SQL.LEFT_BRACKET)
                    .append(getResolvedContext("spatialJoinQuery"))
                    .append(SQL.RIGHT_BRACKET)
                    .append(localQualifyUtil.qualify(SPATIAL_TABLE))
                    .append(SQL.ON)
                    .append(formLocationDefinitionKeyFieldsJoinClauseSQL());
        }

        return from;
    }

    @Override
    public SQLPart where() {
        // All kept conditions are ANDed and rendered with the qualifier below. Returning null
        // leaves the query without this clause.
        if (CollectionUtils.isNotEmpty(conditionsToUse)) {
            final ICondition allOfThem = Condition.conjunction(conditionsToUse);
            return Expressions.toSQLPart(dialect, qualifier, allOfThem, true, iView.getGeometryField(), variableMap);
        }
        return null;
    }

    @Override
    public SQLPart having() {
        return null;
    }

    @Override
    public SQLPart offset() {
        return null;
    }

    @Override
    public SQLPart limit() {
        // Only a positive maxRows gives a limit; null, 0 or a negative value all mean no limit,
        // and 50 gives the literal 50.
        if ((maxRows != null) && (maxRows.intValue() > 0)) {
            return new Expression(String.valueOf(maxRows));
        }
        return null;
    }

    /**
     * Returns the join clause used to join key fields of the auto-generated stub to the entity field defs that reference base entities that comprised the view
     */
    private SQLPart formLocationDefinitionKeyFieldsJoinClauseSQL() {
        // Returns null when the view has no geometry field or its key fields are null. An empty
        // key list reaches CompoundExpression.join with no clauses.
        if (iView.getGeometryField() != null) {
            final IGeometryField outGeometryFieldDef = iView.getGeometryField();
            final List<SQLPart> clauses = new ArrayList<>();

            if (outGeometryFieldDef.getKeyFields() != null) {
                for (IEntityField fieldDefinition : outGeometryFieldDef.getKeyFields()) {
                    // the left column is the spatial table keyfield; if the source entity for the view containing the keyfield is an ICatalogEntity, use the sql column
                    // from the CatalogFieldInfo object; if however it containing entity is a subselect IView, use the field referenced by the ViewFieldInfo
                    SQLPart left;
                    // This test is on the field type, not on its entity. Catalog fields use
                    // "sqlColumn"; any other field must carry a ViewFieldInfo, whose referenced
                    // field name is used.
                    if (fieldDefinition instanceof ICatalogField) {
                        left = qualifyUtil.combineWithDots(SPATIAL_TABLE, ((IPropertySet) fieldDefinition.getFieldInfo()).getString("sqlColumn"));
                    } else {
                        ViewFieldInfo viewFieldInfo = (ViewFieldInfo) fieldDefinition.getFieldInfo();
                        left = qualifyUtil.combineWithDots(SPATIAL_TABLE, viewFieldInfo.referencedField.getName());
                    }
                    // The right side uses the field's own name because the GroupingQuery was given
                    // the key fields and exposes them under those names.
                    SQLPart right = qualifyUtil.combineWithDots(ANALYTIC_QUERY_ALIAS, fieldDefinition.getName());

                    final IFunction equals = dialect.getFunction(ConditionOperators.EQ);
                    // Each key becomes SpatialTable.<column> = Analytic.<name>, and the clauses
                    // are ANDed in key order.
                    clauses.add(equals.translate(left, right));
                }

                return CompoundExpression.join(clauses, SQL.AND);
            }
        }

        return null;
    }

    /**
     * Tells Expressions.toSQLPart where each field lives after the join: geometry fields resolve
     * to the SpatialTable column, and every other field to Analytic.<name>.
     */
    private final IQualifier qualifier = new IQualifier() {

        @Override
        public SQLPart qualify(IField field) {
            if (field instanceof IGeometryField) {
                IGeometryField geometryField = (IGeometryField)field;
                if (geometryField.getEntity() instanceof ICatalogEntity) {
                    return qualifyUtil.combineWithDots(SPATIAL_TABLE, ((IPropertySet) geometryField.getFieldInfo()).getString("sqlColumn"));
                } else {
                    IViewEntity viewEntity = (IViewEntity)geometryField.getEntity();
                    return qualifyUtil.combineWithDots(SPATIAL_TABLE, viewEntity.getView().getGeometryField().getName());
                }
            }
            return qualifyUtil.combineWithDots(ANALYTIC_QUERY_ALIAS, field.getName());
        }

        @Override
        public SQLPart qualify(IEntity entity) {
            // Entity qualification is not supported and yields null.
            return null;
        }
    };

    /**
     * Selects an extent column from SpatialTable under the view field's name, so the outer names
     * match the view. Catalog field info gives the physical "sqlColumn"; any other info is treated
     * as IViewFieldInfo and its field id is used as the column.
     */
    private SQLPart referencedExtentColumn(IFieldInfo fieldInfo, String alias) {
        String col;
        if (fieldInfo instanceof ICatalogFieldInfo) {
            col = ((CatalogFieldInfo) fieldInfo).getString("sqlColumn");
        } else {
            col = ((IViewFieldInfo) fieldInfo).getFieldId();
        }
        return qualifyUtil.combineWithDots(SPATIAL_TABLE, col).as(qualifyUtil.qualify(alias));
    }
}
