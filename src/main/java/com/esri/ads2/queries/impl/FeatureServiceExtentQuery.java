/*
 * Builds a SELECT whose FROM and columns come entirely from a summary query over the configured
 * feature layer, registered as a child under the alias AQSResults. It sets no HAVING, OFFSET or
 * LIMIT, and no ORDER BY or GROUP BY.
 */
package com.esri.ads2.queries.impl;

import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.config.FeatureLayerConfig;

import java.util.Collections;
import java.util.List;

public class FeatureServiceExtentQuery extends FeatureServiceSelectQuery {
  private static final String ANALYTIC_RESULTS_ALIAS = "AQSResults";
  private AbstractSelectQuery summarySelectQuery;
  private final IFeatureLayer featureLayer;

  public FeatureServiceExtentQuery(FeatureLayerConfig config) throws ADSInternalException {
    super(config);
    // Assigned before setParameters, which reads it when building the summary query.
    this.featureLayer = config.featureLayer;
    this.setParameters();
  }

  /**
   * Builds the summary query from the dialect, layer, parameters and passed-down conditions that
   * the parent constructor set up, and registers it for resolution under the alias.
   */
  public void setParameters() throws ADSInternalException {
    this.summarySelectQuery = new SummaryQuery(this.dialect, this.featureLayer, this.flparam,
      this.conditionsToPassDown);

    this.addChildSelectContext(ANALYTIC_RESULTS_ALIAS, this.summarySelectQuery);
  }

  @Override
  public SQLPart from() {
    // An exception from the summary query's FROM reaches the caller.
    return this.summarySelectQuery.from();
  }

  @Override
  public List<SQLPart> columns() {
    // An exception from the summary query's columns reaches the caller.
    return this.summarySelectQuery.columns();
  }

  @Override
  public SQLPart having() {
    return null;
  }

  @Override
  public SQLPart offset() {
    return null;
  }

  @Override
  public SQLPart limit() {
    return null;
  }

  @Override
  public List<SQLPart> orderBys() {
    return Collections.EMPTY_LIST;
  }

  @Override
  public List<SQLPart> groupBys() {
    return Collections.EMPTY_LIST;
  }
}
