/*
 * Produces a SQL Server select that writes its results into a table. The output schema and table
 * name are taken from the config at construction, and into() supplies them as the INTO target.
 */
package com.esri.ads2.dialect.impl.sqlserver.queries;

import com.esri.ads.sql.SQLPart;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.queries.config.MaterializeQueryConfig;
import com.esri.ads2.queries.impl.FeatureServiceSelectQuery;

public class FeatureServiceMaterializeQuery extends FeatureServiceSelectQuery {

	private String outputSchemaName = null;
	private String outputTableName = null;


	public FeatureServiceMaterializeQuery( MaterializeQueryConfig config ) throws ADSInternalException {

		super( config );

		//vv hold the output parameters.
		outputSchemaName = config.getOutputSchemaName();
		// Both names come from the config. They stay null only if the config returns null.
		outputTableName = config.getOutputTableName();

	}


	/*
	 * 	Target of the INTO clause, e.g. INTO TMP_SCHEMA.TEST_OUTPUT2
	 */
	public SQLPart into() {

		// Joins the schema and table names with a dot through the qualify utility.
		return qualifyUtil.combineWithDots( outputSchemaName, outputTableName );
	}

	@Override
	public boolean isMaterializingQuery() {

		// Marks this query as one that writes its results into an output table.
		return true;
	}

}
