/*
 * Turns a text value into FLOAT. The second argument is a parameter that says whether '.' or ','
 * marks the decimal point, and the other character is stripped as a grouping separator before the
 * CAST.
 */
package com.esri.ads2.dialect.impl.sqlserver.functions;

import com.esri.ads.dialect.StatementParameter;
import com.esri.ads.dialect.exceptions.ADSException;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.dialect.functions.TemplatedSQL;
import com.esri.ads2.logging.MessageCodes;

public class Value implements IFunction {

    /**
     * The order of the two REPLACE calls matters. Dots are removed first, then commas become dots,
     * so '1.234,5' turns into '1234,5' and then '1234.5'. Doing it the other way round would
     * delete the new decimal point.
     */
    private final IFunction comma=new TemplatedSQL("CAST ( REPLACE( REPLACE($0,'.','') ,',','.' ) AS FLOAT )" );
    /**
     * Only commas are stripped, so '1,234.5' becomes '1234.5' before the CAST.
     */
    private final IFunction period=new TemplatedSQL("CAST ( REPLACE( $0 , ',', '' ) AS FLOAT )" );

    @Override
    public  SQLPart translate(SQLPart... parts) {
        if (parts.length==2) {
            String decimalHint = String.valueOf(((StatementParameter) parts[1].parameters().get(0)).value);
            if (".".equals(decimalHint))
                return period.translate(parts[0]);
            if (",".equals(decimalHint))
                return comma.translate(parts[0]);
        }
        // Reached with no decimal hint or any decimal hint other than '.' or ','.
        throw new ADSException(MessageCodes.GENERAL_ERROR,"Could not parse number: "+(parts.length>1 ? String.valueOf(((StatementParameter) parts[1].parameters().get(0)).value) : "no decimal hint"));
    }

}
