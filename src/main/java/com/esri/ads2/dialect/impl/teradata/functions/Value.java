/*
 * Translates a text-to-number conversion of $0 into a Teradata CAST to FLOAT, choosing a
 * REGEXP_REPLACE template from the decimal separator held by the second argument. With "." the
 * commas are removed. With "," periods are removed first and then the comma becomes a period. Any
 * other separator or argument count raises ADSException.
 */
package com.esri.ads2.dialect.impl.teradata.functions;

import com.esri.ads.dialect.exceptions.ADSException;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.dialect.functions.TemplatedSQL;
import com.esri.ads2.logging.MessageCodes;

public class Value implements IFunction {

    //in case input is a literal and contains comma decimal point
    private final IFunction commaLiteral
            = new TemplatedSQL("CAST (" + " REGEXP_REPLACE(" + " REGEXP_REPLACE( CAST ( $0 AS VARCHAR( 200 )) ," + "'[.]',''" + ") "
                    + ",',',"
                    + "'.'"
                    + " )AS FLOAT"
                    + " )"
            );

    //in case input is a field and contains comma decimal point
    private final IFunction commaField
            = new TemplatedSQL("CAST ("
                    + " REGEXP_REPLACE("
                    + " REGEXP_REPLACE( $0 ,"
                    + "'[.]',''"
                    + ") "
                    + ",',',"
                    + "'.'"
                    + " )AS FLOAT"
                    + " )"
            );

    //in case input is string and contains period as decimal point
    private final IFunction period
            = new TemplatedSQL("CAST ("
                    + " REGEXP_REPLACE( CAST ( $0 AS VARCHAR( 200 )) ,"
                    + " ','"
                    + ", ''"
                    + " )AS FLOAT"
                    + " )"
            );

    @Override
    public SQLPart translate(SQLPart... parts) {
        if (parts.length == 2) {
            // String.valueOf turns a null value into "null", which matches neither separator and
            // reaches the exception.
            String decimalHint = String.valueOf(parts[1].parameters().get(0).value);
            if (".".equals(decimalHint)) {
                // For example, '1,234.5' becomes '1234.5' before the cast to 1234.5.
                return period.translate(parts[0]);
            } else if (",".equals(decimalHint)) {
                // A part carrying parameters is treated as a literal and first cast to
                // VARCHAR(200). A part without parameters is used as a field directly. Either way,
                // '1.234,5' becomes '1234,5', then '1234.5'.
                if (!parts[0].parameters().isEmpty()) {
                    return commaLiteral.translate(parts[0]);
                } else {
                    return commaField.translate(parts[0]);
                }
            }
        }

        // The message shows the separator value when two parts were given, otherwise the count,
        // e.g. "3 parts".
        throw new ADSException(MessageCodes.GENERAL_ERROR,
                new String[]{"Could not translate numeric value: " 
                        + (parts.length == 2 ? parts[1].parameters().get(0).value : parts.length + " parts")});
    }
}
