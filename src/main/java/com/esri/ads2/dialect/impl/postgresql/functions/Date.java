/*
 * Builds PostgreSQL SQL that assembles a date, or a timestamp, from separate numeric arguments,
 * and hands both templates, a format string and two regex checks to
 * DateFunctionUtil.translateCaseWhen, which produces the result. Each slot from $0 to $5 is
 * wrapped so the year is taken modulo 10000 and padded to four digits, and every other field
 * modulo 100 and padded to two.
 */
package com.esri.ads2.dialect.impl.postgresql.functions;

import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.utils.DateFunctionUtil;

import java.util.regex.Pattern;

public class Date implements IFunction
{

    private static final String FORMAT_CODE = "'YYYY-MM-DD HH24:MI:SS.MS'";

    private static final String CAST_YMD = "TO_DATE( " +
            castYear( "\\$0" ) + " || " +
            castField( "\\$1" ) + " || " +
            castField( "\\$2" ) + ", 'YYYYMMDD')";

    private static final String CAST_HMS = "TO_TIMESTAMP( " +
            castYear( "\\$0" ) + " || '-' || " +
            castField( "\\$1" ) + " || '-' || " +
            castField( "\\$2" ) + " || ' ' || " +
            castField( "\\$3" ) + " || ':' || " +
            castField( "\\$4" ) + " || ':' || " +
            castField( "\\$5" ) + " || '.0', $6)::timestamp without time zone"; //we add ".0" because TO_TIMESTAMP requires fractions of seconds

    /**
     * The three values, joined with slashes, must each be a whole number with at least one nonzero
     * digit, spaces allowed around it, so a zero year, month or day fails the check.
     */
    private static final String PREDICATE_EXPR_SHORT = "($0||'/'||$1||'/'||$2) ~ '^(\\s*[0-9]*[1-9][0-9]*\\s*)/(\\s*[0-9]*[1-9][0-9]*\\s*)/(\\s*[0-9]*[1-9][0-9]*\\s*)$'";

    private static final String PREDICATE_EXPR_FULL = "($0||'/'||$1||'/'||$2||'/'||$3||'/'||$4||'/'||$5) ~ " +
            "'^(\\s*[0-9]*[1-9][0-9]*\\s*)/(\\s*[0-9]*[1-9][0-9]*\\s*)/(\\s*[0-9]*[1-9][0-9]*\\s*)/" +
            "(\\s*\\d+\\s*)/(\\s*\\d+\\s*)/(\\s*\\d*\\.?\\d*\\s*)$'";

    @Override
    public SQLPart translate( SQLPart... parts )
    {
        return DateFunctionUtil.translateCaseWhen( CAST_YMD, CAST_HMS, FORMAT_CODE, PREDICATE_EXPR_SHORT, PREDICATE_EXPR_FULL, parts );
    }

    private static String castField( String arg )
    {
        String template = "LPAD( ($arg::int % 100 )::text, 2, '0')";
        // Callers pass \\$0 rather than $0 because replaceAll reads a bare $ as a group reference;
        // the escape leaves a literal $0 in the SQL. Example: a month of 7 becomes '07', and 2023
        // becomes '23'.
        return template.replaceAll( Pattern.quote( "$arg" ), arg );
    }

    private static String castYear( String arg )
    {
        String template = "LPAD( ($arg::int % 10000)::text, 4, '0')";
        return template.replaceAll( Pattern.quote( "$arg" ), arg );
    }
}
