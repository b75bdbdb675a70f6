/*
 * Orders plain queries in one of three ways: it emits nothing, emits the requested order-by
 * fields, or adds an ascending sort on the object-id field. That object-id sort is used when a
 * feature-layer query is paged without any requested order, and it gives paged results a fixed
 * order. The generate override runs the Insights check before the base generator, so that check
 * takes precedence over paging.
 */
package com.esri.ads2.generators.query;

import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.IOrderBy;
import com.esri.ads.dialect.featurelayer.esriOrderByDirection;
import com.esri.ads.dialect.featurelayer.esriQueryMode;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.OrderBy;
import com.esri.ads2.generators.OrderByGenerator;
import com.esri.ads2.queries.util.QualifyUtil;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class QueryOrderBy extends OrderByGenerator {

  /**
   * Defaults to false, so the object-id ordering is added only after a caller sets this to true.
   */
  private boolean isFeatureLayer = false;

  public void setFeatureLayer(boolean isFeatureLayer) {
    this.isFeatureLayer = isFeatureLayer;
  }

  @Override
  public List<SQLPart> generate(IAbstractView view, IFeatureLayerParameters parameters,
                                QualifyUtil qualifyUtil, FunctionDialect dialect) {
    if (avoidOrderBy(parameters, dialect)) {
      return Collections.emptyList();
    }
    return super.generate(view, parameters, qualifyUtil, dialect);
  }

  private boolean avoidOrderBy(IFeatureLayerParameters parameters, FunctionDialect dialect) {
    // The clause is skipped only when the dialect allows it, the query mode is INSIGHTS and the
    // request has no order-by fields; any requested sort keeps it.
    return dialect.canAvoidOrderBy() && isInsights(parameters) && !hasOrderBys(parameters);
  }

  private boolean isInsights(IFeatureLayerParameters parameters) {
    return parameters.getQueryMode() == esriQueryMode.INSIGHTS;
  }

  @Override
  public boolean additionalOrderByRequired(IAbstractView view, IFeatureLayerParameters parameters) {
    // Example: offset 0, no record count, no requested order and isFeatureLayer true gives true,
    // because an offset of 0 counts while a record count must be above 0.
    return (hasResultOffset(parameters) || hasRecordCount(parameters))
            && !hasOrderBys(parameters)
            && isFeatureLayer;
  }

  @Override
  protected List<IOrderBy> getAdditionalOrderBys(IAbstractView view, IFeatureLayerParameters parameters) {
    // The object-id field comes from the view, giving a single ascending sort key.
    return Lists.newArrayList(new OrderBy(view.getObjectIdField(), esriOrderByDirection.ASC));
  }

  protected boolean hasResultOffset(IFeatureLayerParameters parameters) {
    return (parameters.getResultOffset() != null)
            && (parameters.getResultOffset() >= 0);
  }

  protected boolean hasRecordCount(IFeatureLayerParameters parameters) {
    return (parameters.getResultRecordCount() != null)
            && (parameters.getResultRecordCount() > 0);
  }

  protected boolean hasOrderBys(IFeatureLayerParameters parameters) {
    return CollectionUtils.isNotEmpty(parameters.getOrderByFields());
  }
}
