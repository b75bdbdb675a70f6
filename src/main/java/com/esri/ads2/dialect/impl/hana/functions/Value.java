/*
 * Converts a text number to FLOAT and chooses the cleanup from the decimal-separator hint in the
 * first parameter of the second part.
 */
package com.esri.ads2.dialect.impl.hana.functions;

import com.esri.ads.dialect.StatementParameter;
import com.esri.ads.dialect.exceptions.ADSException;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.dialect.functions.TemplatedSQL;
import com.esri.ads2.logging.MessageCodes;

public class Value implements IFunction
{
	/**
	 * For a comma decimal, periods are dropped as group separators and then the comma becomes the
	 * point, so '1.234,5' gives '1234.5'.
	 */
	private final IFunction comma = new TemplatedSQL( "CAST ( REPLACE( REPLACE($0,'.','') ,',','.' )AS FLOAT )" );
	/**
	 * For a period decimal, commas are dropped, so '1,234.5' gives '1234.5'.
	 */
	private final IFunction period = new TemplatedSQL( "CAST ( REPLACE( $0 , ',', '' )AS FLOAT )" );

	@Override
	public SQLPart translate( SQLPart... parts )
	{
		if ( parts.length == 2 )
		{
			String decimalHint = String.valueOf( parts[1].parameters().get( 0 ).value );
			if ( ".".equals( decimalHint ) )
			{
				return period.translate( parts[0] );
			}
			else if ( ",".equals( decimalHint ) )
			{
				return comma.translate( parts[0] );
			}
		}
		// Any argument count other than two, or any hint other than '.' or ',', ends here with an
		// ADSException.
		throw new ADSException( com.esri.ads2.logging.MessageCodes.GENERAL_ERROR, new String[] { "Could not tranlate SQL Part." } );
	}
}
