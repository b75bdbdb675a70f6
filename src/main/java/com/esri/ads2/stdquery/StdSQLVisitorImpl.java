/*
 * Converts a StdSQL parse tree from the ANTLR-generated parser into the calculation model. Each
 * visit method visits chosen children by fixed position, skipping keyword, comma and parenthesis
 * tokens, and wraps the results in a Calculation, Condition or Expression whose operator comes
 * from the node type or its name token. Leaves become Literal values, keywords or fields. Bare
 * columns resolve against the field list given at construction. Qualified references resolve
 * through the entity and catalog-field containers and take a fresh name from the name generator.
 * Plus and minus become day arithmetic when the operand types show dates, and window aggregates
 * reject nested aggregates.
 */
package com.esri.ads2.stdquery;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.exceptions.ADSException;
import com.esri.ads.dialect.featurelayer.ICatalogField;
import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IViewEntity;
import com.esri.ads.dialect.featurelayer.calculation.CalculationOperators;
import com.esri.ads.dialect.featurelayer.calculation.ConditionOperators;
import com.esri.ads.dialect.featurelayer.calculation.ICalculation;
import com.esri.ads.dialect.featurelayer.calculation.ICalculationOperator;
import com.esri.ads.dialect.featurelayer.calculation.ICalculationTerm;
import com.esri.ads.dialect.featurelayer.calculation.IConditionTerm;
import com.esri.ads.dialect.featurelayer.calculation.ILiteral;
import com.esri.ads.dialect.featurelayer.calculation.ITerm;
import com.esri.ads.dialect.featurelayer.calculation.Keywords;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.ads2.CatalogEntity;
import com.esri.ads2.CatalogField;
import com.esri.ads2.ViewEntity;
import com.esri.ads2.ViewField;
import com.esri.ads2.ViewFieldInfo;
import com.esri.ads2.arcgis.UniqueNameGenerator;
import com.esri.ads2.calculation.Calculation;
import com.esri.ads2.calculation.Condition;
import com.esri.ads2.calculation.Expression;
import com.esri.ads2.calculation.Literal;
import com.esri.ads2.deserialize.CatalogFieldInfoContainer;
import com.esri.ads2.deserialize.EntityContainer;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.utils.ViewUtil;
import com.esri.stdquery.StdSQLBaseVisitor;
import com.esri.stdquery.StdSQLParser.*;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.antlr.v4.runtime.ParserRuleContext;

import static com.esri.ads.dialect.featurelayer.calculation.CalculationOperators.*;

public class StdSQLVisitorImpl extends StdSQLBaseVisitor {
    /**
     * Message prefix for every syntax error raised below, such as an unknown column, a bad date
     * literal or an unknown date-difference unit.
     */
    static final String INVALID_SYNTAX = "Invalid Syntax: ";
    /**
     * Used only by visitReference to find the entity named before the dot; when null, every
     * qualified reference is a syntax error.
     */
    private final EntityContainer entityContainer;
    /**
     * Used only by visitReference to find a catalog field by its catalog id for catalog entities.
     */
    private final CatalogFieldInfoContainer catalogFieldInfoContainer;
    /**
     * Set to true by the field-list constructor and to false by the container constructor.
     */
    private final boolean isLogicalExpr;
    /**
     * Used only by visitColumn; when null, every bare column name is a syntax error.
     */
    private final List<IField> fields;
    /**
     * Supplies one name per resolved qualified reference, so the order in which references are
     * visited decides which names they get.
     */
    private final UniqueNameGenerator nameGenerator;

    /**
     * Field-list mode: columns resolve from the given list, and since the containers and generator
     * are null, any qualified reference is rejected as a syntax error.
     */
    public StdSQLVisitorImpl(List<IField> fields) {
        this(null, fields, null, null, true);
    }

    /**
     * Container mode: fields is null, so bare columns always fail and only qualified entity.field
     * references resolve.
     */
    public StdSQLVisitorImpl(UniqueNameGenerator nameGenerator, EntityContainer entityContainer, CatalogFieldInfoContainer catalogFieldInfoContainer) {
        this(nameGenerator, null, entityContainer, catalogFieldInfoContainer, false);
    }

    public StdSQLVisitorImpl(UniqueNameGenerator nameGenerator, List<IField> fields, EntityContainer entityContainer, CatalogFieldInfoContainer catalogFieldInfoContainer, boolean isLogicalExpr) {
        this.nameGenerator = nameGenerator;
        this.fields = fields;
        this.entityContainer = entityContainer;
        this.catalogFieldInfoContainer = catalogFieldInfoContainer;
        this.isLogicalExpr = isLogicalExpr;
    }

    /**
     * Visits an infix node laid out as left operator right, skipping the operator token at child
     * 1; for a * b the terms are [a, b].
     */
    private ICalculationTerm[] binaryIExpressions(ParserRuleContext ctx) {
        ICalculationTerm[] terms = new ICalculationTerm[2];
        terms[0] = (ICalculationTerm) visit(ctx.getChild(0));
        terms[1] = (ICalculationTerm) visit(ctx.getChild(2));
        return terms;
    }

    /**
     * Only casts already-visited operands, so callers can inspect the operands before choosing an
     * operator; a non-ICalculationTerm operand fails here with ClassCastException.
     */
    private ICalculationTerm[] binaryIExpressions(ITerm term0, ITerm term1) {
        ICalculationTerm[] terms = new ICalculationTerm[2];
        terms[0] = (ICalculationTerm) term0;
        terms[1] = (ICalculationTerm) term1;
        return terms;
    }

