/*
 * Builds a grouping SELECT over a view whose rows come from a child calculation query aliased
 * CalcQuery. The constructor splits the inherited conditions: spatial ones go to the child, and
 * the rest filter the child's rows in this query's WHERE. It declares variables for geometries in
 * the view's having filter, works out the smallest field set the child must return, and builds the
 * child only if that set is non-empty. columns(), groupBys(), where() and having() all qualify
 * fields through the same alias-based qualifier, and the geometry variable map gathered here feeds
 * both the child and the conditions.
 */
package com.esri.ads2.queries.impl;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.featurelayer.ICalculatedField;
import com.esri.ads.dialect.featurelayer.IEntityField;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.featurelayer.IView;
import com.esri.ads.dialect.featurelayer.calculation.ICondition;
import com.esri.ads.dialect.functions.Declaration;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.calculation.Condition;
import com.esri.ads2.calculation.Expressions;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.IQualifier;
import com.esri.ads2.queries.qualifiers.GroupingQualifier;
import com.esri.core.geometry.Geometry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class GroupingQuery extends AbstractSelectQuery {
  private final IView view;
  private final List<IField> fieldList;
  private final Set<IField> requiredFields;
  private static final String TABLE_ALIAS = "CalcQuery";
  private final IQualifier qualifier;
  private final Map<Geometry, String> allGeomVars = new HashMap<>();
  private final List<SQLPart> variables = new ArrayList<>();
  private final Integer maxRows;
  private final Set<ICondition> conditionsToUse = new HashSet<>();
  private final Set<ICondition> conditionsToPassDown = new HashSet<>();
  private final boolean isTableHintable;

  public GroupingQuery(final FunctionDialect dialect,
    final IView view,
    final Set<IField> requireFields,
    final Set<ICondition> inheritedConditions,
    final Map<Geometry, String> variableMap,
    final boolean isTableHintable) {
    // Passes a null limit, so limit() adds no LIMIT.
    this(dialect, view, requireFields, inheritedConditions, variableMap, null, isTableHintable);

  }

  public GroupingQuery(final FunctionDialect dialect,
    final IView view,
    final Set<IField> requireFields,
    final Set<ICondition> inheritedConditions,
    final Map<Geometry, String> variableMap,
    final Integer limit,
    final boolean isTableHintable) {
    super(dialect);
    this.view = view;
    this.qualifier = new GroupingQualifier(dialect, TABLE_ALIAS);
    this.maxRows = limit;
    this.requiredFields = requireFields;
    this.allGeomVars.putAll(variableMap);
    separateConditions(inheritedConditions);
    // Keeps the view's own field order for the required fields it lists.
    this.fieldList = view.getFields()
      .stream()
      .filter(requireFields::contains)
      .collect(Collectors.toList());

    this.isTableHintable = isTableHintable;

    //-- add any required fields that are not included already
    requireFields.stream()
      .filter(rf -> ! fieldList.contains(rf))
      .forEach(fieldList::add);

    // Runs before the child is built, so the map handed to the child already holds the having
    // filter's geometry variables. The prefix is @ plus the view id plus sth.
    setVariables(view.getHavingFilter(), "@" + view.getId() + "sth");
    final Set<IField> minFields = calculationQueryMinimalFields();
    // With no fields needed there is no child, and from() then returns null.
    if (minFields.size() > 0) {
      final AbstractSelectQuery childQuery = new CalculationQuery(dialect, view, minFields, conditionsToPassDown,
          allGeomVars, isTableHintable);
      addChildSelectContext(TABLE_ALIAS, childQuery);
    }
  }

  private void separateConditions(final Set<ICondition> inheritedConditions) {
    inheritedConditions.forEach(iCondition -> {
      // Spatial conditions are applied by the child; non-spatial ones stay for this query's WHERE.
      if(Condition.isSpatial(iCondition)) {
        conditionsToPassDown.add(iCondition);
      } else{
        conditionsToUse.add(iCondition);
      }
    });
  }

  /**
   * The child must supply the grouping fields, the required fields, the object id (or the fields a
   * calculated object id uses) and the fields the having filter and the kept conditions read. The
   * LinkedHashSet drops duplicates and keeps first-seen order.
   */
  private Set<IField> calculationQueryMinimalFields() {
    final Set<IField> minFields = new LinkedHashSet<>(getFieldsToGroup());
    minFields.addAll(requiredFields);
    final IField oidField = this.view.getObjectIdField();

    // A calculated object id is not a column the child has, so it is replaced by the fields its
    // expression reads.
    if (oidField instanceof ICalculatedField) {
      minFields.remove(oidField);
      minFields.addAll(Expressions.usedFields(((ICalculatedField)oidField).getExpression()));
    } else if (oidField instanceof IEntityField && ! minFields.contains(oidField)) {
      minFields.add(oidField);
    }

    if (this.view.getHavingFilter() != null) {
      minFields.addAll(Expressions.usedFields(this.view.getHavingFilter()));
    }
    conditionsToUse.forEach(condition -> minFields.addAll(Expressions.usedFields(condition)));

    return minFields;
  }

  /**
   * Does nothing when the dialect has no declaration support, the view has no geometry field or
   * the condition is null. Otherwise each geometry in the condition gets one declaration, and its
   * variable name joins allGeomVars.
   */
  private void setVariables(final ICondition condition, final String prefix) throws ADSInternalException {
    final Declaration declaration = this.dialect.getDeclaration();
    if (declaration != null && this.view.getGeometryField() != null && condition != null) {
      final Map<Geometry, String> geometryVariables = Expressions.buildVariableMap(this.dialect, condition, prefix);
      final IGeometryField geom = this.view.getGeometryField();
      for (final Map.Entry<Geometry, String> entry : geometryVariables.entrySet()) {
        final Geometry geometry = entry.getKey();
        final String variable = entry.getValue();
        this.variables.add(Expressions.declareGeometryVar(this.dialect, geom, variable, geometry));
      }
      this.allGeomVars.putAll(geometryVariables);
    }
  }

  @Override
  public List<SQLPart> columns() throws ADSInternalException {
    // Each column is the qualified field, aliased by its own name.
    return fieldList.stream()
      .map(f -> this.qualifier.qualify(f)
          .as(super.qualifyUtil.qualify(f.getName())))
      .collect(Collectors.toList());
  }

  @Override
  public SQLPart from() throws ADSInternalException {
    // Wraps the resolved child SQL in brackets followed by the CalcQuery alias; returns null when
    // no child was registered or resolved.
    if (this.hasResolvedContext(TABLE_ALIAS)) {
      return new CompoundExpression()
        .append(SQL.LEFT_BRACKET)
        .append(getResolvedContext(TABLE_ALIAS))
        .append(SQL.RIGHT_BRACKET)
        .append(super.qualifyUtil.qualify(TABLE_ALIAS));
    }
    return null;
  }

  @Override
  public List<SQLPart> declares() {
    return this.variables;
  }

  @Override
  public SQLPart where() throws ADSInternalException {
    // The inherited conditions that were not passed down filter the child's rows before grouping.
    if (!conditionsToUse.isEmpty()) {
      return Expressions.toSQLPart(
          this.dialect, this.qualifier, Condition.conjunction(conditionsToUse), true, view.getGeometryField(), this.allGeomVars);
    }
    return null;
  }

  @Override
  public SQLPart having() throws ADSInternalException {
    final ICondition havingExpr = this.view.getHavingFilter();
    // No having filter means no HAVING clause.
    if (havingExpr != null) {
      return Expressions.toSQLPart(
          this.dialect, this.qualifier, havingExpr, true, view.getGeometryField(), this.allGeomVars);
    }
    return null;
  }

  /**
   * The object id leads the list: an entity-field id is added itself, while a calculated id is
   * removed from the candidates and replaced by the fields its expression reads. Next comes each
   * required field that has no statistic, is not the id and is not yet listed, in view order, with
   * the geometry key fields last. Example: with fields oid, name and total, where total carries a
   * statistic and name and total are required, the result is oid, name.
   */
  private List<IField> getFieldsToGroup() {
    final List<IField> groupByFields = new ArrayList<>();
    final List<IField> allFields = new ArrayList<>();
    allFields.addAll(this.view.getFields());
    if (this.view.getGeometryField() != null) {
      allFields.addAll(this.view.getGeometryField().getKeyFields());
    }

    final IField oidField = this.view.getObjectIdField();
    if(oidField instanceof IEntityField) {
      groupByFields.add(oidField);
    }else if (oidField instanceof ICalculatedField) {
      allFields.remove(oidField);
      final Set<IField> rowNumberFields = Expressions.usedFields(((ICalculatedField)oidField).getExpression());
      groupByFields.addAll(rowNumberFields);
    }

    for (final IField field : allFields) {
      if (this.requiredFields.contains(field) && field.getStatistic() == null
          && ! field.equals(oidField) && ! groupByFields.contains(field)) {
        //-- exclude computed stats from group by
        groupByFields.add(field);
      }
    }

    return new ArrayList<>(groupByFields);
  }

  @Override
  public List<SQLPart> groupBys() throws ADSInternalException {
    final List<IField> groupingFields = getFieldsToGroup();
    final Set<String> alreadyGrouped = new HashSet<>();
    final List<SQLPart> groupBys = new ArrayList<>();
    for (final IField field : groupingFields) {
      final SQLPart sqlPart = this.qualifier.qualify(field);
      // Deduplicates on the generated SQL text, so two fields that qualify to the same column are
      // grouped once.
      if (!alreadyGrouped.contains(sqlPart.SQL())) {
        groupBys.add(sqlPart);
        alreadyGrouped.add(sqlPart.SQL());
      }
    }

    return groupBys;
  }

  @Override
  public SQLPart limit() {
    // A null or non-positive limit gives no LIMIT; a limit of 50 gives the expression 50.
    if (this.maxRows != null && maxRows > 0) {
      return new Expression(String.valueOf(this.maxRows));
    }
    return null;
  }
}
