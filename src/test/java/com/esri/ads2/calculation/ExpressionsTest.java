/*
 * Tests how where clauses and calculation expressions are parsed into operator trees. The helpers
 * walk a tree by child index, so each assertion names one node's operator, field or literal. Field
 * references must resolve to the same IField instances given in the list. A malformed clause must
 * throw ADSInternalException.
 */
package com.esri.ads2.calculation;

import static com.esri.ads.dialect.featurelayer.calculation.CalculationOperators.*;
import static com.esri.ads.dialect.featurelayer.calculation.ConditionOperators.*;
import static org.junit.jupiter.api.Assertions.*;

import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.calculation.ICondition;
import com.esri.ads.dialect.featurelayer.calculation.IExpression;
import com.esri.ads.dialect.featurelayer.calculation.ILiteral;
import com.esri.ads.dialect.featurelayer.calculation.IOperator;
import com.esri.ads.dialect.featurelayer.calculation.ITerm;
import com.esri.ads2.CatalogField;
import com.esri.ads2.exceptions.ADSInternalException;

import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;

class ExpressionsTest {
    /**
     * Only the field name is set; every other constructor argument is null.
     */
    private final IField pop = new CatalogField(null, null, "POP", null, null, null);
    private final IField name = new CatalogField(null, null, "NAME", null, null, null);
    private final IField d = new CatalogField(null, null, "D", null, null, null);
    private final List<IField> fields = List.of(pop, name, d);

    private ICondition where(String sql) {
        return Expressions.createWhereExpression(sql, fields);
    }

    /** The term reached by following child indices from t. */
    private static ITerm at(ITerm t, int... path) {
        // Each index picks a child of an IExpression; a field or literal in the middle of the path
        // throws ClassCastException.
        for (int i : path) {
            t = ((IExpression) t).getTerms()[i];
        }
        return t;
    }

    private static IOperator op(ITerm t, int... path) {
        return ((IExpression) at(t, path)).getOperator();
    }

    private static Object value(ITerm t, int... path) {
        return ((ILiteral) at(t, path)).getValue();
    }

    @Test
    void parsesWhereClauses() {
        // NOT binds tighter than AND, and AND tighter than OR, so the root is OR with the AND as
        // its first child.
        ICondition c = where("POP > 1000 AND NOT NAME LIKE 'A%' OR NAME IN ('it''s', 'b')");
        assertEquals(OR, c.getOperator());
        assertEquals(AND, op(c, 0));
        assertEquals(GT, op(c, 0, 0));
        assertSame(pop, at(c, 0, 0, 0));
        // Whole-number literals come back as Integer, which is what lets this equal the boxed
        // 1000.
        assertEquals(1000, value(c, 0, 0, 1));
        assertEquals(NOT, op(c, 0, 1));
        assertEquals(LIKE, op(c, 0, 1, 0));
        assertEquals("A%", value(c, 0, 1, 0, 1));
        assertEquals(IN, op(c, 1));
        assertSame(name, at(c, 1, 0));
        // The doubled quote in 'it''s' is read as one quote.
        assertEquals("it's", value(c, 1, 1));
        assertEquals("b", value(c, 1, 2));

        // Keywords match in any case. BETWEEN keeps three children (field, low, high), and the
        // minus sign is folded into the literal -5.
        c = where("POP between -5 and 2.5 and (NAME is not null or POP is null)");
        assertEquals(AND, c.getOperator());
        assertEquals(BETWEEN, op(c, 0));
        assertEquals(-5, value(c, 0, 1));
        // A decimal literal comes back as Double.
        assertEquals(2.5, value(c, 0, 2));
        assertEquals(OR, op(c, 1));
        assertEquals(IS_NOT_NULL, op(c, 1, 0));
        assertEquals(IS_NULL, op(c, 1, 1));

        // Multiplication binds tighter than subtraction, and the unary minus gives the literal -3
        // as a direct child of MULTIPLY.
        c = where("POP - 2 * -3 >= ABS(POP) AND D <> DATE '2020-01-02'");
        assertEquals(GTE, op(c, 0));
        assertEquals(SUBTRACT, op(c, 0, 0));
        assertEquals(MULTIPLY, op(c, 0, 0, 1));
        assertEquals(-3, value(c, 0, 0, 1, 1));
        assertEquals(ABS, op(c, 0, 1));
        assertSame(pop, at(c, 0, 1, 0));
        assertEquals(NEQ, op(c, 1));
        // A DATE literal becomes a java.sql.Date at midnight UTC of that day.
        assertEquals(new java.sql.Date(Instant.parse("2020-01-02T00:00:00Z").toEpochMilli()), value(c, 1, 1));

        // Parentheses override precedence, so the sum becomes the first child of the product.
        ITerm calc = Expressions.createExpression("(1 + 2) * 3");
        assertEquals(MULTIPLY, op(calc));
        assertEquals(ADD, op(calc, 0));
        assertEquals(3, value(calc, 1));
    }

    @Test
    void syntaxErrorIsReported() {
        // A missing operand between > and AND must surface as ADSInternalException.
        assertThrows(ADSInternalException.class, () -> where("POP > AND 1"));
    }
}
