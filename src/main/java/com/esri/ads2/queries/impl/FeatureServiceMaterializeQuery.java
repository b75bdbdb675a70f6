package com.esri.ads2.queries.impl;

import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.queries.config.MaterializeQueryConfig;

/**
 *
 * This is a wrapper class for the FeatureServiceSelectQuery class.<br>
 * This class's use is to identify if the select query is a materializing query or not.
 *
 */
public class FeatureServiceMaterializeQuery extends FeatureServiceSelectQuery {

  /**
   * The config is passed to the superclass unchanged. Only isMaterializingQuery differs.
   */
  public FeatureServiceMaterializeQuery(MaterializeQueryConfig config) throws ADSInternalException{
    super(config);
  }

  @Override
  public boolean isMaterializingQuery() {
    return true;
  }

}
