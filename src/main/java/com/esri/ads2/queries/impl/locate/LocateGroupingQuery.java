/*
 * Reduces a view's rows to one row per distinct combination of the additional fields, latitude and
 * longitude. The constructor registers a base query over the view under the key raw_data, but only
 * when a view is given. from() resolves that key and aliases the subquery with the same name.
 * columns() and groupBys() list the same fields in the same order: the additional fields, then
 * latitude, then longitude. LocateQuery uses this query as its source.
 */
package com.esri.ads2.queries.impl.locate;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.advancedCapabilities.ILocateParameters;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.functions.FunctionDialect;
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

public class LocateGroupingQuery extends AbstractSelectQuery {

  /**
   * Serves both as the child context key and as the SQL alias of the subquery, so the two cannot
   * drift apart.
   */
  private static final String BASE_QUERY_ALIAS = "raw_data";

  ILocateParameters locateParameters;
  IAbstractView nestedView;

  public LocateGroupingQuery( FunctionDialect dialect,
                              ILocateParameters locateParameters, IAbstractView iView ) {
    super( dialect );

    this.locateParameters = locateParameters;
    nestedView = iView;

    if ( iView != null ) {
      // Layer parameters are chosen by SubQueryOptimizer from the view and the locate parameters
      // before the base query is built.
      IFeatureLayerParameters featureLayerParameters = SubQueryOptimizer.optimalFeatureLayerParameters( iView, locateParameters );
      ViewQueryConfig config = new ViewQueryConfig( dialect, iView, featureLayerParameters );
      FeatureServiceSelectQuery flSelectQuery = new AdvancedStatsBaseQuery( new AdvancedStatsConfig( config ) );
      addChildSelectContext( BASE_QUERY_ALIAS, flSelectQuery );
    }
  }

  @Override
  public List<SQLPart> columns() {
    ArrayList<SQLPart> columns = new ArrayList<>();
    // The selected columns are qualified with raw_data, while groupBys() uses bare names. Both
    // refer to the same columns of the single source in from().
    locateParameters.getAdditionalFields().forEach(additionalField -> columns.add(qualifyUtil.qualify(BASE_QUERY_ALIAS, additionalField.getName())));
    columns.add( qualifyUtil.qualify( BASE_QUERY_ALIAS, locateParameters.getLatField().getName() ) );
    columns.add( qualifyUtil.qualify( BASE_QUERY_ALIAS, locateParameters.getLonField().getName() ) );
    return columns;
  }

  @Override
  public SQLPart from() {
    SQLPart subselect = getResolvedContext(BASE_QUERY_ALIAS);
    // Fails to resolve if the constructor received a null view, because then nothing was
    // registered under raw_data.
    return new Expression(SQL.LEFT_BRACKET).append(subselect).append(SQL.RIGHT_BRACKET).append(qualifyUtil.qualify(BASE_QUERY_ALIAS));
  }

  @Override
  public List<SQLPart> groupBys() {
      // The grouping must cover every selected column, because every column in the select list is
      // a plain grouped field with no aggregate.
      List<SQLPart> groupbys = new ArrayList<>();
      for (IField f : locateParameters.getAdditionalFields()) {
          groupbys.add( qualifyUtil.qualify(f.getName()) );
      }
      groupbys.add(qualifyUtil.qualify(locateParameters.getLatField().getName()));
      groupbys.add(qualifyUtil.qualify(locateParameters.getLonField().getName()));
      return groupbys;
  }

}
