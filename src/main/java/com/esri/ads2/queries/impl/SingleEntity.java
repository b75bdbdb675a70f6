/*
 * Builds a SELECT over a view backed by one entity. It reads the entity directly or, when the
 * entity has a filter or is itself a view entity, a child subquery chosen by SubQueryOptimizer and
 * registered as singleEntity. hasSubQuery() decides both where the inherited conditions go and
 * what from() emits: with a child, all of them are passed down; otherwise they join the view's
 * where filter here. Geometry variables from the where filter are declared before the child is
 * built and handed to it through allGeomVars. columns() picks the required fields from a candidate
 * list and aliases each geometry as shape.
 */
package com.esri.ads2.queries.impl;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.IEntityField;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.featurelayer.IView;
import com.esri.ads.dialect.featurelayer.calculation.ICondition;
import com.esri.ads.dialect.featurelayer.esriExtentField;
import com.esri.ads.dialect.functions.Declaration;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.CatalogEntity;
import com.esri.ads2.CatalogFieldInfo;
import com.esri.ads2.GeneratedOIDField;
import com.esri.ads2.GeometryField;
import com.esri.ads2.ViewEntity;
import com.esri.ads2.calculation.Condition;
import com.esri.ads2.calculation.Expressions;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.IQualifier;
import com.esri.ads2.queries.qualifiers.AnalyticQualifier;
import com.esri.ads2.queries.util.SubQueryOptimizer;
import com.esri.ads2.view.AdvancedView;
import com.esri.ads2.view.View;
import com.esri.core.geometry.Geometry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

public final class SingleEntity extends AbstractSelectQuery {

  private final IView view;
  private final IQualifier qualifier;
  private Map<Geometry, String> allGeomVars = null;
  private List<SQLPart> variables = new ArrayList<>();
  private final Integer maxRows;
  private final Set<IField> requiredFields;
  private final Set<ICondition> conditionsToUse = new HashSet<>();
  private final Set<ICondition> conditionsToPassDown = new HashSet<>();
  private final boolean isTableHintable;

  public SingleEntity(final FunctionDialect dialect,
                      final IView view,
                      final Set<IField> requiredFields,
                      final Set<ICondition> inheritedConditions,
                      final Map<Geometry, String> variableMap,
                      final Integer maxRows,
                      final boolean isTableHintable) {
    super(dialect);
    this.isTableHintable = isTableHintable;
    this.dialect = dialect;
    this.view = view;
    this.qualifier = new AnalyticQualifier(this.dialect);
    allGeomVars = new HashMap<>(variableMap);
    this.maxRows = maxRows;
    this.requiredFields = requiredFields;
    // Needs view set first, because the split calls hasSubQuery, which reads the view's entity.
    separateConditions(inheritedConditions);
    // The cast needs the view to be a View; a null id gives the prefix @stw.
    final String viewId = ((View) this.view).getViewID() == null ? "" : ((View) this.view).getViewID();

    setVariables(view.getWhereFilter(), "@" + viewId + "stw");
    if (hasSubQuery()) {
        final AbstractSelectQuery childQuery = SubQueryOptimizer.getOptimalEntitySubQuery(dialect, view, view.getEntity(), requiredFields,
            conditionsToPassDown, view.getGeometryField(), allGeomVars, Optional.empty());
        addChildSelectContext("singleEntity", childQuery);
    }
  }

  private boolean hasSubQuery() {
    // True when the entity carries its own filter or is a view entity. The constructor and from()
    // both rely on this answer, so the child exists exactly when from() reads it.
    return view.getEntity().getFilter() != null || view.getEntity() instanceof ViewEntity;
  }

  private void separateConditions(final Set<ICondition> inheritedConditions) {
    inheritedConditions.stream().forEach(condition -> {
      if(hasSubQuery()) {
        conditionsToPassDown.add(condition);
      } else {
        conditionsToUse.add(condition);
      }
    });
  }

  /**
   * Skips when the dialect has no declaration support, the view has no geometry field or the
   * condition is null. Each geometry found gets one declaration, returned by declares().
   */
  private void setVariables(final ICondition condition, final String prefix) {
    final Declaration declaration = this.dialect.getDeclaration();
    if(declaration != null && this.view.getGeometryField() != null && condition != null) {
      final Map<Geometry, String> geometryVariables = Expressions.buildVariableMap(this.dialect, condition, prefix);
      final IGeometryField geom = this.view.getGeometryField();
      for(final Map.Entry<Geometry, String> entry : geometryVariables.entrySet()) {
        final Geometry geometry = entry.getKey();
        final String variable = entry.getValue();
        this.variables.add(Expressions.declareGeometryVar(this.dialect, geom, variable, geometry));
      }
      allGeomVars.putAll(geometryVariables);
    }
  }

  @Override
  public List<SQLPart> declares() {
    return this.variables;
  }

