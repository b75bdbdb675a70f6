/*
 * Produces the rows of a locate layer from the grouped output of LocateGroupingQuery. That query
 * is registered under grouped_locate_source when a view is given, and from() resolves it under the
 * same alias. Each row gets a ROW_NUMBER object id, the additional fields, and a geometry column
 * named shape. The geometry is built with ST_POINT from longitude, latitude and the SRID. It is
 * NULL when either coordinate is null or falls outside the spatial reference's area of use.
 */
package com.esri.ads2.queries.impl.locate;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.StatementParameter;
import com.esri.ads.dialect.advancedCapabilities.ILocateParameters;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.calculation.CalculationOperators;
import com.esri.ads.dialect.featurelayer.calculation.ConditionOperators;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads.sql.ValueExpression;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.core.geometry.Envelope2D;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.List;

public class LocateQuery extends AbstractSelectQuery {

  private static final String BASE_QUERY_ALIAS = "grouped_locate_source";
  protected ILocateParameters locateParameters;
  protected IAbstractView nestedView;

  public LocateQuery( FunctionDialect dialect,
                      ILocateParameters locateParameters, IAbstractView iView ) {
    super( dialect );

    this.locateParameters = locateParameters;
    nestedView = iView;

    // With a null view no child is registered, and from() cannot resolve its source.
    if ( iView != null ) {
      LocateGroupingQuery locateGroupingQuery = new LocateGroupingQuery( dialect, locateParameters, iView );
      addChildSelectContext( BASE_QUERY_ALIAS, locateGroupingQuery );
    }
  }

  @Override
  public List<SQLPart> columns() {
    ArrayList<SQLPart> columns = new ArrayList<>();
    // Output column order is the object id, then the additional fields, then shape.
    columns.add( getOIDFieldExpression() );
    locateParameters.getAdditionalFields().forEach(additionalField -> columns.add(qualifyUtil.qualify(BASE_QUERY_ALIAS, additionalField.getName())));
    String geomExpression = createPointExpression();
    columns.add( new Expression( geomExpression ).append( SQL.AS ).append( qualifyUtil.qualify( "shape" ) ) );
    return columns;
  }

  /**
   * Builds a point from the lon/lat fields, or NULL when either is missing or
   * lies outside the area of use of the spatial reference.
   */
  public String createPointExpression() {
    IFunction caseWhen = dialect.getFunction( CalculationOperators.CASE );
    IFunction isNull = dialect.getFunction( ConditionOperators.IS_NULL );
    IFunction or = dialect.getFunction( ConditionOperators.OR );
    SQLPart lon = qualifyUtil.qualify( locateParameters.getLonField().getName() );
    SQLPart lat = qualifyUtil.qualify( locateParameters.getLatField().getName() );
    // The SRID is supplied as a statement parameter behind a "?" placeholder instead of being
    // written into the SQL text.
    StatementParameter srid = new StatementParameter( locateParameters.getSRID() );
    //check if lat & lon are in range. if not use null
    IFunction not = dialect.getFunction( ConditionOperators.NOT );
    IFunction between = dialect.getFunction( ConditionOperators.BETWEEN );
    // The valid coordinate range comes from the area of use of the layer's SRID and is computed
    // here in Java. The resulting bounds are then written into the SQL as numeric literals.
    SpatialReference spatialReference = SpatialReference.create( locateParameters.getSRID() );
    Envelope2D env = new Envelope2D();
    spatialReference.getAreaOfUse().getGeometry().queryEnvelope2D( env );
    // The area of use may be defined in a different spatial reference. In that case it is
    // projected into the layer's reference, so its envelope is in the same units as the lat and
    // lon values.
    if ( spatialReference.getAreaOfUse().getSpatialReference().getID() != spatialReference.getID() ) {
      Geometry projectedAreaOfUse = GeometryEngine.project( spatialReference.getAreaOfUse().getGeometry(),
                                                            spatialReference.getAreaOfUse().getSpatialReference(),
                                                            spatialReference );
      projectedAreaOfUse.queryEnvelope2D( env );
    }

    // Latitude is tested against the y bounds and longitude against the x bounds. For example,
    // with ymax 90, a latitude of 95 makes NOT BETWEEN true.
    SQLPart latRange = not.translate( between.translate( lat, new Expression( Double.toString( env.ymin ) ), new Expression( Double.toString( env.ymax ) ) ) );
    SQLPart longRange = not.translate( between.translate( lon, new Expression( Double.toString( env.xmin ) ), new Expression( Double.toString( env.xmax ) ) ) );

    // If any of the four conditions is true, the point is replaced by NULL. Either coordinate
    // being null or out of range is enough.
    SQLPart orExpression = or.translate( isNull.translate( lon ), isNull.translate( lat ), latRange, longRange );
    IFunction createPoint = dialect.getFunction( "ST_POINT" );
    SQLPart pointExp = createPoint.translate( lon, lat, new ValueExpression( "?", srid ) );
    // The CASE takes the OR expression as its condition, NULL as the result when it holds, and the
    // point as the result otherwise.
    SQLPart geomPart = caseWhen.translate( orExpression, new Expression( "NULL" ), pointExp );
    return geomPart.SQL();
  }

  @Override
  public SQLPart from() {
    SQLPart subselect = getResolvedContext(BASE_QUERY_ALIAS);
    return new Expression(SQL.LEFT_BRACKET).append(subselect).append(SQL.RIGHT_BRACKET).append(qualifyUtil.qualify(BASE_QUERY_ALIAS));
  }

  /**
   * We create an additional identifier field, which is the row_number() over the
   * 'wide' record. The row_number is based on the additional fields, lat and lon
   * of the source data.
   */
  private SQLPart getOIDFieldExpression() {

    // let's prepare everything that we use in the ORDER BY clause of the
    // window expression for the row_number column
    List<SQLPart> orderByFields = new ArrayList<>();
    // The numbering is ordered by the same fields that LocateGroupingQuery groups on, so each
    // grouped row has a distinct sort key. The additional fields are left unqualified, while lat
    // and lon carry the source alias.
    for (IField f : locateParameters.getAdditionalFields()) {
        orderByFields.add(qualifyUtil.qualify(f.getName()));
    }
    orderByFields.add( qualifyUtil.qualify( BASE_QUERY_ALIAS, locateParameters.getLatField().getName() ) );
    orderByFields.add(qualifyUtil.qualify(BASE_QUERY_ALIAS, locateParameters.getLonField().getName()));

    // create the inner window expression for the ROW_NUMBER()
    CompoundExpression oidExpression = new CompoundExpression();
    // ROW_NUMBER starts at 1 and counts up over the whole result, because there is no PARTITION
    // BY.
    oidExpression.append( "ROW_NUMBER() OVER ( ORDER BY " ).append(CompoundExpression.join(orderByFields,SQL.COMMA)).append( ")" );
    oidExpression.append(SQL.AS);
    // The numbered column takes the name of the layer's object-id field, so it stands in as that
    // field in the output.
    oidExpression.append(qualifyUtil.qualify(locateParameters.getOidField().getName()));
    return oidExpression;
  }
}
