package com.esri.ads2.dialect.impl.postgresql.queries;

import com.esri.ads.sql.SQLPart;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.queries.config.MaterializeQueryConfig;
import com.esri.ads2.queries.impl.FeatureServiceSelectQuery;

/**
 *   This select a query for a materialize query.
 *   It's a materialize query that had been configured with destination schema/table
 *   names.
 */
public class FeatureServiceMaterializeQuery extends FeatureServiceSelectQuery {
  private String outputSchemaName = null;
  private String outputTableName = null;

  /**
   * The output names are read once from the config at construction.
   */
  public FeatureServiceMaterializeQuery(MaterializeQueryConfig config) throws ADSInternalException
  {
    super(config);
    outputSchemaName = config.getOutputSchemaName();
    outputTableName = config.getOutputTableName();
  }

  /*
  *   "INTO" clause: defines the output table name (schema name plus table name) to
  *   be used for this "materialize view" subqueries.
   */

  public SQLPart into() {

	  // Destination of the materialized rows: the output schema and table joined with a dot.
	  return qualifyUtil.combineWithDots(outputSchemaName, outputTableName);
  }


  @Override
  public boolean isMaterializingQuery() {
    return true;
  }
}
