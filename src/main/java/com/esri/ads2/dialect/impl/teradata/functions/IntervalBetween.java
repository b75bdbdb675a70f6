/*
 * Builds Teradata SQL for the interval in days from $1 to $0. Whole days come from date
 * subtraction, and a fraction of a day from the hour, minute and second differences, with the sum
 * optionally multiplied by factor. getDaysBetween first wraps each placeholder in the fraction
 * part in a timestamp cast, picked by castToDate from a literal's Java type, then assembles the
 * template. translate hands that template and the original parts to TemplatedSQL.
 */
package com.esri.ads2.dialect.impl.teradata.functions;

import com.esri.ads.dialect.StatementParameter;
import com.esri.ads.sql.SQLPart;
import com.esri.ads.sql.ValueExpression;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.dialect.functions.TemplatedSQL;

import java.sql.Timestamp;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Computes the interval in days between $0 and $1 as full days plus the
 * fraction of a day from hours, minutes and seconds, optionally multiplied
 * by the given factor.
 *
 */
public class IntervalBetween implements IFunction {

    /**
     * SQL text appended verbatim as a multiplier, e.g. "24" would turn days into hours. When null,
     * no multiplication is done.
     */
    private final String factor;

    private static final String ARG = "\\$arg";

    /**
     * Converts through DATE first before reaching TIMESTAMP.
     */
    private static final String CASTDATE = "cast( cast( $arg as date ) as timestamp )";
    private static final String CASTTIMESTAMP = "cast( $arg as timestamp )";

    private static final String FULLDAYS = "cast( $0 as date ) - cast( $1 as date )";
    /**
     * Dividing by decimal constants keeps the fraction from being truncated. For example, hours 18
     * and 6 give 12/24 = 0.5 of a day.
     */
    private static final String FRACTIONDAYS = "(extract( hour from( $0 )) - extract( hour from( $1 )))/ cast(24 as decimal(12, 5)) + (extract( minute from( $0 )) - extract( minute from( $1 )))/ cast(1440 as decimal(12, 5)) + (extract( second from( $0 )) - extract( second from( $1 )))/ cast(86400 as decimal(12, 5))";

    public IntervalBetween(String factor) {
        this.factor = factor;
    }

    @Override
    public SQLPart translate(SQLPart... parts) {
        return new TemplatedSQL(getDaysBetween(parts)).translate(parts);
    }

    protected String getDaysBetween(SQLPart... parts) {
        // Only the fraction part receives the timestamp casts. FULLDAYS keeps its own date casts.
        String daysDiff = FRACTIONDAYS;

        // Literal arguments are inspected for their Java type. Any other part, such as a column,
        // always gets the plain timestamp cast.
        if (parts[0] instanceof ValueExpression) {
            daysDiff = castToDate(daysDiff, 0, parts[0].parameters());
        } else {
            // quoteReplacement makes the $ in "cast( $0 as timestamp )" literal instead of a group
            // reference.
            daysDiff = daysDiff.replaceAll("\\$0", Matcher.quoteReplacement(CASTTIMESTAMP.replaceAll(ARG, "\\$0")));
        }

        if (parts[1] instanceof ValueExpression) {
            daysDiff = castToDate(daysDiff, 1, parts[1].parameters());
        } else {
            daysDiff = daysDiff.replaceAll("\\$1", Matcher.quoteReplacement(CASTTIMESTAMP.replaceAll(ARG, "\\$1")));
        }

        if (factor != null) {
            // Produces "((cast( $0 as date ) - cast( $1 as date ) + fraction)*factor)".
            daysDiff = new StringBuilder("((").append(FULLDAYS)
                    .append(" + ").append(daysDiff)
                    .append(")*").append(factor).append(")")
                    .toString();
        } else {
            daysDiff = new StringBuilder("(").append(FULLDAYS).append(" + ").
                    append(daysDiff).
                    append(")").toString();
        }

        return daysDiff;
    }

    private String castToDate(String diff, int arg, List<StatementParameter> params) {
        String match = arg == 0 ? "\\$0" : "\\$1";
        // This timestamp cast stays in place for parameter types other than Timestamp or
        // java.sql.Date.
        String result = diff.replaceAll(match, Matcher.quoteReplacement(CASTTIMESTAMP.replaceAll(ARG, match)));
        // Only the first parameter is examined. An empty list is handled like a null value.
        Object param = params.isEmpty() ? null : params.get(0).value;

        if (param == null || param instanceof Timestamp) {
            result = diff.replaceAll(match, Matcher.quoteReplacement(CASTTIMESTAMP.replaceAll(ARG, match)));
        } else // ADS type is DATE, cast it through date to timestamp
        {
            if (param instanceof java.sql.Date) {
                // DATE literals go through CASTDATE.
                result = diff.replaceAll(match, Matcher.quoteReplacement(CASTDATE.replaceAll(ARG, match)));
            }
        }

        return result;
    }
}
