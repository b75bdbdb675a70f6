/*
 * Turns the request's order-by fields, plus any extra ones a subclass asks for, into qualified SQL
 * parts of a name followed by a direction. Subclasses steer this through the two abstract hooks,
 * which generate calls in order: the predicate first, then the supplier only when the predicate
 * returned true.
 */
package com.esri.ads2.generators;

import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.IOrderBy;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.queries.util.QualifyUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

public abstract class OrderByGenerator implements SQLPartListGenerator {

  @Override
  public List<SQLPart> generate(IAbstractView view, IFeatureLayerParameters parameters,
                                QualifyUtil qualifyUtil, FunctionDialect dialect) {
    // A non-empty request list is used as is, so added entries go into the parameters' own list;
    // an empty or null one is replaced by a fresh list.
    List<IOrderBy> orderBys = CollectionUtils.isEmpty(parameters.getOrderByFields()) ? new ArrayList<IOrderBy>() : parameters.getOrderByFields();

    if (additionalOrderByRequired(view, parameters)) {
      orderBys.addAll(getAdditionalOrderBys(view, parameters));
    }

    if ((orderBys != null) && !orderBys.isEmpty()) {

      return orderBys.stream()
        .map(ob -> {
          // Statistic sorts carry no field, so the output statistic's field name is used instead.
          final String name;
          if (ob.getField() != null) {
            name = ob.getField().getName();
          } else {
            name = ob.getOutStatistic().getOutStatisticFieldName();
          }
          return qualifyUtil.qualify(name)
            .append(ob.getDirection().toString());
        })
        .collect(Collectors.toList());

    } else {
      return Collections.emptyList();
    }
  }

  protected abstract boolean additionalOrderByRequired(IAbstractView view, IFeatureLayerParameters parameters);

  protected abstract List<IOrderBy> getAdditionalOrderBys(IAbstractView view, IFeatureLayerParameters parameters);
}
