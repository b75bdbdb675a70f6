/*
 * Operators of calculations, from arithmetic through text, date and window functions. getName
 * returns the constant's name, and fromString maps symbols or names back to constants.
 */
package com.esri.ads.dialect.featurelayer.calculation;

public enum CalculationOperators implements ICalculationOperator {
    ADD, SUBTRACT, MULTIPLY, DIVIDE, MOD, NEGATION, POWER,
    ABS, CEILING, FLOOR, ROUND, TRUNCATE, SIGN, LOG, LOG10,
    SIN, COS, TAN, ASIN, ACOS, ATAN,
    CAST, CASE, NULLIF,
    CONCAT, LOWER, UPPER, TRIM, SUBSTRING, SUBSTITUTE, POSITION, CHAR_LENGTH, VALUE,
    CURRENT_DATE, CURRENT_TIME, CURRENT_TIMESTAMP, DATE, DATEVALUE, DAYOFWEEK, EXTRACT, ADD_DAYS, SUBTRACT_DAYS,
    SECONDS_BETWEEN, MINUTES_BETWEEN, HOURS_BETWEEN, DAYS_BETWEEN, MONTHS_BETWEEN, YEARS_BETWEEN,
    WINDOW_AVG, WINDOW_MIN, WINDOW_MAX, WINDOW_STDDEV, WINDOW_SUM, WINDOW_LAG, SUM_BIG;

    @Override
    public String getName() {
        return name();
    }

    /** Arithmetic symbol or operator name (any case); null when not a calculation operator. */
    public static CalculationOperators fromString(String s) {
        // String.valueOf turns null into the text "null", so this switch cannot throw; "+" gives
        // ADD and "/" gives DIVIDE before the name search runs.
        switch (String.valueOf(s)) {
            case "+": return ADD;
            case "-": return SUBTRACT;
            case "*": return MULTIPLY;
            case "/": return DIVIDE;
        }
        for (CalculationOperators v : values()) {
            // equalsIgnoreCase is false for null, so a null input falls through to return null;
            // "round" matches ROUND.
            if (v.name().equalsIgnoreCase(s)) {
                return v;
            }
        }
        return null;
    }
}
