/*
 * Maps a TRIM call onto SQL Server's LTRIM and RTRIM. The first part is the keyword, and the third
 * part is the string being trimmed.
 */
package com.esri.ads2.dialect.impl.sqlserver.functions;

import com.esri.ads.dialect.SQL;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.functions.IFunction;

public class Trim implements IFunction {

    @Override
    public SQLPart translate(SQLPart... parts) {
        String keyword=parts[0].SQL();
        // The keyword is compared without regard to case. BOTH nests RTRIM inside LTRIM to strip
        // both ends. Any keyword other than BOTH, TRAILING or LEADING returns null.
        if ("BOTH".equalsIgnoreCase(keyword))
            return new CompoundExpression()
                    .append("LTRIM").append(SQL.LEFT_BRACKET)
                    .append("RTRIM").append(SQL.LEFT_BRACKET)
                    .append(parts[2])
                    .append(SQL.RIGHT_BRACKET).append(SQL.RIGHT_BRACKET);
        if ("TRAILING".equalsIgnoreCase(keyword))
            return new CompoundExpression()
                    .append("RTRIM").append(SQL.LEFT_BRACKET).append(parts[2]).append(SQL.RIGHT_BRACKET);
        if ("LEADING".equalsIgnoreCase(keyword))
            return new CompoundExpression()
                    .append("LTRIM").append(SQL.LEFT_BRACKET).append(parts[2]).append(SQL.RIGHT_BRACKET);
        return null;
    }
}
