/*
 * Builds the SELECT for a view whose entity is a tree of entities linked by relationships, joining
 * them in FROM and filtering them in WHERE. The constructor orders the required fields, declares
 * geometry variables for the view's where filter and copies the inherited conditions. It then
 * walks the entity tree depth first, creating an optimised sub-query child for each filtered
 * entity or ViewEntity and moving the conditions on that entity into it. from() walks the same
 * tree to emit the root entity and nested JOIN clauses, reading either the entity itself or its
 * sub-query. where() applies the conditions that were not moved, plus the view filter and, in one
 * case, the root filter.
 */
package com.esri.ads2.queries.impl;

import com.esri.ads.dialect.IPropertySet;
import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.ICalculatedField;
import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.IEntityRelationship;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.featurelayer.IView;
import com.esri.ads.dialect.featurelayer.calculation.ConditionOperators;
import com.esri.ads.dialect.featurelayer.calculation.ICondition;
import com.esri.ads.dialect.featurelayer.calculation.SpatialOperators;
import com.esri.ads.dialect.featurelayer.esriEntityRelationshipOperator;
import com.esri.ads.dialect.functions.Declaration;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.CatalogEntity;
import com.esri.ads2.CatalogField;
import com.esri.ads2.CatalogFieldInfo;
import com.esri.ads2.GeneratedOIDField;
import com.esri.ads2.ViewEntity;
import com.esri.ads2.calculation.Condition;
import com.esri.ads2.calculation.Expressions;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.IQualifier;
import com.esri.ads2.queries.qualifiers.CalculationQualifier;
import com.esri.ads2.queries.util.SpatialHintingHelper;
import com.esri.ads2.queries.util.SubQueryOptimizer;
import com.esri.core.geometry.Geometry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.map.HashedMap;

public class CalculationQuery extends AbstractSelectQuery {

    /**
     * The key for an entity is this prefix plus its name; the same key is used when the sub-query
     * is added and when it is resolved.
     */
    private final static String CHILD_ENTITY_HEAD = "childEntity-";

    private final IView view;
    private final List<IField> fieldList;
    private final IQualifier qualifier;
    /**
     * Maps a geometry literal to its variable name; it is passed to sub-queries and used when
     * conditions are turned into SQL.
     */
    private final Map<Geometry, String> geometryVariableMap = new HashedMap();
    private List<SQLPart> variables = new ArrayList<>();
    /**
     * Conditions still to be applied by where(); building a sub-query removes the conditions it
     * takes over.
     */
    private final Set<ICondition> conditionsToUse = new HashSet<>();
    private final boolean isTableHintable;

    public CalculationQuery(FunctionDialect dialect, IView view, Set<IField> requireFields, Set<ICondition> inheritedConditions, Map<Geometry, String> variableMap, boolean isTableHintable) {
        super(dialect);
        this.view = view;
        this.geometryVariableMap.putAll(variableMap);
        this.isTableHintable = isTableHintable;
        // Keeps the required fields that belong to the view, in the view's field order, then
        // appends required fields the view lacks, in the set's iteration order.
        this.fieldList = view.getFields()
                .stream()
                .filter(requireFields::contains)
                .collect(Collectors.toList());
        requireFields.stream()
                .filter(field -> !fieldList.contains(field))
                .forEach(fieldList::add);
        this.qualifier = new CalculationQualifier(dialect);

        // A view id "v1" gives the variable prefix "@v1Where".
        final String viewID = view.getId() == null ? "" : view.getId();
        if (view.getWhereFilter() != null) {
            final String prefix = "@" + viewID + "Where";
            // Runs before the child queries are built, so the variables declared here are already
            // in the map handed to each sub-query.
            setDeclares(view.getWhereFilter(), prefix);
        }

        // Copied, so removals below leave the caller's set unchanged.
        this.conditionsToUse.addAll(new HashSet<>(inheritedConditions));

        populateChildSelects();
    }

    private void populateChildSelects() {
        // Clears any existing children so the tree walk starts from an empty set of sub-queries.
        this.getChildQueries().clear();
        addChildEntitySelect(view.getEntity(), null);
    }

