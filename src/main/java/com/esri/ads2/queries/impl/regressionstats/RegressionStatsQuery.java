/*
 * Builds a SELECT that scores a linear model with given coefficients against the base data,
 * returning either R squared or the Durbin-Watson statistic depending on the case-insensitive type
 * "r2" or "durbinwatson". from() assembles a derived table named statparts that selects y, the x
 * fields and per-type helper columns. Their source is the not-null-filtered base query,
 * comma-joined to a subselect aliased aggr. columns() then aggregates statparts into esri_oid, n,
 * r2 and durbinwatson, filling the statistic not asked for with 0. from() resolves the child query
 * that the constructor registers under raw_data, and only when a view is given.
 */
package com.esri.ads2.queries.impl.regressionstats;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.advancedCapabilities.IRegressionStatsParameters;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.calculation.ConditionOperators;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.config.AdvancedStatsConfig;
import com.esri.ads2.queries.config.ViewQueryConfig;
import com.esri.ads2.queries.impl.AdvancedStatsBaseQuery;
import com.esri.ads2.queries.impl.FeatureServiceSelectQuery;
import com.esri.ads2.queries.util.QualifyUtil;
import com.esri.ads2.queries.util.SubQueryOptimizer;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RegressionStatsQuery extends AbstractSelectQuery {

    public static final String DEFAULT_OID = "esri_oid";

    /**
     * Names the child query registered by the constructor and also aliases the filtered base table
     * in from(); both uses must match.
     */
    protected static final String BASE_QUERY_ALIAS = "raw_data";

    protected IRegressionStatsParameters regressionStatsParameters;

    protected IAbstractView nestedView;

    /**
     * Alias of AVG(y) built by getYFieldAvg; from() re-selects it into statparts and
     * rSquaredColumn reads it from there.
     */
    private static final String Y_AVG = "yavg";

    /**
     * NUMERATOR and DENOMINATOR alias per-row terms in durbinWatsonSubSelect; from() carries them
     * into statparts and durbinWatsonColumn sums them, so renaming one place breaks the others.
     */
    private static final String NUMERATOR = "numerator";

    private static final String DENOMINATOR = "denominator";

    public RegressionStatsQuery(FunctionDialect dialect, IRegressionStatsParameters regressionStatsParameters, IAbstractView iView) throws ADSInternalException {
        super(dialect);

        this.regressionStatsParameters = regressionStatsParameters;

        nestedView = iView;

        // The base query is registered only when there is a view; otherwise nestedView stays null,
        // and durbinWatsonSubSelect dereferences it.
        if (iView != null) {
            IFeatureLayerParameters featureLayerParameters = SubQueryOptimizer.optimalFeatureLayerParameters(iView, regressionStatsParameters);
            ViewQueryConfig config = new ViewQueryConfig(dialect, iView, featureLayerParameters);

            FeatureServiceSelectQuery flSelectQuery = new AdvancedStatsBaseQuery(new AdvancedStatsConfig(config));

            addChildSelectContext(BASE_QUERY_ALIAS, flSelectQuery);
        }
    }

    @Override
    public List<SQLPart> columns() throws ADSInternalException {
        ArrayList<SQLPart> columns = new ArrayList<>();

        Expression oid = new Expression("1");
        SQLPart esrioid = oid.as(qualifyUtil.qualify(DEFAULT_OID));
        columns.add(esrioid);

        Expression zeroExp = new Expression("0");
        // zeroExp fills the statistic not requested, so both types yield esri_oid, n, durbinwatson
        // and r2. The r2 path lists durbinwatson before r2, and the other path r2 before
        // durbinwatson. Any other type yields only esri_oid here; from() throws for it.
        if ("r2".equalsIgnoreCase(regressionStatsParameters.getType())) {
            IFunction count = dialect.getFunction("COUNT");
            SQLPart featureCount = count.translate(new Expression(SQL.ASTERISK)).as(qualifyUtil.qualify("n"));
            columns.add(featureCount);
            columns.add(zeroExp.as(qualifyUtil.qualify("durbinwatson")));
            columns.add(rSquaredColumn());
        } else if ("durbinwatson".equalsIgnoreCase(regressionStatsParameters.getType())) {
            columns.add(zeroExp.as(qualifyUtil.qualify("n")));
            columns.add(zeroExp.as(qualifyUtil.qualify("r2")));
            columns.add(durbinWatsonColumn());
        }

        return columns;
    }

    /**
     * r2 = SUM_BIG((pred - yavg)^2) / SUM_BIG((y - yavg)^2), the explained over the total sum of
     * squares. pred is the model from generateCoefficientFn and yavg the column carried in
     * statparts.
     */
    private SQLPart rSquaredColumn() {
        SQLPart yAvg = qualifyUtil.qualify(Y_AVG);

        IFunction subtract = dialect.getFunction("SUBTRACT");
        IFunction power = dialect.getFunction("POWER");
        IFunction sum = dialect.getFunction("SUM_BIG");
        IFunction divide = dialect.getFunction("DIVIDE");

        SQLPart coeffFn = generateCoefficientFn(dialect, qualifyUtil, regressionStatsParameters.getCoefficients(), regressionStatsParameters.getXFields());
        SQLPart subtractNumerator = subtract.translate(coeffFn, yAvg);
        SQLPart powerNumerator = power.translate(subtractNumerator, new Expression("2"));

        SQLPart sumNumerator = sum.translate(powerNumerator);

        SQLPart yFieldName = qualifyUtil.qualify(regressionStatsParameters.getYField().getName());

        SQLPart subtractDenominator = subtract.translate(yFieldName, yAvg);
        SQLPart powerDenominator = power.translate(subtractDenominator, new Expression("2"));

        SQLPart sumDenominator = sum.translate(powerDenominator);

        return divide.translate(sumNumerator, sumDenominator).as(qualifyUtil.qualify("r2"));
    }

    /**
     * durbinwatson = SUM_BIG(numerator) / SUM_BIG(denominator), summing the squared residual
     * differences and the squared residuals computed per row in durbinWatsonSubSelect.
     */
    private SQLPart durbinWatsonColumn() {

        IFunction sum = dialect.getFunction("SUM_BIG");
        IFunction divide = dialect.getFunction("DIVIDE");

        SQLPart numerator = qualifyUtil.qualify(NUMERATOR);
        SQLPart denominator = qualifyUtil.qualify(DENOMINATOR);

        SQLPart sumNumerator = sum.translate(numerator);

        SQLPart sumDenominator = sum.translate(denominator);

        return divide.translate(sumNumerator, sumDenominator).as(qualifyUtil.qualify("durbinwatson"));
    }

    // The not-null filter is applied inside the base table subquery
    @Override
    public SQLPart from() throws ADSInternalException {

        SQLPart yFieldName = qualifyUtil.qualify(regressionStatsParameters.getYField().getName());
        SQLPart selectExpression = new CompoundExpression(SQL.LEFT_BRACKET).append(SQL.SELECT).append(yFieldName);

        SQLPart baseTable = getResolvedContext(BASE_QUERY_ALIAS);
        // baseTableExpr is used both as the main FROM source and as the source inside the aggr
        // subselect, so the resolved base query appears twice in the SQL.
        SQLPart baseTableExpr = new Expression(SQL.LEFT_BRACKET).append(baseTable).append(SQL.WHERE).append(whereClause())
                .append(SQL.RIGHT_BRACKET).append(qualifyUtil.qualify(BASE_QUERY_ALIAS));

        SQLPart yAvg = getYFieldAvg(dialect, qualifyUtil, regressionStatsParameters.getYField().getName());

        // Each x field is appended as ", x", giving e.g. ( SELECT y , a , b for x fields a and b.
        regressionStatsParameters.getXFields().forEach(f -> selectExpression.append(new Expression(SQL.COMMA).append(qualifyUtil.qualify(f.getName()))));

        SQLPart aggrPart;
        if ("r2".equalsIgnoreCase(regressionStatsParameters.getType())) {
            // For r2 the outer select also takes yavg from aggr, which holds AVG(y) over the
            // filtered base data.
            selectExpression.append(SQL.COMMA).append(qualifyUtil.qualify(Y_AVG));
            aggrPart = rSquaredSubSelect(baseTableExpr, yAvg);
        } else if ("durbinwatson".equalsIgnoreCase(regressionStatsParameters.getType())) {
            selectExpression.append(SQL.COMMA).append(qualifyUtil.qualify(NUMERATOR)).append(SQL.COMMA).append(qualifyUtil.qualify(DENOMINATOR));
            aggrPart = durbinWatsonSubSelect(baseTableExpr);
        } else {
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Unknown regression statistic type");
        }

        return selectExpression.append(SQL.FROM).append(baseTableExpr)
                .append(SQL.COMMA).append(aggrPart).append(SQL.RIGHT_BRACKET).append(qualifyUtil.qualify("statparts"));
    }

    /**
     * Builds IS NOT NULL on y and on each x, joined by AND; from() places it after WHERE on the
     * resolved base query.
     */
    public SQLPart whereClause() {
        IFunction func = dialect.getFunction(ConditionOperators.IS_NOT_NULL);
        CompoundExpression expr = new CompoundExpression();

        SQLPart yFieldName = qualifyUtil.qualify(regressionStatsParameters.getYField().getName());
        expr.append(func.translate(yFieldName));
        regressionStatsParameters.getXFields().stream().map(f -> func.translate(qualifyUtil.qualify(f.getName())))
                .forEach(part1 -> {
                    expr.append(SQL.AND);
                    expr.append(part1);
                });
        return expr;
    }

    /**
     * Returns AVG(y) aliased to Y_AVG, the name that from() and rSquaredColumn refer to.
     */
    protected static SQLPart getYFieldAvg(FunctionDialect dialect, QualifyUtil qualifyUtil, String yFieldName) {
        SQLPart qualifiedName = qualifyUtil.qualify(yFieldName);

        IFunction avg = dialect.getFunction("AVG");
        return avg.translate(qualifiedName).as(qualifyUtil.qualify(Y_AVG));
    }

    /**
     * The subselect aggregates without GROUP BY and so returns one row, which lets the comma join
     * in from() attach yavg to every base row.
     */
    private SQLPart rSquaredSubSelect(SQLPart baseTableExpr, SQLPart yAvg) {
        //select Y_AVG from basequery
        return new CompoundExpression(SQL.LEFT_BRACKET).append(SQL.SELECT).append(yAvg).append(SQL.FROM)
                .append(baseTableExpr).append(SQL.RIGHT_BRACKET).append(qualifyUtil.qualify("aggr"));
    }

    /**
     * Per row, denominator = (y - pred)^2, the squared residual. numerator = ((y - pred) - (lag y
     * - lag pred))^2, the squared change from the previous row's residual, where lag pred applies
     * the coefficients to lagged x values.
     */
    private SQLPart durbinWatsonSubSelect(SQLPart baseTableExpr) {
        IFunction subtract = dialect.getFunction("SUBTRACT");
        IFunction power = dialect.getFunction("POWER");
        IFunction lag = dialect.getFunction("WINDOW_LAG");

        SQLPart yFieldName = qualifyUtil.qualify(regressionStatsParameters.getYField().getName());
        // nestedView must be non-null here; the y lag is given its OID field name, while the x
        // lags below use the object id field's name.
        SQLPart oidFieldName = qualifyUtil.qualify(nestedView.getOIDFieldName());

        //denominator
        SQLPart coeffFn = generateCoefficientFn(dialect, qualifyUtil, regressionStatsParameters.getCoefficients(), regressionStatsParameters.getXFields());
        SQLPart coeffSubtract = subtract.translate(yFieldName, coeffFn);
        SQLPart denominator = power.translate(coeffSubtract, new Expression("2")).as(qualifyUtil.qualify(DENOMINATOR));

        //numerator
        SQLPart keyField = qualifyUtil.qualify(nestedView.getObjectIdField().getName());
        SQLPart coeffLagFn = generateCoefficientLagFn(dialect, qualifyUtil, regressionStatsParameters.getCoefficients(), regressionStatsParameters.getXFields(), keyField);
        SQLPart yLagField = lag.translate(yFieldName, oidFieldName);
        SQLPart lagSubtract = subtract.translate(yLagField, coeffLagFn);
        SQLPart numeratorSubtract = subtract.translate(coeffSubtract, lagSubtract);
        SQLPart numerator = power.translate(numeratorSubtract, new Expression("2")).as(qualifyUtil.qualify(NUMERATOR));

        return new CompoundExpression(SQL.LEFT_BRACKET).append(SQL.SELECT).append(numerator).append(SQL.COMMA)
                .append(denominator).append(SQL.FROM).append(baseTableExpr).append(SQL.RIGHT_BRACKET).append(qualifyUtil.qualify("aggr"));
    }

    /**
     * Renders the model as a bracketed sum: coefficients[0] is the intercept and coefficients[i]
     * multiplies x field i-1, with its sign emitted as the operator and its magnitude as the
     * factor. Coefficients [2.0, -0.5, 3.0] with fields a, b give (2.0 - MULTIPLY(.5, a) +
     * MULTIPLY(3.0, b)) in the dialect's form. The list must be non-empty and there must be at
     * least size-1 x fields; extra x fields are ignored.
     */
    protected static SQLPart generateCoefficientFn(FunctionDialect dialect, QualifyUtil qualifyUtil, List<Double> coefficients, List<IField> xFields) {
        CompoundExpression coeffFn = new CompoundExpression();
        // The intercept keeps its own sign, so -1.5 is written as -1.5 with no separate operator.
        Double coeff = coefficients.get(0);
        coeffFn.append(new Expression(formatValue(coeff)));

        for (int i = 1; i < coefficients.size(); i++) {
            coeff = coefficients.get(i);
            coeffFn.append(new Expression((coeff < 0) ? " - " : " + "));

            SQLPart xFieldName = qualifyUtil.qualify(xFields.get(i - 1).getName());
            SQLPart multiply = dialect.getFunction("MULTIPLY"
            ).translate(new Expression(formatValue(Math.abs(coeff))), xFieldName);

            coeffFn.append(multiply);
        }
        return (new CompoundExpression(SQL.LEFT_BRACKET)).append(coeffFn).append(SQL.RIGHT_BRACKET);
    }

    /**
     * Same shape as generateCoefficientFn, but each x field is passed with keyField to WINDOW_LAG,
     * so the expression is the prediction for the previous row's x values; the intercept is not
     * lagged.
     */
    protected static SQLPart generateCoefficientLagFn(FunctionDialect dialect, QualifyUtil qualifyUtil, List<Double> coefficients, List<IField> xFields, SQLPart keyField) {
        IFunction lag = dialect.getFunction("WINDOW_LAG");
        CompoundExpression coeffFn = new CompoundExpression();

        Double coeff = coefficients.get(0);
        coeffFn.append(new Expression(formatValue(coeff)));

        for (int i = 1; i < coefficients.size(); i++) {
            coeff = coefficients.get(i);
            coeffFn.append(new Expression((coeff < 0) ? " - " : " + "));

            SQLPart xFieldName = qualifyUtil.qualify(xFields.get(i - 1).getName());
            SQLPart lagValue = lag.translate(xFieldName, keyField);
            SQLPart multiply = dialect.getFunction("MULTIPLY"
            ).translate(new Expression(formatValue(Math.abs(coeff))), lagValue);
            coeffFn.append(multiply);
        }
        return (new CompoundExpression(SQL.LEFT_BRACKET)).append(coeffFn).append(SQL.RIGHT_BRACKET);
    }

    /**
     * Always at least one and at most 15 fraction digits, no leading 0 for magnitudes below 1, and
     * a dot as decimal separator in any locale: 0.5 gives ".5", 3 gives "3.0".
     */
    private static String formatValue(double value) {
        // Creating a fresh format on each call means no DecimalFormat, which is not synchronized,
        // is shared between threads.
        DecimalFormat numberFormat = new DecimalFormat("#.0##############", DecimalFormatSymbols.getInstance(Locale.ROOT));
        return numberFormat.format(value);
    }
}
