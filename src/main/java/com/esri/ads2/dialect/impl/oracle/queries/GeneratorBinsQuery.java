/*
 * Adapts the shared histogram bin generator to Oracle by supplying the DUAL table that a
 * table-less SELECT needs in this dialect.
 */
package com.esri.ads2.dialect.impl.oracle.queries;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.advancedCapabilities.IHistogramParameters;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.queries.impl.histogram.GeneratorBinsQueryBase;

/**
 * <p>
 * This query extends GeneratorBinsQueryBase and specialises it for Oracle
 * </p>
 * {@link GeneratorBinsQueryBase}
 */
public class GeneratorBinsQuery extends GeneratorBinsQueryBase {
	private static final String DUAL = "DUAL";

	public GeneratorBinsQuery(FunctionDialect dialect,
			IHistogramParameters histogramInfo) throws ADSInternalException {
		super(dialect, histogramInfo);
	}

	/**
	 * Wraps the generated statement in a new CompoundExpression and appends FROM DUAL, so a
	 * statement such as SELECT 1 becomes SELECT 1 FROM DUAL.
	 */
	@Override
	protected SQLPart addFromDual(SQLPart stmt) {
		SQLPart complete = new CompoundExpression(stmt);
		complete.append(SQL.FROM).append(DUAL);
		return complete;
	}
}
