/*
 * Orders out-statistic queries only by the order-by fields given in the request, since this
 * subclass never asks the base generator for extra ones.
 */
package com.esri.ads2.generators.outStatistics;

import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.IOrderBy;
import com.esri.ads2.generators.OrderByGenerator;

import java.util.Collections;
import java.util.List;

public class OutStatisticOrderBy extends OrderByGenerator {

  /**
   * Because this is false, the base generator never uses the empty list below.
   */
  @Override
  protected boolean additionalOrderByRequired(IAbstractView view, IFeatureLayerParameters parameters) {
    return false;
  }

  @Override
  protected List<IOrderBy> getAdditionalOrderBys(IAbstractView view, IFeatureLayerParameters parameters) {
    return Collections.emptyList();
  }
}