    private void addChildEntitySelect(IEntity currentEntity, IEntityRelationship parentRelationship) {
        // Only filtered entities and ViewEntity instances get a sub-query; every entity is still
        // descended into below.
        if (currentEntity.getFilter() != null || currentEntity instanceof ViewEntity) {
            // The sub-query must return the view's fields plus the keys used by its own child
            // joins and its parent join, so the ON clauses built in from() can reference them.
            Set<IField> fieldsUsedInView = new HashSet<>(fieldList);

            if (CollectionUtils.isNotEmpty(currentEntity.getEntityRelationships())) {
                currentEntity.getEntityRelationships()
                        .forEach(iEntityRelationship -> fieldsUsedInView.addAll(iEntityRelationship.getParentKeyFields()));
            }

            if (parentRelationship != null) {
                fieldsUsedInView.addAll(parentRelationship.getKeyFields());
            }

            final Set<ICondition> conditionsOnEntity = conditionsToUse.stream()
                    .filter(condition -> Condition.isOnEntity(condition, currentEntity))
                    .collect(Collectors.toSet());
            // A condition handed to a sub-query is removed here so where() does not apply it
            // twice. The first entity matched in depth-first order takes it. An entity read
            // directly has no sub-query in FROM, so its conditions stay for where().
            if (!useEntityDirectly(currentEntity)) {
                this.conditionsToUse.removeAll(conditionsOnEntity);
            }
            // The set is empty only when no fields are required and no join keys apply; in that
            // case no sub-query is registered.
            if (!fieldsUsedInView.isEmpty()) {
                final AbstractSelectQuery selectQuery
                        = SubQueryOptimizer.getOptimalEntitySubQuery(
                        dialect,
                        view,
                        currentEntity,
                        fieldsUsedInView,
                        conditionsOnEntity,
                        view.getGeometryField(),
                        geometryVariableMap,
                        SpatialHintingHelper.getFieldToSpatialHint(currentEntity, Optional.ofNullable(parentRelationship), dialect, view)
                );
                // Stored under "childEntity-<name>", the key that getEntityDefintionSQLPart
                // resolves, so an entity name must not repeat within the tree.
                addChildSelectContext(CHILD_ENTITY_HEAD + currentEntity.getName(), selectQuery);
            }
        }

        // Recurses into every related entity, passing the relationship so its key fields reach the
        // child's sub-query.
        if (currentEntity.getEntityRelationships() != null) {
            for (final IEntityRelationship entityRelationship : currentEntity.getEntityRelationships()) {
                addChildEntitySelect(entityRelationship.getEntity(), entityRelationship);
            }
        }

    }

    private void setDeclares(ICondition expression, String prefix) {
        // Variables are declared only when the dialect supports declarations and the view has a
        // geometry field; otherwise nothing is declared and the map is unchanged.
        final Declaration declaration = dialect.getDeclaration();

        if (declaration != null && view.getGeometryField() != null) {
            Map<Geometry, String> geometryVariables = Expressions.buildVariableMap(dialect, expression, prefix);
            IGeometryField geom = view.getGeometryField();
            for (final Map.Entry<Geometry, String> entry : geometryVariables.entrySet()) {
                Geometry geometry = entry.getKey();
                String variable = entry.getValue();
                // Adds one declaration per geometry found in the filter, typed by the view's
                // geometry field; declares() returns the whole list.
                variables.add(Expressions.declareGeometryVar(this.dialect, geom, variable, geometry));
            }

            this.geometryVariableMap.putAll(geometryVariables);
        }

    }

    @Override
    public List<SQLPart> columns() {
        // Skips fields that are both of OID type and calculated; every other field is qualified
        // and aliased by its own name.
        return fieldList
                .stream()
                .filter(field -> field.getType() != esriFieldType.esriFieldTypeOID || !(field instanceof ICalculatedField))
                .map(field -> qualifier.qualify(field).as(qualifyUtil.qualify(field.getName())))
                .collect(Collectors.toList());
    }

    @Override
    public SQLPart from() {
        return getFromPartForEntity(view.getEntity(), null, true);
    }

