/*
 * Translates a numeric year, month and day, with optional hour, minute and second, into SQL Server
 * text. Two TRY_CONVERT templates, a format code and a numeric guard are passed to
 * DateFunctionUtil.translateCaseWhen, and that utility combines them into the final expression.
 */
package com.esri.ads2.dialect.impl.sqlserver.functions;

import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.utils.DateFunctionUtil;

import java.util.regex.Pattern;

/*
 * Builds a datetime2 from numeric parts (year, month, day and optionally hour, minute, second).
 * Each part is reduced to its last digits and zero padded before conversion.
 */
public class Date implements IFunction {

    private final String formatCode="126";

    /**
     * Inside replaceAll the replacement "\\$0" becomes the literal $0 placeholder rather than a
     * group reference. For year 2024, month 3 and day 7 the pieces join to '20240307', which style
     * 112 (yyyymmdd) parses.
     */
    private final String castYMD="TRY_CONVERT ( datetime2, "
                               + castYear("\\$0") + " + "
                               + castField("\\$1") + " + "
                               + castField("\\$2")
                               + ", 112 )";
    private final String castHMS="TRY_CONVERT ( datetime2, "
                               + castYear("\\$0")+ " + "
                               + castField("\\$1")+ " + "
                               + castField("\\$2") + " + ' ' + "
                               + castField("\\$3") + " + ':' + "
                               + castField("\\$4") + " + ':' + "
                               + castField("\\$5") + ", $6 )";

    /**
     * Passes only values that SQL Server treats as numeric and that contain no 'e' and no '.'.
     * This rejects exponent forms such as '1e3' and decimals such as '12.5'.
     */
    private static final String predicateExpr="ISNUMERIC($arg) = 1"+
                                             " AND $arg NOT LIKE '%e%'"+
                                             " AND $arg NOT LIKE '%.%'";

    @Override
    public SQLPart translate(SQLPart... parts) {
        return DateFunctionUtil.translateCaseWhen( castYMD,castHMS,formatCode, predicateExpr, parts);
    }

    private String castField(String arg) {
        // For example, 7 % 100 is 7, '00' + '7' is '007', and RIGHT keeps '07'. For 2024 only '24'
        // survives the modulo.
        String template="RIGHT('00' + TRY_CAST(( TRY_CAST( $arg AS BIGINT) % 100 ) AS VARCHAR(2)), 2)" ;
           return template.replaceAll( Pattern.quote("$arg"), arg);
    }

    private String castYear(String arg) {
        // For example, 123 % 10000 is 123 and RIGHT('0000123', 4) yields '0123'. A five-digit
        // 20240 keeps only '0240'.
        String template="RIGHT('0000' + TRY_CAST(( TRY_CAST( $arg AS BIGINT) % 10000 ) AS VARCHAR(4)), 4)" ;
        return template.replaceAll( Pattern.quote("$arg"), arg);
    }
}
