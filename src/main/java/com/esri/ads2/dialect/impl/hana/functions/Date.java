/*
 * Builds HANA SQL for Date(year, month, day[, hour, minute, seconds]) from fixed text templates
 * that use $n placeholders. One template builds a date from year, month and day, and another
 * builds a timestamp from all six parts. Two LIKE_REGEXPR predicates test the inputs joined by
 * '/'. translate hands the templates, predicates and format string to
 * DateFunctionUtil.translateCaseWhen. castYear and castField run during field initialization to
 * fill in the templates.
 */
package com.esri.ads2.dialect.impl.hana.functions;

import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.utils.DateFunctionUtil;

import java.util.regex.Pattern;

/**
 * HANA Flavor,
 * Date(YYYY, MM, DD, [hh,[ mm [, ss[.f...]]])
 */
public class Date implements IFunction
{
	// The default format for conversion of time-date formats into strings in SELECT column lists or WHERE clauses is 'YYYY-MM-DD HH24:MI:SS.FF7'
	private final String formatCode = new StringBuilder( "\'" ).append( "YYYY-MM-DD HH24:MI:SS.FF7" ).append( "\'" ).toString();
	/**
	 * Month and day are two digits each after castField, so plain concatenation gives YYYYMMDD.
	 * Year 12345, month 7 and day 4 yield '2345' || '07' || '04'.
	 */
	private final String castYMD = new StringBuilder( "TO_DATE( " )
			.append( castYear( "\\$0" ) )
			.append( " || " )
			.append( castField( "\\$1" ) )
			.append( " || " )
			.append( castField( "\\$2" ) )
			.append( ", 'YYYYMMDD')" ).toString();
	/**
	 * Seconds are split into FLOOR($5), padded to two digits, and the text after the decimal
	 * point, right-padded with zeros to seven digits to match FF7. For example, 5.25 gives '05' ||
	 * '.' || '2500000'. $6 is TO_TIMESTAMP's format argument.
	 */
	private final String castHMS = new StringBuilder( "TO_TIMESTAMP( " )
			.append( castYear( "\\$0" ) )
			.append( " || '-' || " )
			.append( castField( "\\$1" ) )
			.append( " || '-' || " )
			.append( castField( "\\$2" ) )
			.append( " || ' ' || " )
			.append( castField( "\\$3" ) )
			.append( " || ':' || " )
			.append( castField( "\\$4" ) )
			.append( " || ':' || " )
			.append( castField( "FLOOR(\\$5)" ) )
			.append( " || '.' || RPAD( SUBSTR_AFTER( TRIM( CAST($5 AS VARCHAR) ), '.' ), 7, '0'), $6)" ).toString();
	/**
	 * Each part must be digits containing at least one non-zero digit, with optional surrounding
	 * spaces, so 0 or 00 fails the match.
	 */
	private static final String predicateExprShort = "($0||'/'||$1||'/'||$2) LIKE_REGEXPR '^(\\s*[0-9]*[1-9][0-9]*\\s*)/(\\s*[0-9]*[1-9][0-9]*\\s*)/(\\s*[0-9]*[1-9][0-9]*\\s*)$'";
	/**
	 * Hour and minute may be zero here, and seconds may carry one decimal point.
	 */
	private static final String predicateExprFull = "($0||'/'||$1||'/'||$2||'/'||$3||'/'||$4||'/'||$5) LIKE_REGEXPR '^(\\s*[0-9]*[1-9][0-9]*\\s*)/(\\s*[0-9]*[1-9][0-9]*\\s*)/(\\s*[0-9]*[1-9][0-9]*\\s*)/(\\s*\\d+\\s*)/(\\s*\\d+\\s*)/(\\s*\\d*\\.?\\d*\\s*)$'";

	@Override
	public SQLPart translate( SQLPart... input )
	{
		return DateFunctionUtil.translateCaseWhen( castYMD, castHMS, formatCode, predicateExprShort, predicateExprFull, input );
	}

	private String castField( final String arg )
	{
		String template = "LPAD( CAST( MOD( CAST($arg AS BIGINT), 100 ) AS VARCHAR ), 2, '0')";
		// The caller passes an escaped \$n so it comes out as a literal $n, because replaceAll
		// treats an unescaped $ in the replacement as a group reference.
		template = template.replaceAll( Pattern.quote( "$arg" ), arg );
		return template;
	}

	private String castYear( final String arg )
	{
		String template = "LPAD( CAST( MOD( CAST($arg AS BIGINT), 10000 ) AS VARCHAR ), 4, '0')";
		template = template.replaceAll( Pattern.quote( "$arg" ), arg );
		return template;
	}
}