    /**
     * The order is reversed: for f(a, b, 'd') child 2 is a and child 4 is b, and the terms come
     * out as [b, a], so the later argument is the first term of the *_BETWEEN calculation.
     */
    private ICalculationTerm[] binaryDateDiffExpressions(ParserRuleContext ctx) {
        ICalculationTerm[] terms = new ICalculationTerm[2];
        terms[0] = (ICalculationTerm) visit(ctx.getChild(4));
        terms[1] = (ICalculationTerm) visit(ctx.getChild(2));
        return terms;
    }

    /**
     * Same positions as binaryIExpressions but typed as ITerm, so conditions such as AND or OR can
     * hold sub-conditions as well as calculations.
     */
    private ITerm[] binaryCondition(ParserRuleContext ctx) {
        ITerm[] iTerm = new ITerm[2];
        iTerm[0] = (ITerm) visit(ctx.getChild(0));
        iTerm[1] = (ITerm) visit(ctx.getChild(2));
        return iTerm;
    }

    /**
     * Prefix form such as NOT x: child 0 is the keyword and child 1 the single operand.
     */
    private IConditionTerm[] unary(ParserRuleContext ctx) {
        IConditionTerm[] iTerm = new IConditionTerm[1];
        iTerm[0] = (IConditionTerm) visit(ctx.getChild(1));
        return iTerm;
    }

    /**
     * Postfix form such as x IS NULL: only child 0, the tested expression, becomes a term; the IS
     * / NOT / NULL tokens are dropped.
     */
    private IConditionTerm[] isExpr(BooleanExprContext ctx) {
        IConditionTerm[] iterm = new IConditionTerm[1];
        iterm[0] = (IConditionTerm) visit(ctx.getChild(0));
        return iterm;
    }

    /**
     * Function form name ( arg ): child 0 is the function name and child 2 the only argument.
     */
    private ICalculationTerm[] unaryRightIExpressions(ExprContext ctx) {
        ICalculationTerm[] iCalculationTerms = new ICalculationTerm[1];
        iCalculationTerms[0] = (ICalculationTerm) visit(ctx.getChild(2));
        return iCalculationTerms;
    }

    /**
     * Function form name ( a , b ): children 2 and 4 are the arguments, with the comma at child 3.
     */
    private ITerm[] dualArgs(ExprContext ctx) {
        ITerm[] iCalculationTerms = new ITerm[2];
        iCalculationTerms[0] = (ITerm) visit(ctx.getChild(2));
        iCalculationTerms[1] = (ITerm) visit(ctx.getChild(4));
        return iCalculationTerms;
    }

    /**
     * The operator is looked up from the function-name token at child 0, so one grammar rule
     * serves every single-argument function that CalculationOperators.fromString knows.
     */
    @Override
    public ITerm visitUnaryRight(UnaryRightContext ctx) {
        return new Calculation(CalculationOperators.fromString(ctx.getChild(0).getText()), unaryRightIExpressions(ctx));
    }

    /**
     * Decides date-ness without evaluating: a calculation counts only when its outermost operator
     * yields a date, fields by their declared type, and literals by the java.sql types that the
     * date, time and timestamp literal visitors create.
     */
    private boolean isDate(ITerm term) {
        if (term instanceof ICalculation) {
            ICalculation c = (ICalculation) term;
            return c.getOperator() == CURRENT_DATE || c.getOperator() == CURRENT_TIME || c.getOperator() == CURRENT_TIMESTAMP || c.getOperator() == DATEVALUE || c.getOperator() == CalculationOperators.DATE;

        } else if (term instanceof ICatalogField) {
            ICatalogField catalogField = (ICatalogField) term;
            return catalogField.getType() == esriFieldType.esriFieldTypeDate;
        } else if (term instanceof IField) {
            IField field = (IField) term;
            return field.getType() == esriFieldType.esriFieldTypeDate;
        } else if (term instanceof ILiteral) {
            ILiteral literal = (ILiteral) term;
            Object val = literal.getValue();
            return (val instanceof java.sql.Timestamp || val instanceof java.sql.Time || val instanceof java.sql.Date);
        }
        return false;
    }

    /**
     * Numbers are recognised only from field types and literal value classes; a calculation is
     * never counted, so in DATE '2020-01-01' + (1 + 2) the right side is not a number.
     */
    private boolean isNumber(ITerm term) {
        Set<esriFieldType> numberTypes = new HashSet<>();
        numberTypes.add(esriFieldType.esriFieldTypeInteger);
        numberTypes.add(esriFieldType.esriFieldTypeSmallInteger);
        numberTypes.add(esriFieldType.esriFieldTypeOID);
        numberTypes.add(esriFieldType.esriFieldTypeDouble);
        numberTypes.add(esriFieldType.esriFieldTypeSingle);

        if (term instanceof ICatalogField) {
            ICatalogField catalogField = (ICatalogField) term;
            return numberTypes.contains(catalogField.getType());
        } else if (term instanceof IField) {
            IField field = (IField) term;
            return numberTypes.contains(field.getType());
        } else if (term instanceof ILiteral) {
            ILiteral literal = (ILiteral) term;
            Object val = literal.getValue();
            return (val instanceof Integer || val instanceof Double || val instanceof Long);
        }
        return false;
    }

