package com.esri.ads2.dialect.impl.postgresql.queries;

import com.esri.ads.dialect.advancedCapabilities.ICentroidParameters;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.featurelayer.calculation.CalculationOperators;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.queries.impl.centroid.CentroidQuery;

/**
 * Centroid query that adds round-earth handling by casting the centroid expression to PostgreSQL
 * geography.
 */
public class CentroidQueryPostgreSQL extends CentroidQuery {

  public CentroidQueryPostgreSQL(FunctionDialect dialect, ICentroidParameters params, IAbstractView iView) {
    super(dialect, params, iView);
  }

  @Override
  protected SQLPart getGeometryExpression(IGeometryField geometryField) {
    // The base centroid expression is built first. In planar mode it is returned unchanged.
    SQLPart centroidExpression = super.getGeometryExpression(geometryField);
    IFunction cast = dialect.getFunction(CalculationOperators.CAST);

    if (!centroidParameters.isAsRoundEarth()) {
      return centroidExpression;
    }
    if (dialect.getLongLatSrids().contains(geometryField.getSpatialReference().getLatestID())) {
      // the input is in lon/lat (WGS84), so simply cast to geography in order for centroid to be calculated the round earth method
      return cast.translate(centroidExpression, new Expression("geography"));
    } else {
      // the input is not in lon/lat (WGS84), so transform to lon/lat (WGS84) and then cast to geography in order for centroid
      // function to be calculated the round earth method
      IFunction transform = dialect.getFunction("ST_TRANSFORM");
      // The transform is applied first and the cast last, so the geography cast always receives
      // 4326 coordinates.
      SQLPart transformExpression = transform.translate(centroidExpression, new Expression("4326"));
      return cast.translate(transformExpression, new Expression("geography"));
    }
  }
}
