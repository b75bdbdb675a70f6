/*
 * Translates a date-construction function for Oracle by handing DateFunctionUtil.translateCaseWhen
 * a TO_DATE expression for year, month and day, a TO_TIMESTAMP expression for a full timestamp, a
 * timestamp format mask and two REGEXP_LIKE checks over the parts.
 */
package com.esri.ads2.dialect.impl.oracle.functions;

import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.utils.DateFunctionUtil;

import java.util.regex.Pattern;

public class Date implements IFunction {

    /**
     * The FF7 mask expects seven fractional-second digits, matching the seven-digit LPAD in
     * castHMS; seconds 5.25 give 05 and fraction 2500000.
     */
    private final String
    formatCode = "'YYYY-MM-DD HH24:MI:SS.FF7'",
    castYMD = "TO_DATE( "
              + castYear("\\$0") + " || "
              + castField("\\$1") + " || "
              + castField("\\$2") + ", 'YYYYMMDD')",
    castHMS = "TO_TIMESTAMP( "
              + castYear("\\$0") + " || '-' || "
              + castField("\\$1") + " || '-' || "
              + castField("\\$2") + " || ' ' || "
              + castField("\\$3") + " || ':' || "
              + castField("\\$4") + " || ':' || "
              + castField("TRUNC( CAST( \\$5 AS NUMBER ) )") + " || '.' || "
              + "LPAD( CAST( TRUNC( MOD( CAST( $5 AS NUMBER ), 1 ) * 10000000 ) AS VARCHAR2(7) ), 7, '0'), $6)"
              + "";

    /**
     * Year, month and day must be integers with at least one non-zero digit, hour and minute any
     * integers, and seconds digits with an optional decimal point, each allowing surrounding
     * spaces.
     */
    private static final String
    predicateExprShort = "REGEXP_LIKE(CAST(($0||'/'||$1||'/'||$2) AS VARCHAR(64)),'^(\\s*[0-9]*[1-9][0-9]*\\s*)/(\\s*[0-9]*[1-9][0-9]*\\s*)/(\\s*[0-9]*[1-9][0-9]*\\s*)$')",
    predicateExprFull = "REGEXP_LIKE(CAST(($0||'/'||$1||'/'||$2||'/'||$3||'/'||$4||'/'||$5) AS VARCHAR(128)),'^(\\s*[0-9]*[1-9][0-9]*\\s*)/(\\s*[0-9]*[1-9][0-9]*\\s*)/(\\s*[0-9]*[1-9][0-9]*\\s*)/(\\s*\\d+\\s*)/(\\s*\\d+\\s*)/(\\s*\\d*\\.?\\d*\\s*)$')";

    @Override
    public SQLPart translate(SQLPart... parts) {
        return DateFunctionUtil.translateCaseWhen(castYMD, castHMS, formatCode, predicateExprShort, predicateExprFull, parts);
    }

    private String castField(final String arg) {
        String template = "LPAD( CAST( MOD( CAST($arg AS INT), 100 ) AS VARCHAR2(2) ), 2, '0')";
        // The quoted pattern matches $arg literally, and the escaped replacement from the field
        // initializers leaves a literal $1-style placeholder; a value of 7 gives 07.
        return template.replaceAll(Pattern.quote("$arg"), arg);
    }
    
    private String castYear(final String arg) {
        String template = "LPAD( CAST( MOD( CAST($arg AS INT), 10000 ) AS VARCHAR2(4) ), 4, '0')";
        // MOD 10000 keeps the last four digits and LPAD pads to four, so 7 gives 0007 and 12345
        // gives 2345.
        return template.replaceAll(Pattern.quote("$arg"), arg);
    }
}