    /**
     * The operator token sits between the operands at child 1, for example * or /, and is mapped
     * by CalculationOperators.fromString.
     */
    @Override
    public ICalculationTerm visitMultiplyOrDivide(MultiplyOrDivideContext ctx) {
        return new Calculation(CalculationOperators.fromString(ctx.getChild(1).getText()), binaryIExpressions(ctx));
    }

    /**
     * Both operands are visited first so their types can choose the operator: date + 5 and date +
     * date give ADD_DAYS, date - 5 gives SUBTRACT_DAYS, date - date gives DAYS_BETWEEN, and
     * anything else, including 5 + date, keeps the plain token operator.
     */
    @Override
    public ICalculationTerm visitAddOrSubtract(AddOrSubtractContext ctx) {
        ITerm first = (ITerm) visit(ctx.getChild(0));
        ITerm second = (ITerm) visit(ctx.getChild(2));
        String opString = ctx.getChild(1).getText();
        if (opString.equals("+") && (isDate(first) && (isDate(second) || isNumber(second)))) {
            return new Calculation(ADD_DAYS, binaryIExpressions(first, second));
        } else if (opString.equals("-") && isDate(first) && isNumber(second)) {
            return new Calculation(SUBTRACT_DAYS, binaryIExpressions(first, second));
        } else if (opString.equals("-") && isDate(first) && isDate(second)) {
            return new Calculation(DAYS_BETWEEN, binaryIExpressions(first, second));
        } else {
            return new Calculation(CalculationOperators.fromString(opString), binaryIExpressions(first, second));
        }
    }

    /**
     * A two-argument function whose operator is named by the token at child 0, with arguments at
     * children 2 and 4.
     */
    @Override
    public Object visitValue(ValueContext ctx) {
        ICalculationTerm[] terms = new ICalculationTerm[2];
        terms[0] = (ICalculationTerm) visit(ctx.getChild(2));
        terms[1] = (ICalculationTerm) visit(ctx.getChild(4));
        return new Calculation(CalculationOperators.fromString(ctx.getChild(0).getText()), terms);
    }

    /**
     * Drops the enclosing single quotes and collapses each doubled quote, so the token 'it''s'
     * becomes the string it's.
     */
    @Override
    public ICalculationTerm visitStringLiteral(StringLiteralContext ctx) {
        String text = ctx.getText();
        String cleanText = text.substring(1, text.length() - 1);
        return new Literal(cleanText.replace("''", "'"));
    }

    /**
     * The comparison token at child 1, such as = or <>, is mapped through
     * ConditionOperators.fromString; both sides may be any term.
     */
    @Override
    public ITerm visitComparison(ComparisonContext ctx) {
        return new Condition(ConditionOperators.fromString(ctx.getChild(1).getText()), binaryCondition(ctx));
    }

    /**
     * Builds the NOT condition with a single operand, the node after the keyword.
     */
    @Override
    public IConditionTerm visitNot(NotContext ctx) {
        return new Condition(ConditionOperators.NOT, unary(ctx));
    }

    /**
     * Builds the OR condition from the left and right sides, skipping the OR token.
     */
    @Override
    public IConditionTerm visitOr(OrContext ctx) {
        return new Condition(ConditionOperators.OR, binaryCondition(ctx));
    }

    /**
     * CAST(x AS type): child 2 is visited, but the type name at child 4 is not visited; it is
     * turned straight into a keyword term.
     */
    @Override
    public Object visitCast(CastContext ctx) {
        ICalculationTerm[] iCalculationTerms = new ICalculationTerm[2];
        iCalculationTerms[0] = (ICalculationTerm) visit(ctx.getChild(2));
        iCalculationTerms[1] = Keywords.fromString(ctx.getChild(4).getText());
        return new Calculation(CalculationOperators.CAST, iCalculationTerms);
    }

    /**
     * NULLIF takes its two arguments from children 2 and 4.
     */
    @Override
    public ITerm visitNullIf(NullIfContext ctx) {
        return new Calculation(NULLIF, dualArgs(ctx));
    }

    /**
     * Three arguments at children 2, 4 and 6; each is visited as a term, so any expression may
     * serve as start or length.
     */
    @Override
    public Object visitSubstring(SubstringContext ctx) {
        ICalculationTerm[] iCalculationTerms = new ICalculationTerm[3];
        iCalculationTerms[0] = (ICalculationTerm) visit(ctx.getChild(2));
        iCalculationTerms[1] = (ICalculationTerm) visit(ctx.getChild(4));
        iCalculationTerms[2] = (ICalculationTerm) visit(ctx.getChild(6));
        return new Calculation(SUBSTRING, iCalculationTerms);
    }

    /**
     * EXTRACT(unit FROM expr): the unit token at child 2 becomes a keyword term first, and the
     * source expression at child 4 is the second term.
     */
    @Override
    public Object visitExtract(ExtractContext ctx) {
        ICalculationTerm[] iCalculationTerms = new ICalculationTerm[2];
        iCalculationTerms[0] = Keywords.fromString(ctx.getChild(2).getText());
        iCalculationTerms[1] = (ICalculationTerm) visit(ctx.getChild(4));
        return new Calculation(EXTRACT, iCalculationTerms);
    }