    /**
     * Returns the root entity followed by the JOIN clauses of its whole subtree. A child's own
     * JOIN comes before those of its descendants, so for root A with child B and grandchild C the
     * output is A, JOIN B ON ..., JOIN C ON ....
     */
    private SQLPart getFromPartForEntity(IEntity entity, IEntityRelationship entityRelationship, boolean rootEntity) {
        SQLPart joinClauses = new CompoundExpression();
        if (entity.getEntityRelationships() != null && !entity.getEntityRelationships().isEmpty()) {
            for (final IEntityRelationship childEntityRelationship : entity.getEntityRelationships()) {
                joinClauses.append(getFromPartForEntity(childEntityRelationship.getEntity(), childEntityRelationship, false));
            }
        }

        if (rootEntity) {
            return getEntityDefintionSQLPart(entity, null).append(joinClauses);
        } else {
            final CompoundExpression joinClause = new CompoundExpression();
            // The relationship type picks LEFT, RIGHT or FULL; any other type becomes INNER.
            switch (entityRelationship.getType()) {
                case LEFT:
                    joinClause.append(SQL.LEFT.toString());
                    break;

                case RIGHT:
                    joinClause.append(SQL.RIGHT.toString());
                    break;

                case FULL:
                    joinClause.append(SQL.FULL.toString());
                    break;

                default:
                    joinClause.append(SQL.INNER.toString());
                    break;
            }
            joinClause.append(SQL.JOIN);
            joinClause.append(getEntityDefintionSQLPart(entity, entityRelationship));
            joinClause.append(SQL.ON).append(getJOIN(entityRelationship));
            // Places this child's join clause ahead of the clauses of its descendants, which were
            // built first.
            joinClauses = joinClause.append(joinClauses);

            return joinClauses;
        }
    }

    /**
     * An entity is read by its own name when it is a catalog entity without a filter, or when the
     * view's root is a catalog entity with no relationships; otherwise its sub-query is read.
     */
    private boolean useEntityDirectly(IEntity entity) {
        return isNonFilteredCatalogEntity(entity) || isSingleCatalogEntity();
    }

    private boolean isNonFilteredCatalogEntity(IEntity entity) {
        return (entity instanceof CatalogEntity && entity.getFilter() == null);
    }

    private boolean isSingleCatalogEntity() {
        return view.getEntity() instanceof CatalogEntity && (view.getEntity().getEntityRelationships().isEmpty());
    }

    private SQLPart getEntityDefintionSQLPart(IEntity entity, IEntityRelationship entityRelationship) {
        CompoundExpression retVal;
        if (useEntityDirectly(entity)) {
            retVal = new CompoundExpression();
            // The table is aliased by the entity name and may carry a spatial hint for the
            // relationship it is joined through.
            retVal
                    .append(this.qualifier.qualify(entity))
                    .append(qualifyUtil.qualify(entity.getName()));
            final Optional<SQLPart> spatialWith = SpatialHintingHelper.getFieldToSpatialHint(entity, Optional.ofNullable(entityRelationship), dialect, view);
            if (spatialWith.isPresent()) {
                retVal.append(spatialWith.get());
            }
        } else {
            retVal = new CompoundExpression();
            // The entity appears as "(sub-query) name", resolved from the child context added
            // during the tree walk, with the same entity-name alias as in the direct case.
            retVal.append(SQL.LEFT_BRACKET)
                    .append(getResolvedContext(CHILD_ENTITY_HEAD + entity.getName()));
            retVal.append(SQL.RIGHT_BRACKET)
                    .append(
                    qualifyUtil.qualify(entity.getName()));
        }
        return retVal;
    }

