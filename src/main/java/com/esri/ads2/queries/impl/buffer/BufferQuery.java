/*
 * Builds a SELECT over a feature-layer subquery that returns, for each row, the object ID renamed
 * to esri_oid, the requested extra fields and a buffered geometry named shape. The constructor
 * registers the subquery under the alias raw_buffer_data, and columns() and from() later use that
 * same alias, so all three must agree. Subclasses supply only createBufferExpression, the
 * dialect-specific SQL that buffers the geometry column by the configured distance.
 */
package com.esri.ads2.queries.impl.buffer;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.advancedCapabilities.IBufferParameters;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.config.AdvancedStatsConfig;
import com.esri.ads2.queries.config.ViewQueryConfig;
import com.esri.ads2.queries.impl.AdvancedStatsBaseQuery;
import com.esri.ads2.queries.impl.FeatureServiceSelectQuery;
import com.esri.ads2.queries.util.SubQueryOptimizer;

import java.util.ArrayList;
import java.util.List;

/**
 * Base BUFFER Query class
 *
 */
public abstract class BufferQuery extends AbstractSelectQuery {

  private static final String BASE_QUERY_ALIAS = "raw_buffer_data";

  /**
   * Buffer parameters.
   */
  IBufferParameters bufferParameters;

  /**
   * The underlying view.
   */
  IAbstractView nestedView;

  public BufferQuery(
          FunctionDialect dialect,
          IBufferParameters bufferParameters,
          IAbstractView iView
  ) {

    super(dialect);

    this.bufferParameters = bufferParameters;
    this.nestedView = iView;

    // Construct the child context for the raw feature layer data
    if (iView != null) {
      // The subquery's feature layer parameters are computed from both the view and the buffer
      // parameters, and columns() later selects each additional field through the raw_buffer_data
      // alias.
      IFeatureLayerParameters featureLayerParameters = SubQueryOptimizer
              .optimalFeatureLayerParameters(iView, bufferParameters);
      ViewQueryConfig config = new ViewQueryConfig(dialect, iView, featureLayerParameters);
      FeatureServiceSelectQuery flSelectQuery
              = new AdvancedStatsBaseQuery(new AdvancedStatsConfig(config));
      addChildSelectContext(BASE_QUERY_ALIAS, flSelectQuery);
    }
  }

  @Override
  public List<SQLPart> columns() {

    ArrayList<SQLPart> columns = new ArrayList<>();

    // OID column alias
    CompoundExpression oid = new CompoundExpression();
    // columns() dereferences nestedView, so it needs the view given to the constructor; the object
    // ID is qualified without a table alias, unlike the additional fields below.
    oid.append(qualifyUtil.qualify(nestedView.getObjectIdField().getName()));
    oid.append(SQL.AS);
    oid.append(qualifyUtil.qualify("esri_oid"));
    columns.add(oid);

    // propagate additional fields
    bufferParameters.getAdditionalFields().forEach(field -> columns.add(qualifyUtil.qualify(BASE_QUERY_ALIAS, field.getName())));

    // generate the buffer geometry statement
    IGeometryField geometryField = nestedView.getGeometryField();
    // The subclass returns the buffer SQL as a raw string, which is wrapped in an Expression and
    // aliased as shape; a size of 100 arrives there as the double 100.0.
    String geomExpression = createBufferExpression(geometryField, bufferParameters.getBufferSize());
    columns.add(new Expression(geomExpression)
            .append(SQL.AS)
            .append(qualifyUtil.qualify("shape")));

    return columns;
  }

  public abstract String createBufferExpression(IGeometryField geometryField, double bufferSize);

  @Override
  public SQLPart from() {

    // Emits the subquery registered in the constructor as a derived table, such as ( <subquery
    // SQL> ) raw_buffer_data, so that the qualified additional-field columns resolve against it.
    SQLPart subselect = getResolvedContext(BASE_QUERY_ALIAS);

    // Construct the FROM statement
    return new Expression(SQL.LEFT_BRACKET)
            .append(subselect)
            .append(SQL.RIGHT_BRACKET)
            .append(qualifyUtil.qualify(BASE_QUERY_ALIAS));

  }
}