    /**
     * The CURRENT_* visitors create calculations with no terms; isDate treats all three as dates,
     * which enables day arithmetic with + and -.
     */
    @Override
    public Object visitCurrentTimestamp(CurrentTimestampContext ctx) {
        return new Calculation(CURRENT_TIMESTAMP);
    }

    @Override
    public Object visitCurrentTime(CurrentTimeContext ctx) {
        return new Calculation(CURRENT_TIME);
    }

    @Override
    public Object visitCurrentDate(CurrentDateContext ctx) {
        return new Calculation(CURRENT_DATE);
    }

    /**
     * The form is chosen by child count: 4 means TRIM(x), 6 puts a keyword at child 2 and the
     * operand at child 4, 7 adds a second operand at child 3 before the source at child 5; any
     * other count returns null.
     */
    @Override
    public ICalculationTerm visitTrim(TrimContext ctx) {
        CalculationOperators op = CalculationOperators.TRIM;
        if (ctx.children.size() == 4) {
            ICalculationTerm[] iCalculationTerms = new ICalculationTerm[1];
            iCalculationTerms[0] = (ICalculationTerm) visit(ctx.getChild(2));
            return new Calculation(op, iCalculationTerms);
        } else if (ctx.children.size() == 6) {
            ICalculationTerm[] iCalculationTerms = new ICalculationTerm[2];
            iCalculationTerms[0] = Keywords.fromString(ctx.getChild(2).getText());
            iCalculationTerms[1] = (ICalculationTerm) visit(ctx.getChild(4));
            return new Calculation(op, iCalculationTerms);
        } else if (ctx.children.size() == 7) {
            ICalculationTerm[] iCalculationTerms = new ICalculationTerm[3];
            iCalculationTerms[0] = Keywords.fromString(ctx.getChild(2).getText());
            iCalculationTerms[1] = (ICalculationTerm) visit(ctx.getChild(3));
            iCalculationTerms[2] = (ICalculationTerm) visit(ctx.getChild(5));
            return new Calculation(op, iCalculationTerms);
        }
        return null;
    }

    /**
     * Builds the AND condition from the left and right sides, skipping the AND token.
     */
    @Override
    public IConditionTerm visitAnd(AndContext ctx) {
        return new Condition(ConditionOperators.AND, binaryCondition(ctx));
    }

    /**
     * A generic two-argument function; the operator comes from the name at child 0, so an unknown
     * name depends on how CalculationOperators.fromString handles it.
     */
    @Override
    public ICalculationTerm visitDualArgument(DualArgumentContext ctx) {
        return new Calculation(CalculationOperators.fromString(ctx.getChild(0).getText()), dualArgs(ctx));
    }

    /**
     * Integer is tried before Double: "42" becomes Integer 42, "3.5" and "3000000000" (beyond int
     * range) become Double, and text that neither accepts returns null.
     */
    @Override
    public ICalculationTerm visitNumericLiteral(NumericLiteralContext ctx) {
        String text = ctx.getText();
        Object value = null;
        try {
            value = Integer.valueOf(text);
            return new Literal(value);
        } catch (NumberFormatException e) {
        }

        try {
            value = Double.valueOf(text);
            return new Literal(value);
        } catch (NumberFormatException e) {
        }
        return null;
    }

    /**
     * The token text includes its minus sign, so "-7" becomes Integer -7 and "-2.5" becomes Double
     * -2.5; the fallback order and the null result match visitNumericLiteral.
     */
    @Override
    public ICalculationTerm visitNegativeNumericalLiteral(NegativeNumericalLiteralContext ctx) {
        String text = ctx.getText();
        Object value = null;

        try {
            value = Integer.valueOf(text);
            return new Literal(value);
        } catch (NumberFormatException e1) {
            // nothing
        }

        try {
            value = Double.valueOf(text);
            return new Literal(value);
        } catch (NumberFormatException e2) {
            // nothing
        }

        return null;
    }

