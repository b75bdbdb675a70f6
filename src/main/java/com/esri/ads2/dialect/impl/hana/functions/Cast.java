/*
 * Turns a two-argument cast into a single HANA conversion call. The second argument's SQL picks
 * TO_INT, TO_DATE or TO_TIMESTAMP, ignoring case, and any other type name falls back to
 * TO_DECIMAL.
 */
package com.esri.ads2.dialect.impl.hana.functions;

import com.esri.ads.dialect.SQL;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.functions.IFunction;

/**
 * HANA flavor,
 * cast as datatype
 */
public class Cast implements IFunction
{
	@Override
	public SQLPart translate( SQLPart... input )
	{
		// Only the value is emitted, so a value x with type INT becomes TO_INT ( x ). Any other
		// argument count returns null rather than throwing.
		if ( input.length == 2 )
		{
			String func = "TO_DECIMAL";
			if ( "INT".equalsIgnoreCase( input[1].SQL() ) )
				func = "TO_INT";
			else if ( "DATE".equalsIgnoreCase( input[1].SQL() ) )
				func = "TO_DATE";
			else if ( "TIMESTAMP".equalsIgnoreCase( input[1].SQL() ) )
				func = "TO_TIMESTAMP";
			
			return ( new CompoundExpression() ).append( func )
											   .append( SQL.LEFT_BRACKET )
											   .append( input[0] )
											   .append( SQL.RIGHT_BRACKET );
		}
		else
			return null;
	}
}
