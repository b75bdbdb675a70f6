/*
 * Builds a SELECT over a feature-layer subquery aliased raw_centroid_data that returns the object
 * ID as esri_oid, each additional field, and a centroid geometry named shape. The constructor
 * registers the subquery and asks it to return the geometry plus only the object ID and additional
 * fields. columns() and from() then refer to it by the same alias. getGeometryExpression chooses
 * the centroid SQL from the geometry type, using dialect functions looked up by ID.
 */
package com.esri.ads2.queries.impl.centroid;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.advancedCapabilities.ICentroidParameters;
import com.esri.ads.dialect.esriGeometryType;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.IGeometryField;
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base CENTROID Query class
 *
 */
public class CentroidQuery extends AbstractSelectQuery {

  private static final String BASE_QUERY_ALIAS = "raw_centroid_data";

  protected static final String CENTROID_FUNCTION_ID = "ST_Centroid";
  protected static final String ENEVLOPE_CENTROID_FUNCTION_ID = "EnvelopeCentroid";
  protected IAbstractView nestedView;
  protected ICentroidParameters centroidParameters;

  public CentroidQuery(
          FunctionDialect dialect,
          ICentroidParameters params,
          IAbstractView iView
  ) {

    super(dialect);

    this.nestedView = iView;
    this.centroidParameters = params;

    // Construct the child context for the raw feature layer data
    if (iView != null) {
      // A set removes duplicates, so an additional field that is also the object ID field is
      // requested only once; the set's iteration order, and so the outFields order, is
      // unspecified.
      Set<String> outFields = new HashSet<>();
      outFields.add(iView.getObjectIdField().getName());
      centroidParameters.getAdditionalFields().forEach(f -> outFields.add(f.getName()));

      // Geometry must be returned because getGeometryExpression reads the geometry column from
      // this subquery.
      IFeatureLayerParameters featureLayerParameters = new FeatureLayerParameterBuilder(iView)
              .setReturnGeometry("true")
              .setOutFields(new ArrayList(outFields))
              .build();

      ViewQueryConfig config = new ViewQueryConfig(dialect, iView, featureLayerParameters);
      FeatureServiceSelectQuery flSelectQuery = new AdvancedStatsBaseQuery(
              new AdvancedStatsConfig(config)
      );
      addChildSelectContext(BASE_QUERY_ALIAS, flSelectQuery);
    }
  }

  @Override
  public List<SQLPart> columns() {

    ArrayList<SQLPart> columns = new ArrayList<>();

    // OID column alias
    CompoundExpression oid = new CompoundExpression();
    // Requires a non-null nestedView, because both the object ID field and the geometry field are
    // read from it here.
    oid.append(qualifyUtil.qualify(nestedView.getObjectIdField().getName()));
    oid.append(SQL.AS);
    oid.append(qualifyUtil.qualify("esri_oid"));
    columns.add(oid);

    // propagate additional fields
    centroidParameters.getAdditionalFields().forEach(field -> {
      // Each field is qualified with raw_centroid_data so that its name resolves against the
      // derived table built in from().
      columns.add(qualifyUtil.qualify(BASE_QUERY_ALIAS, field.getName()));
    });

    // generate the centroid geometry statement
    columns.add(getGeometryExpression(nestedView.getGeometryField())
            .append(SQL.AS)
            .append(qualifyUtil.qualify("shape")));

    return columns;
  }

  @Override
  public SQLPart from() {

    SQLPart subselect = getResolvedContext(BASE_QUERY_ALIAS);

    // Construct the FROM statement
    return new Expression(SQL.LEFT_BRACKET)
            .append(subselect)
            .append(SQL.RIGHT_BRACKET)
            .append(qualifyUtil.qualify(BASE_QUERY_ALIAS));

  }

  // Create Geometry Expressions
  protected SQLPart getGeometryExpression(IGeometryField geometryField) {

    SQLPart geomName = qualifyUtil.qualify(geometryField.getName());
    // Polygons use the ST_Centroid function and polylines and multipoints the EnvelopeCentroid
    // function; any other type, such as a point, comes back as the plain qualified column.
    if (geometryField.getGeometryType() == esriGeometryType.esriGeometryPolygon) {
      IFunction centroidExp = dialect.getFunctionForDataType(geometryField, CENTROID_FUNCTION_ID);
      return centroidExp.translate(geomName);
    } else if (geometryField.getGeometryType() == esriGeometryType.esriGeometryPolyline
            || geometryField.getGeometryType() == esriGeometryType.esriGeometryMultipoint) {
      IFunction centroidExp = dialect.getFunctionForDataType(
              geometryField, ENEVLOPE_CENTROID_FUNCTION_ID);
      return centroidExp.translate(geomName);
    } else {
      // Wrapping the column's SQL text in a new Expression gives a part that the caller can append
      // AS shape to.
      return new Expression(geomName.SQL());
    }
  }

}
