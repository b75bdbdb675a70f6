/*
 * Common contract for producing one SQL clause as a list of SQL parts from a view, the request
 * parameters, a name qualifier and a dialect. The order-by generators in these packages implement
 * it and return an empty list when they add no ordering.
 */
package com.esri.ads2.generators;

import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.queries.util.QualifyUtil;

import java.util.List;

public interface SQLPartListGenerator {

  List<SQLPart> generate(IAbstractView view, IFeatureLayerParameters parameters, QualifyUtil qualifyUtil, FunctionDialect dialect);
}
