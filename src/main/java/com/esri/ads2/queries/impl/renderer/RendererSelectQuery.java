/*
 * Builds the SELECT that feeds a renderer's classification, reading from a derived table aliased
 * by resultsKey. For class breaks it returns each distinct classification value, optionally
 * normalized by log, by another field or as percent of total, together with how often it occurs.
 * For unique values it counts each combination of the unique-value fields, orders by that count
 * descending, and can cap the number of rows. The constructor must run in order: store the
 * definition, register the optimized subquery under resultsKey, then translate the filter. Every
 * field reference is prefixed with resultsKey so that it points at subquery columns, and
 * subclasses reuse the protected expression helpers.
 */
package com.esri.ads2.queries.impl.renderer;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.featurelayer.IClassificationDefinition;
import com.esri.ads.dialect.featurelayer.IClassificationParameters;
import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IView;
import com.esri.ads.dialect.featurelayer.calculation.CalculationOperators;
import com.esri.ads.dialect.featurelayer.esriClassificationType;
import com.esri.ads.dialect.featurelayer.esriNormalizationType;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.calculation.Expressions;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.IQualifier;
import com.esri.ads2.queries.util.FieldOptimizer;
import com.esri.ads2.queries.util.SubQueryOptimizer;
import com.esri.ads2.utils.ViewUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class RendererSelectQuery
        extends AbstractSelectQuery {

    /**
     * Alias of the child subquery, assigned in setParameters; each field expression is prefixed
     * with it, so they must not be built before that call.
     */
    protected String resultsKey;
    /**
     * Caller's filter translated to SQL, kept for subclasses to add to their WHERE clause.
     */
    protected SQLPart whereExpr = null;

    private IView view;
    private IClassificationParameters classifyParams;

    protected IClassificationDefinition classDef;
    /**
     * Qualifies filter fields as alias.columnName so the filter refers to subquery columns;
     * entities are never qualified.
     */
    private final IQualifier qualifier = new IQualifier() {
        @Override
        public SQLPart qualify(IField field) throws ADSInternalException {
            return new Expression(resultsKey + "." + qualifyUtil.qualify(field.getName()));
        }

        @Override
        public SQLPart qualify(IEntity entity) throws ADSInternalException {
            return null;
        }
    };

    public RendererSelectQuery(
            FunctionDialect dialect,
            IView view, IClassificationParameters classifyParams) throws ADSInternalException {
        this(dialect);
        this.view = view;
        this.classifyParams = classifyParams;
        this.classDef = classifyParams.getClassificationDefinition();
        // Must precede the filter translation below, because the qualifier reads resultsKey, which
        // setParameters assigns.
        setParameters();
        whereExpr = Expressions.toFilterSQLPart(dialect, qualifier, classifyParams.getWhere(), true);
    }

    /**
     * Leaves view, classifyParams and classDef unset.
     */
    public RendererSelectQuery(FunctionDialect dialect) {
        super(dialect);
    }

    @Override
    public List<SQLPart> columns() throws ADSInternalException {
        List<SQLPart> cols = new ArrayList<SQLPart>();
        SQLPart clasificationField = null;
        // Class breaks: choose the possibly normalized value expression that the rows are reported
        // for.
        if (esriClassificationType.classBreaksDef == classDef.getTypeValue()) {
            switch (classDef.getNormalizationTypeValue()) {
                case esriNormalizeByNothing:
                    clasificationField = getClassificationFieldExpresion();
                    break;
                case esriNormalizeByLog:
                    clasificationField = constructLog10SQLPart();
                    break;
                case esriNormalizeByField:
                    clasificationField = constructDivFieldSQLPart();
                    break;
                case esriNormalizeByPercentOfTotal:
                    clasificationField = constructPercentSQLPart();
                    break;
            }
            // Percent-of-total returns three columns: the raw value, COUNT of the value, then its
            // percentage.
            if (esriNormalizationType.esriNormalizeByPercentOfTotal == classDef.getNormalizationTypeValue()) {
                cols.add(getClassificationFieldExpresion());
                cols.add(new CompoundExpression().append(SQL.COUNT).append(SQL.LEFT_BRACKET).append(getClassificationFieldExpresion()).append(SQL.RIGHT_BRACKET));
                cols.add(clasificationField);
            } else {

                cols.add(clasificationField);

                // COUNT(*) is aliased to the qualified name COUNT so that orderBys can refer to it
                // by that name.
                cols.add(new Expression(SQL.COUNT).append(SQL.wrap(SQL.LEFT_BRACKET, SQL.ASTERISK, SQL.RIGHT_BRACKET)).
                        append(SQL.AS).append(dialect.getQualifyFunction().qualify(SQL.COUNT.toString())));
            }

        } else if (esriClassificationType.uniqueValueDef == classDef.getTypeValue()) {
            // One column per unique-value field, in the definition's order, followed by the count;
            // a definition of any other type yields an empty list.
            for (String fname : classDef.getUniqueValueFields()) {
                cols.add(getFieldExpressionById(fname));
            }

            cols.add(new Expression(SQL.COUNT).
                    append(SQL.wrap(SQL.LEFT_BRACKET, SQL.ASTERISK, SQL.RIGHT_BRACKET)).
                    append(SQL.AS).append(
                            dialect.getQualifyFunction().qualify(SQL.COUNT.toString())));
        }
        return cols;
    }

    @Override
    public SQLPart from() throws ADSInternalException {
        // Renders as (subquery) alias, with the subquery resolved from the child context
        // registered under resultsKey.
        return new CompoundExpression().
                append(SQL.LEFT_BRACKET).
                append(getResolvedContext(resultsKey)).
                append(SQL.RIGHT_BRACKET).
                append(resultsKey);
    }

    @Override
    public SQLPart where() throws ADSInternalException {
        List<SQLPart> conditions = new ArrayList<SQLPart>();

        // Class breaks drop rows with a null classification value, because they cannot be placed
        // in a break.
        if (esriClassificationType.classBreaksDef == classDef.getTypeValue()) {
            conditions.add(getClassificationFieldExpresion().
                    append(SQL.IS).
                    append(SQL.NOT).
                    append(SQL.NULL));

            switch (classDef.getNormalizationTypeValue()) {
                case esriNormalizeByLog:
                    // LOG10 is defined only for positive numbers, so zero and negative values are
                    // excluded.
                    conditions.add(getClassificationFieldExpresion().append(">").append("0"));
                    break;
                case esriNormalizeByField:
                    // The normalization expression is NULLIF(field, 0), so these conditions keep
                    // only rows with a usable non-zero divisor.
                    conditions.add(this.getNormalizeFieldExpresion().
                            append(SQL.IS).
                            append(SQL.NOT).
                            append(SQL.NULL));
                    conditions.add(this.getNormalizeFieldExpresion().
                            append("<> 0"));
                    break;
            }
        }
        // For unique-value definitions the list stays empty and is passed to join as is.
        return CompoundExpression.join(conditions, SQL.AND);
    }

    @Override
    public SQLPart having() throws ADSInternalException {
        return null;
    }

    @Override
    public SQLPart offset() throws ADSInternalException {
        return null;
    }

    @Override
    public SQLPart limit() throws ADSInternalException {
        // A cap is applied only to unique-value queries with a positive maximum; for example 50
        // yields the literal 50, and 0 or a negative value yields no limit.
        if (esriClassificationType.uniqueValueDef == classDef.getTypeValue() && classifyParams.getMaxUniqueValues() > 0) {
            return new Expression(String.valueOf(classifyParams.getMaxUniqueValues()));
        } else {
            return null;
        }
    }

    @Override
    public List<SQLPart> orderBys() throws ADSInternalException {
        List<SQLPart> orderBys = new ArrayList<SQLPart>();
        SQLPart clasificationField = null;
        // Orders by the same expression used for grouping; percent-of-total orders by the raw
        // field value.
        if (esriClassificationType.classBreaksDef == classDef.getTypeValue()) {
            switch (classDef.getNormalizationTypeValue()) {
                case esriNormalizeByNothing:
                case esriNormalizeByPercentOfTotal:
                    clasificationField = getClassificationFieldExpresion();
                    break;
                case esriNormalizeByLog:
                    clasificationField = constructLog10SQLPart();
                    break;
                case esriNormalizeByField:
                    clasificationField = constructDivFieldSQLPart();
                    break;
            }
            orderBys.add(clasificationField);
        } else if (esriClassificationType.uniqueValueDef == classDef.getTypeValue()) {

            // Most frequent combinations come first, with ties ordered by the field values;
            // together with limit, this keeps the most common values.
            orderBys.add(new CompoundExpression().append(dialect.getQualifyFunction().qualify(SQL.COUNT.toString())).append("DESC"));

            for (String fname : classDef.getUniqueValueFields()) {
                orderBys.add(getFieldExpressionById(fname));
            }
        }
        return orderBys;
    }

    @Override
    public List<SQLPart> groupBys() throws ADSInternalException {
        List<SQLPart> groupBys = new LinkedList<SQLPart>();
        SQLPart groupBy = null;
        // Groups by the selected expression so that each class-breaks row is one distinct value
        // with its count.
        if (esriClassificationType.classBreaksDef == classDef.getTypeValue()) {
            switch (classDef.getNormalizationTypeValue()) {
                case esriNormalizeByNothing:
                case esriNormalizeByPercentOfTotal:
                    groupBy = getClassificationFieldExpresion();
                    break;
                case esriNormalizeByLog:
                    groupBy = constructLog10SQLPart();
                    break;
                case esriNormalizeByField:
                    groupBy = constructDivFieldSQLPart();
                    break;
            }
            // groupBy stays null only if the normalization type matches none of the cases.
            if (groupBy != null) {
                groupBys.add(groupBy);
            }
        } else if (esriClassificationType.uniqueValueDef == classDef.getTypeValue()) {
            for (String fname : classDef.getUniqueValueFields()) {
                groupBys.add(getFieldExpressionById(fname));
            }
        }
        return groupBys;
    }

    protected SQLPart getClassificationFieldExpresion() {
        return getFieldExpressionById(classDef.getClassificationField());
    }

    /**
     * Wraps the normalization field in NULLIF(field, 0) so that a zero divisor becomes NULL and
     * the division yields NULL rather than a division error.
     */
    protected SQLPart getNormalizeFieldExpresion() {

        IFunction nullif = dialect.getFunction(CalculationOperators.NULLIF);

        return nullif.translate(
                getFieldExpressionById(classDef.getNormalizationField()),
                new Expression("0"));
    }

    /**
     * Looks up the view field by name and emits alias.qualifiedName using the field's own name.
     */
    protected SQLPart getFieldExpressionById(String resultFieldId) {

        IField r = ViewUtil.getFieldByName(view.getFields(), resultFieldId);
        return new CompoundExpression().
                append(resultsKey + "." + qualifyUtil.qualify(r.getName()));
    }

    public void setParameters() throws ADSInternalException {

        List<String> outFields = new ArrayList<String>();
        if (classDef.getClassificationField() != null) {
            outFields.add(classDef.getClassificationField());
        }
        if (classDef.getNormalizationField() != null) {
            outFields.add(classDef.getNormalizationField());
        }
        outFields.addAll(classDef.getUniqueValueFields());

        // The sample-size cap is passed only for class breaks; unique-value queries get null.
        Integer maxSampleSize = esriClassificationType.classBreaksDef == classDef.getTypeValue()
                ? classifyParams.getMaxSampleSize() : null;

        // The subquery selects only the minimal field set computed for the view and parameters,
        // with an empty set and map for its remaining options.
        Set<IField> minFields = FieldOptimizer.minimalFields(view, classifyParams);
        AbstractSelectQuery optimalSubQuery
                = SubQueryOptimizer.getRendererSubQuery(dialect, view,
                        minFields, Collections.emptySet(), Collections.emptyMap(),
                        maxSampleSize);
        // The alias is assigned before the child context is registered under it, because later
        // expressions and from() use the same key.
        resultsKey = "rendererBase";
        addChildSelectContext(resultsKey, optimalSubQuery);
    }

    /**
     * Produces LOG10(NULLIF(value, 0)); for example 1000 gives 3, and a zero becomes NULL instead
     * of reaching LOG10.
     */
    protected SQLPart constructLog10SQLPart() {
        IFunction log10 = dialect.getFunction("LOG10");
        IFunction nullif = dialect.getFunction(CalculationOperators.NULLIF);
        SQLPart fieldexp = nullif.translate(getClassificationFieldExpresion(), new Expression("0"));

        return log10.translate(fieldexp);
    }

    /**
     * Both sides are converted to decimal so that integer columns are not divided with truncation;
     * for example 50 / 200 gives 0.25, and a zero divisor gives NULL through NULLIF.
     */
    protected SQLPart constructDivFieldSQLPart() {
        return new CompoundExpression().
                append(SQL.convertToDecimal(dialect, getClassificationFieldExpresion())).
                append("/").
                append(SQL.convertToDecimal(dialect, getNormalizeFieldExpresion()));
    }

    /**
     * Within a group of one value, value * COUNT(value) is that group's total; SUM(...) OVER ()
     * then adds these totals across all groups to give the grand total.
     */
    protected SQLPart constructPercentSQLPart() {
        SQLPart classFieldExpr = new CompoundExpression().
                append(getClassificationFieldExpresion()). //fieldexpr
                append(SQL.ASTERISK).
                append(SQL.COUNT).
                append(
                        SQL.wrap(SQL.LEFT_BRACKET,
                                getClassificationFieldExpresion(), SQL.RIGHT_BRACKET));

        SQLPart total = SQL.convertToDecimal(dialect,
                dialect.getFunction("SUM").
                translate(classFieldExpr).
                append(SQL.OVER).
                append("()"));
        // Gives value*100/total; for groups of 10 (count 2) and 30 (count 1), the total is 50, so
        // the row for 10 gives 10*100/50 = 20.
        return new CompoundExpression().
                append(constructConvertSQLPart()).
                append(SQL.ASTERISK).
                append("100").
                append("/").
                append(total);
    }

    /**
     * Decimal-converted classification value, used as the numerator of the percentage.
     */
    protected SQLPart constructConvertSQLPart() {
        return new CompoundExpression().
                append(SQL.convertToDecimal(dialect, getClassificationFieldExpresion()));

    }
}
