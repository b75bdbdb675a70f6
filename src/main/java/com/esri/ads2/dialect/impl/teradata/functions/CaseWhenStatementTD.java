/*
 * Translates a CASE WHEN statement through the parent class, then appends " || ''" to the result
 * when any ValueExpression argument carries a String parameter value.
 */
package com.esri.ads2.dialect.impl.teradata.functions;

import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads.sql.ValueExpression;
import com.esri.ads2.dialect.functions.CaseWhenStatement;

/**
 * TeraData extension for CaseWhenStatement. When any value part holds a
 * STRING parameter, a blank is concatenated to the translated statement.
 *
 */
public class CaseWhenStatementTD extends CaseWhenStatement {

    @Override
    public SQLPart translate(SQLPart... parts) {
        boolean isConcat = false;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] instanceof ValueExpression) {
                ValueExpression exp = (ValueExpression) parts[i];
                // isConcat is reassigned for each ValueExpression, so the break below keeps a true
                // result from being reset to false by a later expression that holds no String.
                isConcat = exp.parameters().stream().anyMatch(par -> par.value instanceof String);
                if (isConcat) {
                    break;
                }
            }
        }
        SQLPart result = super.translate(parts);
        if (isConcat) {
            // The parent's translation is wrapped unchanged, so only the trailing empty-string
            // concatenation differs.
            return new CompoundExpression().append(result).append(" || ''");
        }
        return result;
    }

}
