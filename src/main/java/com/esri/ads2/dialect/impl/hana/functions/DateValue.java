/*
 * Translates DateValue to HANA. A single argument is epoch milliseconds, which are divided by 1000
 * and added as seconds to the 1970 timestamp. Two arguments are a string and a format pattern
 * given to TO_TIMESTAMP. The pattern's time tokens are rewritten to HANA tokens, and the result is
 * bound as a new statement parameter.
 */
package com.esri.ads2.dialect.impl.hana.functions;

import com.esri.ads.dialect.StatementParameter;
import com.esri.ads.sql.SQLPart;
import com.esri.ads.sql.ValueExpression;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.dialect.functions.TemplatedSQL;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * String representation to date
 * DateValue( string, formatstring ) - date input in string
 * DateValue(epochmillis) -
 */
public class DateValue implements IFunction
{

	private final IFunction fromEpoch = new TemplatedSQL( "ADD_SECONDS (TO_TIMESTAMP ('1970-01-01 00:00:00'), TO_BIGINT($0)/1000 ) " );

	private final IFunction format = new TemplatedSQL( "TO_TIMESTAMP( $0 , $1 )" );
	// HH is replaced before hh, so the HH12 produced for hh is not converted again
	private static final Map<String, String> formatMap()
	{
		// The merge function keeps the first value on a duplicate key, and LinkedHashMap keeps the
		// insertion order that convertFormat relies on.
		return Collections.unmodifiableMap( Stream.of( new AbstractMap.SimpleEntry<>( "HH", "HH24" ),
													   new AbstractMap.SimpleEntry<>( "hh", "HH12" ),
													   new AbstractMap.SimpleEntry<>( "mm", "MI" ),
													   new AbstractMap.SimpleEntry<>( "ss", "SS" ) )
											   .collect( Collectors.toMap( e -> e.getKey(), e -> e.getValue(),
																		   ( first, second ) -> first, LinkedHashMap::new ) ) );
	}

	@Override
	public SQLPart translate( SQLPart... parts )
	{
		if ( parts.length == 1 )
		{
			return fromEpoch.translate( parts );
		}

		// The format must arrive as the first bound parameter of the second part and hold a
		// String, or the cast fails.
		String convertedFormat = convertFormat( (String) parts[1].parameters().get( 0 ).value );

		return format.translate( parts[0], new ValueExpression( "?", new StatementParameter( convertedFormat ) ) );
	}

	private String convertFormat( String format )
	{
		String converted = format;
		for ( String key : formatMap().keySet() )
		{
			// Replacement is plain, case-sensitive and in map order, so 'yyyy-MM-dd HH:mm:ss'
			// becomes 'yyyy-MM-dd HH24:MI:SS' and date tokens stay untouched.
			converted = converted.replace( key, formatMap().get( key ) );
		}
		return converted;
	}
}
