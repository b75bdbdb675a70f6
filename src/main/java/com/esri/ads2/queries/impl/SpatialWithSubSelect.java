package com.esri.ads2.queries.impl;

import com.esri.ads.dialect.IPropertySet;
import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.featurelayer.ICalculatedField;
import com.esri.ads.dialect.featurelayer.ICatalogEntity;
import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.featurelayer.IView;
import com.esri.ads.dialect.featurelayer.IViewEntity;
import com.esri.ads.dialect.featurelayer.calculation.ICondition;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.calculation.Condition;
import com.esri.ads2.calculation.Expressions;
import com.esri.ads2.dialect.functions.TemplatedSQL;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.IQualifier;
import com.esri.ads2.queries.util.QualifyUtil;
import com.esri.core.geometry.Geometry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

/**
 * A select query over a grouping query of the required non-geometry fields,
 * where the geometry column is supplied by a dialect-specific spatial
 * sub-select.
 */
public class SpatialWithSubSelect extends AbstractSelectQuery {

  private final IView iView;

  public static final String GROUPING_QUERY_ALIAS = "GQ";

  private final QualifyUtil localQualifyUtil;

  private static final String SPATIAL_TABLE = "SpatialTable";

  private final Set<ICondition> conditionsToUse = new HashSet<ICondition>();
  private final Set<ICondition> conditionsToPassDown = new HashSet<ICondition>();

  private final Set<IField> requiredFields;

  private final Integer maxRows;

  private final Map<Geometry, String> variableMap;

  private final boolean isTableHintable;

  /**
   * Constructor.
   * @param dialect               Function dialect.
   * @param iView                 The source database view.
   * @param requiredFields        The minimum required set of fields to return.
   * @param inheritedConditions   The upstream conditions.
   * @param variableMap           Input geometry to SQL variable map.
   * @param maxRows               Maximum number of rows.
   * @param isTableHintable       The table is hintable.
   */
  public SpatialWithSubSelect(FunctionDialect dialect,
                              IView iView,
                              Set<IField> requiredFields,
                              Set<ICondition> inheritedConditions,
                              Map<Geometry, String> variableMap,
                              Integer maxRows,
                              boolean isTableHintable) {
    super(dialect);

    this.iView = iView;
    this.maxRows = maxRows;
    this.requiredFields = requiredFields;
    // Copies the caller's map, so later changes to it do not reach this query or its children. A
    // null map throws here.
    this.variableMap = new HashMap<Geometry, String>(variableMap);
    this.isTableHintable = isTableHintable;

    // Must run before setParameters(), because the grouping query is built from
    // conditionsToPassDown.
    separateConditions(inheritedConditions);
    setParameters();

    localQualifyUtil = new QualifyUtil(dialect);
  }

  /**
   * Configures the local parameters for this query.
   */
  public void setParameters() {
    // 1: The grouping query, consisting of the required fields without the
    //    geometry, plus the geometry's key fields.
    Set<IField> analyticFields = new HashSet<IField>(requiredFields);
    IGeometryField geometryField = iView.getGeometryField();
    // The geometry itself is not part of the grouping query. Its key fields take its place, and
    // the spatial sub-select supplies the shape.
    analyticFields.remove(geometryField);
    analyticFields.addAll(geometryField.getKeyFields());

    AbstractSelectQuery groupingQuery = new GroupingQuery(
      dialect,
      iView,
      analyticFields,
      conditionsToPassDown,
      variableMap,
      isTableHintable
    );
    addChildSelectContext("analyticQuery", groupingQuery);

    // Add a sub-select for the spatial optimization.
    AbstractSelectQuery subSelect = dialect.getSpatialSubSelect(iView);
    addChildSelectContext("geo-sub-select", subSelect);
  }

  /**
   * Resolve the conditions that can be used and the ones that must be passed down.
   * @param inheritedConditions The conditions from the parent
   */
  private void separateConditions(Set<ICondition> inheritedConditions) {
    // Spatial conditions stay at this level only when the object id is a calculated field. Every
    // other condition, and every condition when the id is not calculated, goes to the grouping
    // query.
    boolean isCalculatedOID = iView.getObjectIdField() instanceof ICalculatedField;
    inheritedConditions.forEach(condition -> {
      if (isCalculatedOID && Condition.isSpatial(condition))
        conditionsToUse.add(condition);
      else
        conditionsToPassDown.add(condition);
    });
  }

  @Override
  public List<SQLPart> columns() {
    List<SQLPart> columns = new ArrayList<>();
    Set<String> columnAliases = new HashSet<String>();
    for (final IField resultField : iView.getFields()) {
      // Columns follow the order of iView.getFields(), not of requiredFields. A name already
      // emitted is skipped, so fields sharing a name give one GQ column.
      if (requiredFields.contains(resultField) && !columnAliases.contains(resultField.getName())) {
        columns.add(qualifyUtil.combineWithDots(GROUPING_QUERY_ALIAS, resultField.getName()));
        columnAliases.add(resultField.getName());
      }
    }
    IGeometryField geometryField = iView.getGeometryField();
    if (geometryField != null && requiredFields.contains(geometryField)) {
      // Renders as "( <geo-sub-select> ) AS shape", with shape qualified by the dialect.
      TemplatedSQL templatedSQL = new TemplatedSQL("( $0 ) AS $1");
      columns.add(templatedSQL.translate(
        getResolvedContext("geo-sub-select"),
        localQualifyUtil.qualify("shape")
      ));
    }
    return columns;
  }

  @Override
  public SQLPart from() {
    // Renders as "( <analyticQuery> ) GQ", with no AS keyword between them. Every non-geometry
    // column and condition refers to the GQ alias.
    return new CompoundExpression()
      .append(SQL.LEFT_BRACKET)
      .append(getResolvedContext("analyticQuery"))
      .append(SQL.RIGHT_BRACKET)
      .append(localQualifyUtil.qualify(GROUPING_QUERY_ALIAS));
  }

  // Geometry fields are qualified with the SPATIAL_TABLE alias, all other
  // fields with the grouping query alias.
  private final IQualifier qualifier = new IQualifier() {
    public SQLPart qualify(IField field) {
      // For a catalog entity the column comes from the field info's "sqlColumn" property.
      // Otherwise the entity is taken to be a view entity, and the nested view's geometry field
      // name is used.
      if (field instanceof IGeometryField) {
        IGeometryField geometryField = (IGeometryField) field;
        if(geometryField.getEntity() instanceof ICatalogEntity) {
          return qualifyUtil.combineWithDots(
            SPATIAL_TABLE,
            ((IPropertySet)geometryField.getFieldInfo()).getString("sqlColumn")
          );
        } else {
          IViewEntity viewEntity = ((IViewEntity)geometryField.getEntity());
          return qualifyUtil.combineWithDots(
            SPATIAL_TABLE,
            viewEntity.getView().getGeometryField().getName()
          );
        }
      }
      return qualifyUtil.combineWithDots(GROUPING_QUERY_ALIAS, field.getName());
    }

    public SQLPart qualify(IEntity entity) {
      // Conditions here are qualified per field only, so no entity qualification is produced.
      return null;
    }
  };

  @Override
  public SQLPart where() {
    // Spatial conditions kept at this level when the object id is calculated
    if (CollectionUtils.isNotEmpty(conditionsToUse)) {
        ICondition allOfThem = Condition.conjunction(conditionsToUse);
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
    // A null, zero or negative maxRows means no limit. A value of 500 renders as the literal 500.
    if (maxRows != null && maxRows > 0) {
      return new Expression(maxRows.toString());
    }
    return null;
  }
}
