/*
 * Builds a find-nearest SELECT that pairs rows of a from view with rows of a to view, numbered by
 * distance. The constructor registers two feature-layer subqueries, from_data and to_data, each
 * returning the geometry and the object ID. It also records for each side whether the geometry
 * needs a centroid and which geography flag applies. from() wraps the from side as table l, passes
 * the to side, wrapped as table ad, to the subclass's lateralJoinStatement, and then appends
 * applyParameters(). columns() reads from l and from a join result aliased a, which must provide
 * to_oid, distance and the bSTX, bSTY, eSTX and eSTY coordinates.
 */
package com.esri.ads2.queries.impl.findnearest;

import com.esri.ads.dialect.IPropertySet;
import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.advancedCapabilities.IFindNearestParameters;
import com.esri.ads.dialect.esriGeometryType;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.featurelayer.calculation.CalculationOperators;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.arcgis.FeatureLayerParameterBuilder;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.config.AdvancedStatsConfig;
import com.esri.ads2.queries.config.ViewQueryConfig;
import com.esri.ads2.queries.impl.AdvancedStatsBaseQuery;
import com.esri.ads2.queries.impl.FeatureServiceSelectQuery;
import com.esri.ads2.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base FIND-NEAREST Query class
 *
 */
public abstract class FindNearestQuery extends AbstractSelectQuery {

  public static final String FROM_QUERY_ALIAS = "from_data";
  public static final String TO_QUERY_ALIAS = "to_data";

  public static final String SHAPE_COLUMN_NAME = "shape";
  public static final String GEOGRAPHY_DATATYPE = "geography";

  /**
   * Find-nearest parameters.
   */
  protected IFindNearestParameters fnParameters;

  protected IAbstractView fromView;
  protected IAbstractView toView;

  protected IGeometryField fromGeom;
  protected IGeometryField toGeom;

  protected IField toOID;
  protected IField fromOID;

  /**
   * Both centroid flags start false and are set to true in the constructor for polygon, multipoint
   * and polyline geometries, so points are used unchanged.
   */
  protected boolean applyFromCentroid = false;
  protected boolean applyToCentroid = false;

  /**
   * The constructor overwrites both flags: each ends up true when that geometry field's dataType
   * property is anything other than geography, and false when it equals geography.
   */
  protected boolean useGeographyFrom = true;
  protected boolean useGeographyTo = true;

  public FindNearestQuery(
          FunctionDialect dialect,
          IFindNearestParameters fnInfo,
          IAbstractView fromView, IAbstractView toView
  ) {
    super(dialect);

    this.fnParameters = fnInfo;
    this.fromView = fromView;
    this.toView = toView;
    fromOID = fromView.getObjectIdField();
    toOID = toView.getObjectIdField();
    fromGeom = fromView.getGeometryField();
    toGeom = toView.getGeometryField();
    // The field info is cast to IPropertySet and equals is called on its dataType string, so each
    // geometry field's info must carry a non-null dataType.
    useGeographyFrom = !((IPropertySet) fromGeom.getFieldInfo()).getString("dataType").equals(GEOGRAPHY_DATATYPE);
    useGeographyTo = !((IPropertySet) toGeom.getFieldInfo()).getString("dataType").equals(GEOGRAPHY_DATATYPE);

    if (fromGeom.getGeometryType() == esriGeometryType.esriGeometryPolygon
            || fromGeom.getGeometryType() == esriGeometryType.esriGeometryMultipoint
            || fromGeom.getGeometryType() == esriGeometryType.esriGeometryPolyline) {
      this.applyFromCentroid = true;
    }

    if (toGeom.getGeometryType() == esriGeometryType.esriGeometryPolygon
            || toGeom.getGeometryType() == esriGeometryType.esriGeometryMultipoint
            || toGeom.getGeometryType() == esriGeometryType.esriGeometryPolyline) {
      this.applyToCentroid = true;
    }

    // From Point query
    // We need geometry of FROM table
    View v = (View) fromView;
    Set<String> outFields = new HashSet<>();
    outFields.add(v.getObjectIdField().getName());

    // Each side's subquery requests geometry and only its object ID field; both views are cast to
    // View for the builder, so an IAbstractView that is not a View fails with ClassCastException.
    IFeatureLayerParameters pfrom;
    IFeatureLayerParameters pto;
    pfrom = new FeatureLayerParameterBuilder(v)
            .setReturnGeometry("true")
            .setOutFields(new ArrayList(outFields))
            .build();

    // To Point query
    // We need geometry of TO table
    v = (View) toView;
    outFields = new HashSet<>();
    outFields.add(v.getObjectIdField().getName());
    pto = new FeatureLayerParameterBuilder(v)
            .setReturnGeometry("true")
            .setOutFields(new ArrayList(outFields))
            .build();

    // BUILD FROM and TO point sub queries
    ViewQueryConfig config = new ViewQueryConfig(dialect, this.fromView, pfrom);
    FeatureServiceSelectQuery flSelectQuery = new AdvancedStatsBaseQuery(new AdvancedStatsConfig(config));
    // The aliases registered here are the keys that getFromPointQuery and getToPointQuery resolve,
    // so they must stay in step.
    addChildSelectContext(FROM_QUERY_ALIAS, flSelectQuery);

    config = new ViewQueryConfig(dialect, this.toView, pto);
    flSelectQuery = new AdvancedStatsBaseQuery(new AdvancedStatsConfig(config));
    addChildSelectContext(TO_QUERY_ALIAS, flSelectQuery);
  }