    /**
     * The date text is taken between the first and last single quote, so a token whose text is
     * DATE '2021-03-04' yields 2021-03-04.
     */
    @Override
    public ICalculationTerm visitDateLiteral(DateLiteralContext ctx) {
        String text = ctx.getText();
        final String datestr = text.substring(text.indexOf('\'') + 1, text.lastIndexOf('\''));
        // SimpleDateFormat is lenient by default, so out-of-range parts roll over instead of
        // failing. For example, 2020-13-01 parses as 2021-01-01. A parse failure is a syntax
        // error.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        try {
            // Parsing in UTC makes the stored millis mark midnight UTC of the given day, whatever
            // the JVM zone.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            java.util.Date date = sdf.parse(datestr);
            return new Literal(new java.sql.Date(date.getTime()));
        } catch (ParseException e) {
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, INVALID_SYNTAX);
        }
    }

    /**
     * IS NOT NULL tests only the expression at child 0.
     */
    @Override
    public IConditionTerm visitIsNotNull(IsNotNullContext ctx) {
        return new Condition(ConditionOperators.IS_NOT_NULL, isExpr(ctx));
    }

    /**
     * IS NULL tests only the expression at child 0.
     */
    @Override
    public IConditionTerm visitIsNull(IsNullContext ctx) {
        return new Condition(ConditionOperators.IS_NULL, isExpr(ctx));
    }

    /**
     * The name is unquoted first, so "My Col" and My Col find the same field; a missing list or an
     * unknown name both raise the same syntax error.
     */
    @Override
    public IConditionTerm visitColumn(ColumnContext ctx) {
        String fieldName = cleanQuotes(ctx.getText());
        if (fields != null) {
            IField field = ViewUtil.getFieldByName(fields, fieldName);
            if (field != null) {
                return field;
            }
        }
        throw new ADSInternalException(MessageCodes.GENERAL_ERROR, INVALID_SYNTAX);
    }


    /**
     * Four children means name ( a ) with one argument; any other count is read as the
     * two-argument form with arguments at children 2 and 4.
     */
    @Override
    public Object visitDateValue(DateValueContext ctx) {
        if (ctx.children.size() == 4) {
            ICalculationTerm[] terms = new ICalculationTerm[1];
            terms[0] = (ICalculationTerm) visit(ctx.getChild(2));
            return new Calculation(CalculationOperators.fromString(ctx.getChild(0).getText()), terms);
        } else {
            ICalculationTerm[] terms = new ICalculationTerm[2];
            terms[0] = (ICalculationTerm) visit(ctx.getChild(2));
            terms[1] = (ICalculationTerm) visit(ctx.getChild(4));
            return new Calculation(CalculationOperators.fromString(ctx.getChild(0).getText()), terms);
        }
    }

    /**
     * The unit at child 6 loses one leading and one trailing quote, is trimmed and lowercased, so
     * 'MM' becomes mm and means minutes, while m means months; an unlisted unit such as 'w' is a
     * syntax error.
     */
    @Override
    public Object visitDateDif(DateDifContext ctx) {
        String unit = ctx.getChild(6).getText();
        String cleanUnit = unit.replaceAll("^'|'$", "").trim().toLowerCase();
        switch (cleanUnit) {
            case "ss":
                return new Calculation(SECONDS_BETWEEN, binaryDateDiffExpressions(ctx));
            case "mm":
                return new Calculation(MINUTES_BETWEEN, binaryDateDiffExpressions(ctx));
            case "h":
                return new Calculation(HOURS_BETWEEN, binaryDateDiffExpressions(ctx));
            case "d":
                return new Calculation(DAYS_BETWEEN, binaryDateDiffExpressions(ctx));
            case "m":
                return new Calculation(MONTHS_BETWEEN, binaryDateDiffExpressions(ctx));
            case "y":
                return new Calculation(YEARS_BETWEEN, binaryDateDiffExpressions(ctx));
            default:
                throw new ADSInternalException(MessageCodes.GENERAL_ERROR, INVALID_SYNTAX);
        }
    }

    /**
     * The argument count follows the child count: 8 children hold 3 arguments (name, paren, three
     * args with two commas, paren), 14 hold 6 and 16 hold 7; any other count passes null terms.
     */
    @Override
    public Object visitDate(DateContext ctx) {
        ICalculationTerm[] terms = null;
        if (ctx.children.size() == 8) {
            terms = new ICalculationTerm[3];
            terms[0] = (ICalculationTerm) visit(ctx.getChild(2));
            terms[1] = (ICalculationTerm) visit(ctx.getChild(4));
            terms[2] = (ICalculationTerm) visit(ctx.getChild(6));

        } else if (ctx.children.size() == 14) {
            terms = new ICalculationTerm[6];
            terms[0] = (ICalculationTerm) visit(ctx.getChild(2));
            terms[1] = (ICalculationTerm) visit(ctx.getChild(4));
            terms[2] = (ICalculationTerm) visit(ctx.getChild(6));
            terms[3] = (ICalculationTerm) visit(ctx.getChild(8));
            terms[4] = (ICalculationTerm) visit(ctx.getChild(10));
            terms[5] = (ICalculationTerm) visit(ctx.getChild(12));
        } else if (ctx.children.size() == 16) {
            terms = new ICalculationTerm[7];
            terms[0] = (ICalculationTerm) visit(ctx.getChild(2));
            terms[1] = (ICalculationTerm) visit(ctx.getChild(4));
            terms[2] = (ICalculationTerm) visit(ctx.getChild(6));
            terms[3] = (ICalculationTerm) visit(ctx.getChild(8));
            terms[4] = (ICalculationTerm) visit(ctx.getChild(10));
            terms[5] = (ICalculationTerm) visit(ctx.getChild(12));
            terms[6] = (ICalculationTerm) visit(ctx.getChild(14));
        }
        return new Calculation(CalculationOperators.fromString(ctx.getChild(0).getText()), terms);
    }

    /**
     * Parentheses make no node of their own; the inner term at child 1 is returned, so grouping
     * shows only in the tree shape.
     */
    @Override
    public ITerm visitBracketedBoolean(BracketedBooleanContext ctx) {
        return (ITerm) visit(ctx.getChild(1));
    }

    /**
     * Same as visitBracketedBoolean for value expressions: the inner term at child 1 is returned
     * unchanged.
     */
    @Override
    public ITerm visitBracketed(BracketedContext ctx) {
        return (ITerm) visit(ctx.getChild(1));
    }

    /**
     * The tested value comes first, then each list item; for children laid out as x IN ( a , b ),
     * seven children give (7 - 1) / 2 = 3 terms read from children 0, 3 and 5, giving [x, a, b].
     */
    @Override
    public IConditionTerm visitIn(InContext ctx) {
        int numChildren = ctx.children.size();
        int numIExpressions = (numChildren - 1) / 2;
        IConditionTerm[] iTerms = new IConditionTerm[numIExpressions];
        int idx = 0;
        iTerms[idx++] = (IConditionTerm) visit(ctx.getChild(0));
        for (int j = 1; j < numIExpressions; j++) {
            iTerms[idx++] = (IConditionTerm) visit(ctx.getChild(1 + j * 2));
        }
        return new Condition(ConditionOperators.IN, iTerms);
    }

    /**
     * Any double quote anywhere means the text is treated as wrapped: the first and last
     * characters are dropped and doubled quotes collapse, so "My""Col" becomes My"Col; text
     * without quotes is returned unchanged.
     */
    private String cleanQuotes(String text) {
        String cleanText = text;
        boolean hasQuote = text.indexOf('"') > -1;
        if (hasQuote) {
            cleanText = cleanText.substring(1, cleanText.length() - 1);
            cleanText = cleanText.replace("\"\"", "\"");
        }
        return cleanText;
    }

    /**
     * The text is split at its first dot into entity name and field catalog id, each unquoted; all
     * three collaborators must be present, otherwise the reference is a syntax error.
     */
    @Override
    public ICalculationTerm visitReference(ReferenceContext ctx) {
        String raw = ctx.getText();
        if (entityContainer != null && catalogFieldInfoContainer != null && nameGenerator != null) {
            int firstDot = raw.indexOf('.');
            String entityName = raw.substring(0, firstDot);
            entityName = cleanQuotes(entityName);
            String fieldCatalogId = raw.substring(firstDot + 1);
            fieldCatalogId = cleanQuotes(fieldCatalogId);
            IEntity iEntity = entityContainer.byName(entityName);
            // Catalog entities resolve the field by catalog id; the catch turns any failure in the
            // lookup, the CatalogField constructor or the name generator, including the
            // missing-field case, into one invalid-field error naming the id.
            if (iEntity instanceof CatalogEntity) {
                try {
                    ICatalogFieldInfo catalogFieldInfo = catalogFieldInfoContainer.byCatalogId(fieldCatalogId);
                    if (catalogFieldInfo == null) {
                        throw new ADSInternalException(MessageCodes.ADS_INVALID_FIELD, fieldCatalogId);
                    }
                    return new CatalogField(catalogFieldInfo, iEntity, nameGenerator.next());
                } catch (Exception e) {
                    throw new ADSInternalException(MessageCodes.ADS_INVALID_FIELD, fieldCatalogId);
                }
            } else if (iEntity instanceof ViewEntity) {
                IField fieldOnView = ViewUtil.getFieldByName(((IViewEntity) iEntity).getView(), fieldCatalogId);
                if (fieldOnView == null) {
                    throw new ADSInternalException(MessageCodes.ADS_INVALID_FIELD, fieldCatalogId);
                }
                ViewFieldInfo viewFieldInfo = new ViewFieldInfo(fieldOnView);
                return new ViewField(viewFieldInfo, iEntity, nameGenerator.next());
            }
        }
        // Reached when an entity is not found, is of another class, or a collaborator is missing.
        throw new ADSInternalException(MessageCodes.GENERAL_ERROR, INVALID_SYNTAX);
    }

    @Override
    public ICalculationTerm visitTimestampLiteral(TimestampLiteralContext ctx) {
        String text = ctx.getText();
        final String datestr = text.substring(text.indexOf('\'') + 1, text.lastIndexOf('\''));
        // Parsing is done in UTC and reads only from the start of the text. Trailing characters
        // after the seconds, such as a fractional part, are ignored rather than rejected.
        // Unparseable text is a syntax error.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The quoted text must start with a full date and time; for example 2020-01-02
            // 03:04:05 becomes a Timestamp at that instant in UTC.
            java.util.Date date = sdf.parse(datestr);
            return new Literal(new java.sql.Timestamp(date.getTime()));
        } catch (ParseException e) {
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, INVALID_SYNTAX);
        }
    }

    @Override
    public ICalculationTerm visitTimeLiteral(TimeLiteralContext ctx) {
        String text = ctx.getText();
        final String datestr = text.substring(text.indexOf('\'') + 1, text.lastIndexOf('\''));
        // No time zone is set here, so the time is read in the JVM default zone, unlike the date
        // and timestamp literals. Milliseconds are required: 12:00:00 without .SSS fails to parse
        // and is a syntax error.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");

        try {
            // The format has no date fields, so the parsed time falls on 1970-01-01 in the JVM
            // default zone before becoming a java.sql.Time.
            java.util.Date date = sdf.parse(datestr);
            return new Literal(new java.sql.Time(date.getTime()));
        } catch (ParseException e) {
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, INVALID_SYNTAX);
        }
    }

    /**
     * LIKE takes the value at child 0 and the pattern at child 2; the pattern is kept as a term
     * without any escaping of its own.
     */
    @Override
    public IConditionTerm visitLike(LikeContext ctx) {
        IConditionTerm[] iTerms = new IConditionTerm[2];
        iTerms[0] = (IConditionTerm) visit(ctx.getChild(0));
        iTerms[1] = (IConditionTerm) visit(ctx.getChild(2));
        return new Condition(ConditionOperators.LIKE, iTerms);
    }

    /**
     * x BETWEEN a AND b reads children 0, 2 and 4, skipping the BETWEEN and AND tokens; the terms
     * keep that order.
     */
    @Override
    public IConditionTerm visitBetween(BetweenContext ctx) {
        IConditionTerm[] iTerms = new IConditionTerm[3];
        iTerms[0] = (IConditionTerm) visit(ctx.getChild(0));
        iTerms[1] = (IConditionTerm) visit(ctx.getChild(2));
        iTerms[2] = (IConditionTerm) visit(ctx.getChild(4));
        return new Condition(ConditionOperators.BETWEEN, iTerms);
    }

    /**
     * POSITION reads its two arguments from children 2 and 4, in written order.
     */
    @Override
    public ICalculationTerm visitPosition(PositionContext ctx) {
        ICalculationOperator operator = CalculationOperators.POSITION;
        ICalculationTerm[] iCalculationTerms = new ICalculationTerm[2];
        iCalculationTerms[0] = (ICalculationTerm) visit(ctx.getChild(2));
        iCalculationTerms[1] = (ICalculationTerm) visit(ctx.getChild(4));
        return new Calculation(operator, iCalculationTerms);
    }

    /**
     * Unary minus on an expression: the operand follows the sign at child 1.
     */
    @Override
    public ICalculationTerm visitNegation(NegationContext ctx) {
        ICalculationTerm[] iCalculationTerms = new ICalculationTerm[1];
        iCalculationTerms[0] = (ICalculationTerm) visit(ctx.getChild(1));
        ICalculationOperator operator = CalculationOperators.NEGATION;
        return new Calculation(operator, iCalculationTerms);
    }

    /**
     * The NULL token becomes a keyword term through Keywords.fromString rather than a Literal.
     */
    @Override
    public ITerm visitNull(NullContext ctx) {
        return Keywords.fromString(ctx.getChild(0).getText());
    }

    /**
     * With children laid out as CASE WHEN c1 THEN v1 WHEN c2 THEN v2 ELSE e END (12 children), i
     * runs 2, 6, 10 and the terms are [c1, v1, c2, v2, e]; without ELSE, CASE WHEN c1 THEN v1 END
     * gives [c1, v1].
     */
    @Override
    public ITerm visitCaseWhen(CaseWhenContext ctx) {
        ArrayList<ITerm> allterms = new ArrayList<>();
        for (int i = 2; i < ctx.getChildCount(); i = i + 4) {
            // The ELSE value is the second-to-last child, just before END, so reaching that index
            // adds one term and stops the loop.
            if (i == ctx.getChildCount() - 2) {
                allterms.add((ITerm) visit(ctx.getChild(i)));
                break;
            }
            allterms.add((ITerm) visit(ctx.getChild(i)));
            allterms.add((ITerm) visit(ctx.getChild(i + 2)));
        }
        return new Expression(CalculationOperators.CASE, allterms.toArray(new ITerm[0]));
    }

    /**
     * All three arguments are visited before checking; once one check fails the remaining checks
     * are skipped.
     */
    @Override
    public ICalculation visitSubstitute(SubstituteContext ctx) {
        List<ICalculationTerm> allTerms = new ArrayList<>();
        boolean isValid = true;
        ICalculationTerm firstTerm = (ICalculationTerm) visit(ctx.getChild(2));
        ICalculationTerm secondTerm = (ICalculationTerm) visit(ctx.getChild(4));
        ICalculationTerm thirdTerm = (ICalculationTerm) visit(ctx.getChild(6));
        allTerms.add(firstTerm);
        allTerms.add(secondTerm);
        allTerms.add(thirdTerm);

        // Only literals and ICatalogField terms are checked: a literal must hold a String and a
        // catalog field must be of string type; any other term passes, so SUBSTITUTE(name, 'a', 1)
        // fails on its Integer third argument.
        if (isValid) {
            if (firstTerm instanceof ILiteral && !(((Literal) firstTerm).getValue() instanceof String)) {
                isValid = false;
            }
        }
        if (isValid) {
            if (firstTerm instanceof ICatalogField && ((ICatalogField) firstTerm).getType() != com.esri.ads.dialect.esriFieldType.esriFieldTypeString) {
                isValid = false;
            }
        }
        if (isValid) {
            if (secondTerm instanceof ILiteral && !(((Literal) secondTerm).getValue() instanceof String)) {
                isValid = false;
            }
        }
        if (isValid) {
            if (secondTerm instanceof ICatalogField && ((ICatalogField) secondTerm).getType() != com.esri.ads.dialect.esriFieldType.esriFieldTypeString) {
                isValid = false;
            }
        }

        if (isValid) {
            if (thirdTerm instanceof ILiteral && !(((Literal) thirdTerm).getValue() instanceof String)) {
                isValid = false;
            }
        }
        if (isValid) {
            if (thirdTerm instanceof ICatalogField && ((ICatalogField) thirdTerm).getType() != com.esri.ads.dialect.esriFieldType.esriFieldTypeString) {
                isValid = false;
            }
        }
        // The failure is an ADSException with a fixed message instead of the syntax-error prefix
        // used elsewhere.
        if (isValid) {
            return new Calculation(SUBSTITUTE, allTerms.toArray(new ICalculationTerm[0]));
        } else {
            throw new ADSException(MessageCodes.GENERAL_ERROR, "Error processing substitute function. All three parameters must be string type.");
        }
    }

    /**
     * DAYOFWEEK takes one argument at child 2.
     */
    @Override
    public ICalculationTerm visitDayofWeek(DayofWeekContext ctx) {
        ICalculationTerm[] calculationTerms = new ICalculationTerm[1];
        calculationTerms[0] = (ICalculationTerm) visit(ctx.getChild(2));
        return new Calculation(CalculationOperators.DAYOFWEEK, calculationTerms);
    }

    /**
     * Throws when the argument, or any calculation beneath it, uses a window aggregate; for
     * example AVG(SUM(x)) fails at the top check and AVG(1 + MAX(x)) fails while scanning the
     * terms of the addition.
     */
    private void isNestedAggregate(ICalculationTerm[] calcTerms) throws ADSException {
        // Fields and literals end the search; recursion descends only into terms that are
        // instances of Calculation.
        if (calcTerms[0] instanceof Calculation) {
            // Check if function or its parameter is an aggregate function.
            if (calcTerms[0] instanceof ICalculation && (((ICalculation) calcTerms[0]).getOperator() == CalculationOperators.WINDOW_AVG || ((ICalculation) calcTerms[0]).getOperator() == CalculationOperators.WINDOW_MIN || ((ICalculation) calcTerms[0]).getOperator() == CalculationOperators.WINDOW_MAX || ((ICalculation) calcTerms[0]).getOperator() == CalculationOperators.WINDOW_STDDEV || ((ICalculation) calcTerms[0]).getOperator() == CalculationOperators.WINDOW_SUM)) {
                throw new RuntimeException("Aggregate functions used in a calculated field expression cannot be nested.");
            }
            ITerm[] terms;
            terms = ((ICalculation) calcTerms[0]).getTerms();
            for (ITerm temp : terms) {
                if (temp instanceof ICalculation) {
                    if (((ICalculation) temp).getOperator() == CalculationOperators.WINDOW_AVG || ((ICalculation) temp).getOperator() == CalculationOperators.WINDOW_MIN || ((ICalculation) temp).getOperator() == CalculationOperators.WINDOW_MAX || ((ICalculation) temp).getOperator() == CalculationOperators.WINDOW_STDDEV || ((ICalculation) temp).getOperator() == CalculationOperators.WINDOW_SUM) {
                        throw new RuntimeException("Aggregate functions used in a calculated field expression cannot be nested.");
                    } else {
                        // Each non-aggregate child calculation is checked again as a one-element
                        // array, so the search covers any depth.
                        ICalculationTerm[] termsNext = new ICalculationTerm[1];
                        termsNext[0] = (ICalculationTerm) temp;
                        isNestedAggregate(termsNext);
                    }
                }
            }
        }
    }

    /**
     * The argument at child 2 is visited first, so any inner aggregate is already built when
     * isNestedAggregate checks it.
     */
    @Override
    public ICalculationTerm visitWindowFuncAvg(WindowFuncAvgContext ctx) {
        ICalculationTerm[] calculationTerms = new ICalculationTerm[1];
        calculationTerms[0] = (ICalculationTerm) visit(ctx.getChild(2));

        isNestedAggregate(calculationTerms);
        return new Calculation(CalculationOperators.WINDOW_AVG, calculationTerms);
    }

    /**
     * Same order as visitWindowFuncAvg: visit the argument, reject nested aggregates, then wrap it
     * in WINDOW_MIN.
     */
    @Override
    public ICalculationTerm visitWindowFuncMin(WindowFuncMinContext ctx) {
        ICalculationTerm[] calculationTerms = new ICalculationTerm[1];
        calculationTerms[0] = (ICalculationTerm) visit(ctx.getChild(2));

        isNestedAggregate(calculationTerms);
        return new Calculation(CalculationOperators.WINDOW_MIN, calculationTerms);
    }

    /**
     * Same order as visitWindowFuncAvg, producing WINDOW_MAX.
     */
    @Override
    public ICalculationTerm visitWindowFuncMax(WindowFuncMaxContext ctx) {
        ICalculationTerm[] calculationTerms = new ICalculationTerm[1];
        calculationTerms[0] = (ICalculationTerm) visit(ctx.getChild(2));

        isNestedAggregate(calculationTerms);
        return new Calculation(CalculationOperators.WINDOW_MAX, calculationTerms);
    }

    /**
     * Same order as visitWindowFuncAvg, producing WINDOW_STDDEV.
     */
    @Override
    public ICalculationTerm visitWindowFuncStddev(WindowFuncStddevContext ctx) {
        ICalculationTerm[] calculationTerms = new ICalculationTerm[1];
        calculationTerms[0] = (ICalculationTerm) visit(ctx.getChild(2));

        isNestedAggregate(calculationTerms);
        return new Calculation(CalculationOperators.WINDOW_STDDEV, calculationTerms);
    }

    /**
     * Same order as visitWindowFuncAvg, producing WINDOW_SUM.
     */
    @Override
    public ICalculationTerm visitWindowFuncSum(WindowFuncSumContext ctx) {
        ICalculationTerm[] calculationTerms = new ICalculationTerm[1];
        calculationTerms[0] = (ICalculationTerm) visit(ctx.getChild(2));

        isNestedAggregate(calculationTerms);
        return new Calculation(CalculationOperators.WINDOW_SUM, calculationTerms);
    }
}
