/*
 * Builds a one-row aggregate query over a single child query, registered as "summaryBase" and
 * chosen in the constructor by SubQueryOptimizer. columns() reads the count-only and extent-only
 * flags of the stored parameters, and from() wraps the child in brackets under the SummaryResults
 * alias. Every extent column is qualified with that alias. Conditions are not applied here; they
 * are handed to the child query.
 */
package com.esri.ads2.queries.impl;

import com.esri.ads.dialect.IPropertySet;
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
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.dialect.impl.hana.SAPHANAFunctionDialect;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.util.FieldOptimizer;
import com.esri.ads2.queries.util.SubQueryOptimizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A container select query that returns a single row, either a count
 * of the results of the source query, summary of the extent,
 * or both.
 * The extent is aggregated from the geometry's extent fields when present,
 * otherwise from the ST_XMIN, ST_YMIN, ST_XMAX and ST_YMAX functions.
 */
public class SummaryQuery extends AbstractSelectQuery {

  public static final String COUNT_ALIAS = "count";

  public static final String XMIN = "xmin";

  public static final String YMIN = "ymin";

  public static final String XMAX = "xmax";

  public static final String YMAX = "ymax";

  private static final String SUMMARY_RESULTS_ALIAS = "SummaryResults";

  private final IFeatureLayer featureLayer;

  private IFeatureLayerParameters parameters;

  /**
   * Constructor for summary query.
   * @param dialect The function dialect used to render this query.
   * @param featureLayer The FL that declares this select query
   * @param parameters User-supplied query parameters
   * @param conditionsToPassDown The set of conditions to pass downstream
   */
  public SummaryQuery(FunctionDialect dialect,
                      IFeatureLayer featureLayer,
                      IFeatureLayerParameters parameters,
                      Set<ICondition> conditionsToPassDown) {
    super(dialect);

    this.featureLayer = featureLayer;
    // The parameters must be stored before columns() is called, because every column choice is
    // read from their flags.
    setParameters(parameters);

    // Only the non-advanced branch uses these minimal fields; an advanced view builds its query
    // from the view alone.
    Set<IField> minFields = FieldOptimizer.minimalFields(featureLayer, parameters);

    AbstractSelectQuery optimalSubQuery;
    if (featureLayer.getView() instanceof IAdvancedView) {
      optimalSubQuery = SubQueryOptimizer.getOptimalAdvancedQuery(dialect, featureLayer.getView());
    }
    else {
      // The passed-down conditions go into the child, so rows are filtered before counting or
      // extent aggregation. An empty variable map is passed, so no geometry variables are bound
      // for this path.
      optimalSubQuery = SubQueryOptimizer.getOptimalSubQuery(dialect, (IView)featureLayer.getView(), minFields, conditionsToPassDown, Collections.emptyMap(), false);
    }
    addChildSelectContext("summaryBase", optimalSubQuery);
  }

  private void setParameters(IFeatureLayerParameters parameters) {
    this.parameters = parameters;
  }

  @Override
  public List<SQLPart> columns() {
    ArrayList<SQLPart> columns = new ArrayList<>();
    // With neither flag set the list is empty. With both set, COUNT(*) comes first, followed by
    // xmin, ymin, xmax and ymax in that order.
    if (parameters.isReturnCountOnly()) {
      SQLPart count = new CompoundExpression()
          .append(SQL.COUNT).append(SQL.LEFT_BRACKET).append(SQL.ASTERISK).append(SQL.RIGHT_BRACKET);
      columns.add(count);
    }
    if (parameters.isReturnExtentOnly()) {
      columns.addAll(getExtentColumns());
    }
    return columns;
  }

  @Override
  public SQLPart from() {
    return new CompoundExpression()
      .append(SQL.LEFT_BRACKET)
      .append(getResolvedContext("summaryBase"))
      .append(SQL.RIGHT_BRACKET)
      .append(SQL.AS)
      .append(qualifyUtil.qualify(SUMMARY_RESULTS_ALIAS));
  }