  public SQLPart getFromPointQuery() {

    CompoundExpression query = new CompoundExpression();
    // Produces SELECT <oid> AS from_oid, <geography> AS geo FROM ( <from_data subquery> )
    // from_data, where the geometry SQL comes from the subclass's createGeog using the from-side
    // flags.
    query.append(SQL.SELECT)
            .append(qualifyUtil.qualify(fromOID.getName())).append(SQL.AS).append("from_oid").append(SQL.COMMA);
    query.append(new Expression(createGeog(fromGeom, useGeographyFrom, applyFromCentroid)))
            .append(SQL.AS)
            .append("geo")
            .append(SQL.FROM)
            .append(SQL.LEFT_BRACKET)
            .append(getResolvedContext(FROM_QUERY_ALIAS))
            .append(SQL.RIGHT_BRACKET)
            .append(FROM_QUERY_ALIAS);
    return query;
  }

  protected abstract String createGeog(IGeometryField geometryField,
          boolean useGeography, boolean applyCentroid);

  public SQLPart getToPointQuery() {

    CompoundExpression query = new CompoundExpression();
    // Mirrors getFromPointQuery for the to side, naming the object ID to_oid and again naming the
    // geometry geo, so the join subclass can refer to both sides by the same column name.
    query.append(SQL.SELECT)
            .append(qualifyUtil.qualify(toOID.getName())).append(SQL.AS).append("to_oid").append(SQL.COMMA);
    query.append(new Expression(createGeog(toGeom, useGeographyTo, applyToCentroid)))
            .append(SQL.AS)
            .append("geo")
            .append(SQL.FROM)
            .append(SQL.LEFT_BRACKET)
            .append(getResolvedContext(TO_QUERY_ALIAS))
            .append(SQL.RIGHT_BRACKET)
            .append(TO_QUERY_ALIAS);

    return query;
  }

  @Override
  public List<SQLPart> columns() {

    ArrayList<SQLPart> columns = new ArrayList<>();
    // OID column alias
    CompoundExpression oid = new CompoundExpression();
    // esri_oid is a row number over the whole result ordered by a.distance, so the nearest pair
    // gets 1 and the next gets 2; pairs with equal distances receive their numbers in no fixed
    // order.
    oid.append(" ROW_NUMBER() OVER ( ORDER BY a.distance)");
    oid.append(SQL.AS);
    oid.append(qualifyUtil.qualify("esri_oid"));
    columns.add(oid);

    CompoundExpression col = new CompoundExpression();
    col.append("l.from_oid")
            .append(SQL.AS)
            .append("from_oid");
    columns.add(col);

    col = new CompoundExpression();
    col.append("a.to_oid")
            .append(SQL.AS)
            .append("to_oid");
    columns.add(col);

    col = new CompoundExpression();
    col.append("a.distance")
            .append(SQL.AS)
            .append("distance");
    columns.add(col);

    // The to geometry's latest spatial reference ID is used for both the empty and the real
    // linestring.
    columns.add(lineStringGeometryColumn(toGeom.getSpatialReference().getLatestID()));
    return columns;
  }

  public SQLPart lineStringGeometryColumn(int spatialReference) {
    CompoundExpression geometryExpression = new CompoundExpression();
    IFunction geomFromText = dialect.getFunction("ST_GEOMFROMTEXT");

    // Creating Empty LineString using ST_GEOMFROMTEXT function
    SQLPart emptyLine = geomFromText.translate(
            new Expression("'LINESTRING EMPTY'"),
            new Expression(String.valueOf(spatialReference)));

    // Creating Actual LineString for proper distance using ST_GEOMFROMTEXT function
    SQLPart line = geomFromText.translate(
            new Expression("CONCAT('LINESTRING(',cast(a.bSTX as DECIMAL (38, 15))," + "'"
                    + " " + "'" + ",cast(a.bSTY as DECIMAL (38, 15))," + "'" + "," + "'"
                    + ",cast(a.eSTX as DECIMAL (38, 15))," + "'" + " " + "'"
                    + ",cast(a.eSTY as DECIMAL (38, 15))," + "'" + ")" + "'" + ")"),
            new Expression(String.valueOf(spatialReference)));

    IFunction caseWhen = dialect.getFunction(CalculationOperators.CASE);
    // The dialect's CASE function receives the condition, then the empty line, then the full line;
    // a distance of 0.01 meets the condition, while exactly 0.05 does not.
    SQLPart lineStringExpression = caseWhen.translate(
            new Expression("a.distance < 0.05"),
            emptyLine,
            line);
    geometryExpression.append(lineStringExpression.SQL());

    geometryExpression
            .append(SQL.AS)
            .append(SHAPE_COLUMN_NAME);
    return geometryExpression;
  }

  @Override
  public SQLPart from() {

    // Construct the FROM statement
    CompoundExpression from = new CompoundExpression();
    // The from-side point query becomes derived table l, which is the table that l.from_oid in
    // columns() refers to.
    from.append(SQL.LEFT_BRACKET)
            .append(getFromPointQuery())
            .append(SQL.RIGHT_BRACKET)
            .append("l"); // left table is a simple select (point)

    // Construct the lateral join FROM statement
    CompoundExpression lateralJoinFrom = new CompoundExpression();
    // The to-side point query is wrapped as FROM ( ... ) ad and passed to the subclass, which
    // decides how it is joined to l; the result must be exposed under alias a, because columns()
    // reads a.* values.
    lateralJoinFrom.append(SQL.FROM)
            .append(SQL.LEFT_BRACKET);
    lateralJoinFrom.append(getToPointQuery());
    lateralJoinFrom.append(SQL.RIGHT_BRACKET)
            .append("ad"); // right table is a simple select (view/table)
    from.append(lateralJoinStatement(lateralJoinFrom));

    // apply the find-nearest parameters
    from.append(applyParameters());
    return from;
  }

  public abstract SQLPart lateralJoinStatement(SQLPart joinQuery);

  public abstract SQLPart applyParameters();
}
