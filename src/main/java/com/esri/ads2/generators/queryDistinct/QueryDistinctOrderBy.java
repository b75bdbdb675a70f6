/*
 * Adds, for distinct-value queries that are paged without a requested order, an ascending sort on
 * every requested output field except the geometry field.
 */
package com.esri.ads2.generators.queryDistinct;

import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IOrderBy;
import com.esri.ads.dialect.featurelayer.esriOrderByDirection;
import com.esri.ads2.dialect.OrderBy;
import com.esri.ads2.generators.query.QueryOrderBy;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class QueryDistinctOrderBy extends QueryOrderBy {

  @Override
  public boolean additionalOrderByRequired(IAbstractView view, IFeatureLayerParameters parameters) {
    return super.additionalOrderByRequired(view, parameters) && parameters.isReturnDistinctValues();
  }

  @Override
  protected List<IOrderBy> getAdditionalOrderBys(IAbstractView view, IFeatureLayerParameters parameters) {
    // The out fields are copied, so removing the geometry field leaves the request's list
    // unchanged; for NAME, SHAPE, CITY with geometry SHAPE the sort becomes NAME ASC, CITY ASC.
    List<IField> outFields = new ArrayList<>(parameters.getOutFields());
    if (view.getGeometryField() != null) {
      outFields.remove(view.getGeometryField());
    }
    return outFields.stream().map(f -> new OrderBy(f, esriOrderByDirection.ASC)).collect(Collectors.toList());
  }
}
