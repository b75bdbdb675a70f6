/*
 * Converts a string to FLOAT in Oracle SQL, removing separators according to a decimal-point hint
 * passed as the second part's bound parameter.
 */
package com.esri.ads2.dialect.impl.oracle.functions;

import com.esri.ads.dialect.StatementParameter;
import com.esri.ads.dialect.exceptions.ADSException;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.dialect.functions.TemplatedSQL;
import com.esri.ads2.logging.MessageCodes;

public class Value implements IFunction {

    /**
     * With a comma hint, 1.234,5 becomes 1234,5 and then 1234.5; with a period hint, 1,234.5
     * becomes 1234.5.
     */
    private final
    IFunction comma = new TemplatedSQL("CAST ( REPLACE( REPLACE($0,'.','') ,',','.' ) AS FLOAT )"),
              period = new TemplatedSQL("CAST ( REPLACE( $0 , ',', '' ) AS FLOAT )");

    @Override
    public SQLPart translate(SQLPart... parts) {
        if (parts.length == 2) {
            final String decimalHint = String.valueOf(((StatementParameter) parts[1].parameters().get(0)).value);
            if (".".equals(decimalHint)) {
                return period.translate(parts[0]);
            } else if (",".equals(decimalHint)) {
                return comma.translate(parts[0]);
            }
        }
        // Any other argument count or hint throws, naming the hint or the number of arguments.
        throw new ADSException(MessageCodes.GENERAL_ERROR,"Could not translate Oracle Value: " + (parts.length == 2 ? ((StatementParameter) parts[1].parameters().get(0)).value : parts.length + " arguments"));
    }
}