  /**
   * Candidates come in a fixed order: view fields, then the catalog fields of an advanced view,
   * then the geometry field and, when the extent map exists, its four extent fields as XMIN, YMIN,
   * XMAX, YMAX.
   */
  private List<IField> getAllFields() {
    final List<IField> allFields = new ArrayList<>();
    allFields.addAll(view.getFields());
    if (view instanceof AdvancedView) {
      allFields.addAll(((AdvancedView)view).getCatalogFields());
    }
    final IGeometryField geometryField = view.getGeometryField();
    if (geometryField != null) {
      ((List) allFields).add(geometryField);
      final Map<esriExtentField, ? extends IEntityField> extentFields = geometryField.getExtentFields();
      if (extentFields != null) {
        allFields.add(extentFields.get(esriExtentField.XMIN));
        allFields.add(extentFields.get(esriExtentField.YMIN));
        allFields.add(extentFields.get(esriExtentField.XMAX));
        allFields.add(extentFields.get(esriExtentField.YMAX));
      }
    }

    return allFields;
  }

  @Override
  public List<SQLPart> columns() {
    final List<SQLPart> columns = new ArrayList<>();

    for (final IField field : getAllFields()) {
     // Only required fields become columns, in the candidate order above.
     if(requiredFields.contains(field)) {
        SQLPart part;
        //-- a geometry of a view entity is referenced through the view entity's name
        if (field instanceof GeometryField && ((GeometryField) field).getEntity() instanceof ViewEntity) {
          // The column is the entity name dotted with the inner view's geometry field name, not
          // the outer field's own qualified name.
          final ViewEntity viewEntity = (ViewEntity) ((GeometryField) field).getEntity();
          final IGeometryField geoField = viewEntity.getView().getGeometryField();
          final String entityName =  viewEntity.getName();
          final String fieldName = geoField.getName();
          part = new CompoundExpression().append(super.qualifyUtil.combineWithDots(entityName, fieldName));
        } else {
          part = new CompoundExpression().append(qualifier.qualify(field));
        }

        //--aliases "shape" for every geometry
        if (field instanceof IGeometryField) {
          part.as(super.qualifyUtil.qualify("shape"));
        } else {
          part.as(super.qualifyUtil.qualify(field.getName()));
        }

        columns.add(part);
      }
    }

    return columns;
  }

  @Override
  public SQLPart from() {
    final IEntity entity = view.getEntity();
    SQLPart from;
    if(hasSubQuery()) {
      from = new CompoundExpression().append(SQL.LEFT_BRACKET)
                                     .append(getResolvedContext("singleEntity"))
                                     .append(SQL.RIGHT_BRACKET);
    } else {
      from = qualifier.qualify(entity);
    }

      // Both branches end with the entity name as alias, so the bracketed subquery and the direct
      // entity are referenced the same way.
      return from.append(super.qualifyUtil.qualify(entity.getName()));
  }

  @Override
  public SQLPart where() {
    // Kept conditions come first, then the view's where filter. A single predicate is used as is,
    // several are joined in one conjunction, and none gives no WHERE. Example: with a child, all
    // inherited conditions were passed down, so only the where filter, if any, remains here.
    final Set<ICondition> predicates = new LinkedHashSet<>();

    if(CollectionUtils.isNotEmpty(conditionsToUse)) {
      predicates.addAll(conditionsToUse);
    }

    final ICondition whereExpr = view.getWhereFilter();
    if(whereExpr != null) {
      predicates.add(whereExpr);
    }

    if(! CollectionUtils.isEmpty(predicates)) {
      final ICondition topPredicate = predicates.size() == 1 ? predicates.iterator().next() :
        Condition.conjunction(predicates);
      return Expressions.toSQLPart(dialect, qualifier, topPredicate, true, view.getGeometryField(), allGeomVars);
    }

    return null;
  }

  @Override
  public SQLPart limit() {
    // A null or non-positive maxRows gives no LIMIT.
    if (this.maxRows != null && maxRows > 0) {
      return new Expression(String.valueOf(this.maxRows));
    }
    return null;
  }

  @Override
  public SQLPart footer() {
    // A table hint is emitted only when hinting is allowed, a kept condition is spatial, and the
    // object id is a generated field with catalog field info; the entity is then cast to
    // CatalogEntity. Kept conditions are empty whenever a child exists.
    if(this.isTableHintable && Condition.atLeastOneSpatial(conditionsToUse) && view.getObjectIdField() instanceof GeneratedOIDField
      && ((GeneratedOIDField)view.getObjectIdField()).getFieldInfo() instanceof CatalogFieldInfo) {
      final GeneratedOIDField generatedOIDField = (GeneratedOIDField)view.getObjectIdField();
      final CatalogFieldInfo catalogFieldInfo = (CatalogFieldInfo) generatedOIDField.getFieldInfo();
      return dialect.generateTableHint((CatalogEntity) this.view.getEntity(), catalogFieldInfo.getCatalogId());
    }
    return super.footer();
  }
}
