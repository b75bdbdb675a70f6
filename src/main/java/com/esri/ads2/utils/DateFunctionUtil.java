/*
 * Builds SQL that turns separate year, month, day and optional hour, minute, second and AM/PM
 * parts into a date value using caller-supplied templates. translate fills the date-only template
 * for three parts, or the date-time template otherwise after first normalizing a 12-hour clock
 * hour. The translateCaseWhen overloads wrap that conversion in a CASE WHEN whose condition is a
 * validation predicate over the same parts.
 */
package com.esri.ads2.utils;

import com.esri.ads.dialect.StatementParameter;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.functions.CaseWhenStatement;
import com.esri.ads2.dialect.functions.TemplatedSQL;

import java.util.regex.Pattern;

public class DateFunctionUtil {

    public static SQLPart translate(final String castYMD, final String castHMS, final String formatCodeHMS, final SQLPart... parts) {

        // Exactly three parts means a date without time. Any other count must supply at least six,
        // or the indexing below throws ArrayIndexOutOfBoundsException.
        if (parts.length == 3) {
            return new TemplatedSQL(castYMD).translate(parts);
        }

        /* Format Range */
        // 1: Year
        // 2: Month
        // 3: Day
        // 4: Hour
        // 5: Minute
        // 6: Second
        // 7: AM-PM

        SQLPart year = parts[0];
        SQLPart month = parts[1];
        SQLPart day = parts[2];

        SQLPart hours = parts[3];
        SQLPart minutes = parts[4];
        SQLPart seconds = parts[5];

        // Augment hours by +12 when PM
        if (parts.length == 7 && !parts[6].parameters().isEmpty()) {
            // Only the first parameter of the AM/PM part is read, and a value other than AM or PM,
            // ignoring case, leaves the hour untouched.
            StatementParameter amPMParameter = (StatementParameter) parts[6].parameters().get(0);

            // Adjust AM - PM
            boolean isPM = amPMParameter.value.toString().equalsIgnoreCase("PM");
            // PM adds 12 to hours 1-11, e.g. 3 becomes 15, and 12 AM becomes 0. The hour must
            // parse as an int, or NumberFormatException is thrown.
            if (isPM || amPMParameter.value.toString().equalsIgnoreCase("AM")) {

                // When the hour is a parameter, its value is overwritten in place inside parts[3],
                // so the caller's part and any later template built from parts see the new hour.
                if (!hours.parameters().isEmpty()) {
                    String hourText = ((StatementParameter) hours.parameters().get(0)).value.toString();
                    if (isPM || hourText.equals("12")) {
                        // Worked case: hour 12 with PM gives 12 + 12 % 12 = 12, so noon stays 12.
                        int updatedValue = (isPM ? 12 : 0) + Integer.parseInt(hourText) % 12;
                        ((StatementParameter) hours.parameters().get(0)).value = String.valueOf(updatedValue);
                    }

                } else if (!hours.SQL().isEmpty()) {
                    String hourText = hours.SQL().toString();
                    if (isPM || hourText.equals("12")) {
                        int updatedValue = (isPM ? 12 : 0) + Integer.parseInt(hourText) % 12;
                        // A literal hour is replaced only in the local variable, and parts[3]
                        // itself keeps the original text.
                        hours = new Expression(String.valueOf(updatedValue));
                    }
                }

            }

        }

        // The AM/PM part is not passed on, and formatCodeHMS fills the seventh template slot.
        return new TemplatedSQL(castHMS).translate(year, month, day, hours, minutes, seconds, new Expression(formatCodeHMS));
    }


    /**
     * Calls translate before building the predicate, so when the hour is a parameter the predicate
     * validates the already adjusted hour.
     */
    public static SQLPart translateCaseWhen(final String castYMD, final String castHMS, final String formatCodeHMS, final String predicateExpr, final SQLPart... parts) {
        // The predicate template validate Y, M, D and H, M, S
        final SQLPart convert = translate(castYMD, castHMS, formatCodeHMS, parts);

        int nParts = parts.length;
        // The AM/PM part is dropped from nParts only when it has a parameter. Six or seven parts
        // both exceed three and add the time checks.
        if (parts.length == 7 && !parts[6].parameters().isEmpty()) {
            nParts -= 1;
        }

        final StringBuilder sb = new StringBuilder();
        // Replacing "$arg" with "\$0" inserts a literal $0 placeholder for the first part, because
        // the backslash stops replaceAll from reading $0 as the whole match. For "$arg > 0" with
        // six parts the result is "$0 > 0 AND $1 > 0 AND ... AND $5 > 0", while an empty predicate
        // leaves the template empty.
        if (predicateExpr != null && !predicateExpr.isEmpty()) {
            // Validate: Year, Month, Day
            sb.append(predicateExpr.replaceAll(Pattern.quote("$arg"), "\\$0")).append(" AND ");
            sb.append(predicateExpr.replaceAll(Pattern.quote("$arg"), "\\$1")).append(" AND ");
            sb.append(predicateExpr.replaceAll(Pattern.quote("$arg"), "\\$2"));

            // Validate: Hour, Minute, Second
            if (nParts > 3) {
                sb.append(" AND ");
                sb.append(predicateExpr.replaceAll(Pattern.quote("$arg"), "\\$3")).append(" AND ");
                sb.append(predicateExpr.replaceAll(Pattern.quote("$arg"), "\\$4")).append(" AND ");
                sb.append(predicateExpr.replaceAll(Pattern.quote("$arg"), "\\$5"));
            }
        }

        return new CaseWhenStatement().translate(new TemplatedSQL(sb.toString()).translate(parts), convert);
    }

    /**
     * Takes two whole predicate templates instead of one repeated per part: the short one for
     * date-only calls and the full one when time parts are present.
     */
    public static SQLPart translateCaseWhen(final String castYMD, final String castHMS, final String formatCodeHMS, final String predicateExprShort, final String predicateExprFull, final SQLPart... parts) {
        // The predicate template validate Y, M, D and H, M, S
        final SQLPart convert = translate(castYMD, castHMS, formatCodeHMS, parts);

        int nParts = parts.length;
        if (parts.length == 7 && !parts[6].parameters().isEmpty()) {
            nParts -= 1;
        }

        String predicate = predicateExprShort;
        if (nParts > 3) {
            predicate = predicateExprFull;
        }

        return new CaseWhenStatement().translate(new TemplatedSQL(predicate).translate(parts), convert);
    }

}
