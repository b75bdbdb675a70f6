/*
 * Comparison and logical operators of conditions, including string-specific forms; fromString
 * accepts a symbol or a name in any case.
 */
package com.esri.ads.dialect.featurelayer.calculation;

public enum ConditionOperators implements IConditionOperator {
    AND, OR, NOT, EQ, NEQ, GT, GTE, LT, LTE, IN, LIKE, BETWEEN, IS_NULL, IS_NOT_NULL,
    STR_EQ, STR_NEQ, STR_IN, STR_IS_EMPTY, STR_IS_NOT_EMPTY;

    @Override
    public String getName() {
        return name();
    }

    /** Comparison symbol or operator name (any case); null when unknown. */
    public static ConditionOperators fromString(String s) {
        switch (String.valueOf(s)) {
            case "=": return EQ;
            // Both "<>" and "!=" map to NEQ; String.valueOf(null) gives "null", which matches no
            // case here and no name below, so null returns null.
            case "<>":
            case "!=": return NEQ;
            case "<": return LT;
            case "<=": return LTE;
            case ">": return GT;
            case ">=": return GTE;
        }
        for (ConditionOperators v : values()) {
            if (v.name().equalsIgnoreCase(s)) {
                return v;
            }
        }
        return null;
    }
}