    private SQLPart getJOIN(IEntityRelationship entityRelationship) {
        final List<SQLPart> predicates = new ArrayList<>();
        // Equality joins pair the i-th key field with the i-th parent key field, so keys [a, b]
        // and parent keys [x, y] give a = x AND b = y. The parent key list must be at least as
        // long as the key list.
        if (esriEntityRelationshipOperator.EQUALS.equals(entityRelationship.getOperator())) {
            for (int i = 0; i < entityRelationship.getKeyFields().size(); i++) {

                IField field = entityRelationship.getKeyFields().get(i);
                SQLPart left = this.qualifier.qualify(field);

                field = entityRelationship.getParentKeyFields().get(i);

                SQLPart right = this.qualifier.qualify(field);
                IFunction comparison = this.dialect.getFunction(ConditionOperators.EQ);
                predicates.add(comparison.translate(left, right));

            }

            return CompoundExpression.join(predicates, SQL.AND);
        } else {
            // Any other operator must name a spatial operator, otherwise a general internal error
            // is thrown.
            final SpatialOperators spatialOperator
                    = SpatialOperators
                    .fromString(entityRelationship.getOperator().toString())
                    .orElseThrow(() -> new ADSInternalException(MessageCodes.GENERAL_ERROR, "Could not find spatial operator: " + entityRelationship.getOperator().toString()));

            // Spatial joins use only the first key field and the first parent key field.
            IField field = entityRelationship.getKeyFields().get(0);
            SQLPart left = this.qualifier.qualify(field);
            String sqlDataType = null;
            // The join function is chosen by the left field's stored "dataType" property; for a
            // field that is neither a CatalogField nor an IGeometryField the type stays null.
            if (field instanceof CatalogField) {
                sqlDataType = ((CatalogFieldInfo) ((CatalogField) field).getFieldInfo()).getString("dataType");
            } else if (field instanceof IGeometryField) {
                IGeometryField leftGeomField = (IGeometryField) field;
                sqlDataType = ((IPropertySet) leftGeomField.getFieldInfo()).getString("dataType");
            }

            final IFunction spatialFunc
                    = this.dialect.getFunctionForDataType(sqlDataType, "JOIN_" + spatialOperator.name());

            field = entityRelationship.getParentKeyFields().get(0);

            SQLPart right = this.qualifier.qualify(field);
            // With no function for that data type, the join cannot be built and an error is raised.
            if (spatialFunc != null) {
                return spatialFunc.translate(left, right);
            }
        }

        throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Could not find spatial join function for operator: " + entityRelationship.getOperator().toString());
    }

    @Override
    public SQLPart where() {
        // Insertion order puts the remaining conditions first, then the root entity filter, then
        // the view filter; equal conditions collapse into one.
        final Set<ICondition> allConditions = new LinkedHashSet<>();

        allConditions.addAll(conditionsToUse);

        // The root filter is applied here only when the root is a lone catalog entity read
        // directly, because no sub-query carries that filter in this case.
        if (isSingleCatalogEntity() && view.getEntity().getFilter() != null) {
            allConditions.add(view.getEntity().getFilter());
        }

        if (view.getWhereFilter() != null) {
            allConditions.add(view.getWhereFilter());
        }

        // One condition is translated as it is and several are combined into a conjunction; with
        // none, null is returned and the query has no WHERE.
        if (allConditions.size() == 1) {
            ICondition conjunction = allConditions.iterator().next();
            return Expressions.toSQLPart(dialect, qualifier, conjunction, true, view.getGeometryField(), geometryVariableMap);
        } else if (allConditions.size() > 1) {
            ICondition conjunction = Condition.conjunction(allConditions);
            return Expressions.toSQLPart(dialect, qualifier, conjunction, true, view.getGeometryField(), geometryVariableMap);
        }

        return null;
    }

    @Override
    public List<SQLPart> declares() {
        // Holds the geometry variable declarations made for the view's where filter in
        // setDeclares.
        return this.variables;
    }

    @Override
    public SQLPart footer() {
        // A table hint is emitted only when hinting is allowed, at least one spatial condition
        // remains for where(), and the object id is a generated field backed by catalog field
        // info; that field's entity is then cast to CatalogEntity.
        if (isTableHintable) {
            if (Condition.atLeastOneSpatial(conditionsToUse)) {
                if (view.getObjectIdField() instanceof GeneratedOIDField && ((GeneratedOIDField) view.getObjectIdField()).getFieldInfo() instanceof CatalogFieldInfo) {
                    final GeneratedOIDField generatedOIDField = (GeneratedOIDField) view.getObjectIdField();
                    final CatalogFieldInfo catalogFieldInfo = (CatalogFieldInfo) ((GeneratedOIDField) view.getObjectIdField()).getFieldInfo();
                    return this.dialect.generateTableHint((CatalogEntity) generatedOIDField.getEntity(), catalogFieldInfo.getCatalogId());
                }
            }
        }

        return super.footer();
    }
}