  protected List<SQLPart> getExtentColumns() {
    IGeometryField geometryField = featureLayer.getGeometryField();
    // A non-null extent-field map selects the stored-field path, even if the map is empty.
    if (geometryField.getExtentFields() != null) {
      return constructReferencedExtentFields();
    } else {
      return constructDefaultExtentAggregates(geometryField);
    }
  }

  private List<SQLPart> constructReferencedExtentFields() {
    List<SQLPart> columns = new ArrayList<>();
    IFunction min = dialect.getFunction("MIN");
    IFunction max = dialect.getFunction("MAX");
    IGeometryField geometryField = featureLayer.getGeometryField();
    Map<esriExtentField, ? extends IEntityField> extentFields = geometryField.getExtentFields();
    // Each of the four keys must be present in the map, since every lookup is dereferenced at
    // once. MIN of the lower bounds and MAX of the upper bounds give the box around all rows: rows
    // with xmin 2 and 5 and xmax 7 and 9 yield xmin 2 and xmax 9.
    columns.add(aggregateExtentField(min, extentFields.get(esriExtentField.XMIN).getName()).as(XMIN));
    columns.add(aggregateExtentField(min, extentFields.get(esriExtentField.YMIN).getName()).as(YMIN));
    columns.add(aggregateExtentField(max, extentFields.get(esriExtentField.XMAX).getName()).as(XMAX));
    columns.add(aggregateExtentField(max, extentFields.get(esriExtentField.YMAX).getName()).as(YMAX));

    return columns;
  }

  private List<SQLPart> constructDefaultExtentAggregates(IGeometryField geometryField) {
    List<SQLPart> columns = new ArrayList<>();
    IFunction stXmin = dialect.getFunctionForDataType(geometryField, "ST_XMIN");
    IFunction stYmin = dialect.getFunctionForDataType(geometryField, "ST_YMIN");
    IFunction stXmax = dialect.getFunctionForDataType(geometryField, "ST_XMAX");
    IFunction stYmax = dialect.getFunctionForDataType(geometryField, "ST_YMAX");
    IFunction min = dialect.getFunction("MIN");
    IFunction max = dialect.getFunction("MAX");

    // The child query must expose its geometry as a column named shape. SpatialWithSubSelect, for
    // example, aliases its geometry sub-select that way.
    SQLPart expr = qualifyUtil.combineWithDots(SUMMARY_RESULTS_ALIAS, "shape");
    // On SAP HANA, geometries in SRID 4326 are transformed to SRID 1000004326 first
    String srid = (String)((IPropertySet) geometryField.getFieldInfo()).get("srid");
    if(dialect instanceof SAPHANAFunctionDialect && "4326".equals(srid)){
      // The suffix is added to the one shared expression, so all four ST functions see the
      // transformed geometry. An srid other than the exact string "4326", or no srid at all,
      // leaves the expression unchanged.
      expr.append(".ST_Transform(1000004326)");
    }

    columns.add(getDefaultExtentColumn(expr, min, stXmin, XMIN));
    columns.add(getDefaultExtentColumn(expr, min, stYmin, YMIN));
    columns.add(getDefaultExtentColumn(expr, max, stXmax, XMAX));
    columns.add(getDefaultExtentColumn(expr, max, stYmax, YMAX));

    return columns;
  }

  /**
   * The parameter named alias is used as the column name inside SummaryResults. The result is MIN
   * or MAX of SummaryResults.<column>, wrapped in a CompoundExpression so the caller can attach
   * its own alias with as().
   */
  private SQLPart aggregateExtentField(IFunction minOrMax, String alias) {
    SQLPart column = new CompoundExpression();
    column.append(minOrMax.translate(qualifyUtil.combineWithDots(SUMMARY_RESULTS_ALIAS, alias)));
    return column;
  }

  private SQLPart getDefaultExtentColumn(SQLPart expr, IFunction minOrMax, IFunction stminxOrMax, String alias) {
    // The functions are nested with the ST function inside, giving for example
    // MAX(ST_XMAX(SummaryResults.shape)) AS xmax.
    return minOrMax.translate(stminxOrMax.translate(expr)).as(alias);
  }

}
