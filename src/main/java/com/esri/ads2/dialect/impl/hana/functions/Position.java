/*
 * Wraps every argument in LOWER ( ... ) before SeparatedFunction builds its SQL, so that SQL works
 * on lowercased values.
 */
package com.esri.ads2.dialect.impl.hana.functions;

import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.dialect.functions.SeparatedFunction;
import com.esri.ads2.dialect.functions.TemplatedSQL;

public class Position  extends SeparatedFunction
{
	private final IFunction toLower = new TemplatedSQL( "LOWER ( $0 )" );

	public Position( String name, String attrDelim, boolean sourceColumnIsDelim )
	{
		super( name, attrDelim, sourceColumnIsDelim );
	}

	@Override
	public SQLPart translate( SQLPart... input )
	{
		// The varargs array is overwritten in place, so an array passed by the caller holds the
		// wrapped parts afterward.
		for ( int i = 0; i < input.length; i++ )
		{
			input[i] = toLower.translate( input[i] );
		}
		return super.translate( input );
	}
}
