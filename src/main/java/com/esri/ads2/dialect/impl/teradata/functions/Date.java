/*
 * Supplies Teradata SQL fragments for the DATE function and passes them to
 * DateFunctionUtil.translateCaseWhen, which receives the CAST templates, the timestamp format and
 * the two REGEXP_SIMILAR guard predicates. castField and castYear pad each $n argument to a fixed
 * width before the fields are joined and cast to DATE or TIMESTAMP.
 */
package com.esri.ads2.dialect.impl.teradata.functions;

import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.utils.DateFunctionUtil;

import java.util.regex.Pattern;

/**
 * Teradata abstraction of Date function. See DateFunctionUtil for details.
 */
public class Date implements IFunction {

    /**
     * The month, day, year, then hour, minute, second order matches the order in which castHMS
     * joins its fields: $1, $2, year $0, then $3 to $5.
     */
    private final String formatCode = "'MM-DD-YYYYBHH:mi:ss'";

    //TERADATA cast
    private final String castYMD = "CAST( " + castField("\\$2") + " || '/' || " + castField("\\$1") + " || '/' || " + castYear("\\$0") + " AS DATE FORMAT 'DD-MM-YYYY')";
    /**
     * $0 is padded as a four-digit year, and the other five arguments as two-digit fields.
     */
    private final String castHMS = "CAST( " + castField("\\$1") + " || '/' || " + castField("\\$2") + " || '/' || " + castYear("\\$0") + " || 'B' || " + castField("\\$3") + " || ':' || " + castField("\\$4") + " || ':' || " + castField("\\$5") + " AS TIMESTAMP(0) FORMAT $6)";

    /**
     * Joins three arguments with '/' and requires each to be a whole number containing a nonzero
     * digit, with optional surrounding spaces, e.g. ' 2023/7/5'.
     */
    private static final String predicateExprShort = "REGEXP_SIMILAR(CAST($0||'/'||$1||'/'||$2 AS VARCHAR(64)),"
            + "'^(\\s*[0-9]*[1-9][0-9]*\\s*)/(\\s*[0-9]*[1-9][0-9]*\\s*)/(\\s*[0-9]*[1-9][0-9]*\\s*)$', 'i')=1";
    /**
     * The first three fields must contain a nonzero digit. Hour and minute may be any digits,
     * including 0. The last field allows a decimal fraction such as 5.25.
     */
    private static final String predicateExprFull = "REGEXP_SIMILAR(CAST($0||'/'||$1||'/'||$2||'/'||$3||'/'||$4||'/'||$5 AS VARCHAR(128)),"
            + "'^(\\s*[0-9]*[1-9][0-9]*\\s*)/(\\s*[0-9]*[1-9][0-9]*\\s*)/(\\s*[0-9]*[1-9][0-9]*\\s*)/(\\s*\\d+\\s*)/(\\s*\\d+\\s*)/(\\s*\\d*\\.?\\d*\\s*)$', 'i')=1";

    @Override
    public SQLPart translate(SQLPart... parts) {
        return DateFunctionUtil.translateCaseWhen(castYMD, castHMS, formatCode,
                predicateExprShort, predicateExprFull, parts);
    }

    /**
     * The replacement is read as a regex replacement, so callers pass \$n to place a literal $n
     * placeholder into the template.
     */
    private String castField(String arg) {
        // MOD 100 keeps the last two digits and FORMAT '99' zero-pads them, so 2023 becomes '23'
        // and 7 becomes '07'.
        String template = "((CAST($arg AS INT) MOD 100) (FORMAT '99') (CHAR(2)))";

        return template.replaceAll(Pattern.quote("$arg"), arg);
    }

    private String castYear(String arg) {
        // MOD 10000 keeps four digits with zero padding, e.g. 12023 becomes '2023' and 987 becomes
        // '0987'.
        String template = "((CAST($arg AS INT) MOD 10000) (FORMAT '9999') (CHAR(4)))";

        return template.replaceAll(Pattern.quote("$arg"), arg);
    }

}
