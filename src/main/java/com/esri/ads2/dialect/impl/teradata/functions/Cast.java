package com.esri.ads2.dialect.impl.teradata.functions;

import com.esri.ads.dialect.SQL;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.functions.SeparatedFunction;

/**
 * TeraData SupportedFunction for CAST.
 * Replaces the INT and FLOAT target types with their Teradata equivalents.
 *
 */
public class Cast extends SeparatedFunction {

    public Cast(String name, String separator) {
        super(name, separator);
    }

    @Override
    public SQLPart translate(SQLPart ... parts) {
        //map generic data types to Teradata ones
        if (parts.length == 2) {
            // Matching is case-insensitive and applies only to the two-part form: value, then
            // target type. The varargs array is changed in place, so a caller's array sees the new
            // type.
            if ("INT".equalsIgnoreCase(parts[1].SQL())) {
                parts[1] = new Expression("INTEGER");
            }
            // The two checks are safe in either order, because "INTEGER" never matches "FLOAT".
            if ("FLOAT".equalsIgnoreCase(parts[1].SQL())) {
                parts[1] = new Expression(SQL.DECIMAL_TD);
            }
        }
        return super.translate(parts);
    }
}
