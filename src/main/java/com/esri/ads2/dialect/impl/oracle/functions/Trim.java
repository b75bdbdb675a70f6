/*
 * Maps a TRIM call to Oracle. The keyword in the first part, matched case-insensitively, picks
 * TRIM BOTH, RTRIM or LTRIM, applied to the third part; the second part is not read.
 */
package com.esri.ads2.dialect.impl.oracle.functions;

import com.esri.ads.dialect.SQL;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.functions.IFunction;

public class Trim implements IFunction {

    @Override
    public SQLPart translate(SQLPart... parts) {
        final String keyword = parts[0].SQL();
        if ("BOTH".equalsIgnoreCase(keyword)) {
            //TODO: Get proper character set
            return new CompoundExpression().append("TRIM").append(SQL.LEFT_BRACKET).append("BOTH ").append(" ")
                    .append(" FROM ").append(parts[2]).append(SQL.RIGHT_BRACKET);
        } else if ("TRAILING".equalsIgnoreCase(keyword)) {
            // Oracle's RTRIM and LTRIM with one argument remove spaces.
            return new CompoundExpression().append("RTRIM").append(SQL.LEFT_BRACKET).append(parts[2]).append(SQL.RIGHT_BRACKET);
        } else if ("LEADING".equalsIgnoreCase(keyword)) {
            return new CompoundExpression().append("LTRIM").append(SQL.LEFT_BRACKET).append(parts[2]).append(SQL.RIGHT_BRACKET);
        }
        // Any other keyword gives null.
        return null;
    }
}
