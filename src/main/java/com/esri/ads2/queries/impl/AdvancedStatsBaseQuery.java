package com.esri.ads2.queries.impl;

import com.esri.ads.sql.SQLPart;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.queries.config.AdvancedStatsConfig;

/**
 * The base query for advanced stats queries. Applies no offset or limit to the query.
 */
public class AdvancedStatsBaseQuery extends FeatureServiceSelectQuery {
	
	public AdvancedStatsBaseQuery(AdvancedStatsConfig viewQueryConfig) throws ADSInternalException {
		super(viewQueryConfig);
	}

	/**
	 * Returning null adds no OFFSET, so the statistics run over every row the base query matches.
	 */
	@Override
	public SQLPart offset() {
		return null;
	}
	
	@Override
	public SQLPart limit() {
		return null;
	}	
}
