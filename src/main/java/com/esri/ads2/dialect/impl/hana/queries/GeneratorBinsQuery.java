/*
 * Adapts the histogram bin generator query to HANA by giving the generated statement a FROM clause
 * over DUMMY, HANA's one-row system table.
 */
package com.esri.ads2.dialect.impl.hana.queries;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.advancedCapabilities.IHistogramParameters;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.queries.impl.histogram.GeneratorBinsQueryBase;

public class GeneratorBinsQuery extends GeneratorBinsQueryBase
{

	private static final String DUMMY = "DUMMY";

	public GeneratorBinsQuery( FunctionDialect dialect, IHistogramParameters histogramInfo )
			throws ADSInternalException
	{
		super( dialect, histogramInfo );
	}

	/**
	 * for the generator query, just
	 * "FROM DUMMY"
	 */
	@Override
	protected SQLPart addFromDual( SQLPart stmt )
	{
		// The statement is wrapped in a new CompoundExpression, and FROM DUMMY is appended to that
		// wrapper, which is what gets returned.
		SQLPart complete = new CompoundExpression( stmt );
		complete.append( SQL.FROM ).append( DUMMY );
		return complete;
	}
}
