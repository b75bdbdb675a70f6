package com.esri.ads2.dialect.impl.oracle.queries;

import com.esri.ads.dialect.advancedCapabilities.ITimeSeriesParameters;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads2.dialect.impl.oracle.OracleFunctions;
import com.esri.ads2.queries.AbstractSelectQuery;

/** 
 * <p>This class is a specialised version of OracleFunctions for Oracle 11.
 * The class overrides getTimeSeriesQuery to use the Oracle 11 specific time series query.</p>
 */
public class OracleFunctionsORA11 extends OracleFunctions {
		
	/**
	 * TimeSeriesQueryORA11 receives this dialect, so it resolves functions through the Oracle 11
	 * set; all other queries come from OracleFunctions.
	 */
	@Override
	public AbstractSelectQuery getTimeSeriesQuery(
			ITimeSeriesParameters timeSeriesInfo, IAbstractView view) {
		
		return new TimeSeriesQueryORA11(this, timeSeriesInfo, view);
	}
 }
