/*
 * Builds a one-row aggregate SELECT that returns the sums an ordinary least squares fit needs.
 * These are the row count and the sum and mean of y, then, for each x field, its sum, its
 * cross-product sums with itself and the earlier x fields, and its product sum with y. When a view
 * is given, the constructor registers the feature-layer query as a child under the raw_data alias.
 * from() resolves that child by the same alias and wraps it as a derived table. where() drops rows
 * in which y or any x is null, so every sum covers the same rows.
 */
package com.esri.ads2.queries.impl.olsmatrices;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.advancedCapabilities.IOLSMatricesParameters;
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
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.config.AdvancedStatsConfig;
import com.esri.ads2.queries.config.ViewQueryConfig;
import com.esri.ads2.queries.impl.AdvancedStatsBaseQuery;
import com.esri.ads2.queries.impl.FeatureServiceSelectQuery;
import com.esri.ads2.queries.util.SubQueryOptimizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OLSMatricesQuery extends AbstractSelectQuery {

    public static final String DEFAULT_OID = "esri_oid";

    /**
     * Shared by the constructor, which registers the child query under it, and by from(), which
     * resolves the child and names the derived table with it.
     */
    private static final String BASE_QUERY_ALIAS = "raw_data";

    IOLSMatricesParameters olsMatricesParameters;

    IAbstractView nestedView;

    public OLSMatricesQuery(FunctionDialect dialect, IOLSMatricesParameters olsMatricesParameters, IAbstractView iView) throws
            ADSInternalException {
        super(dialect);

        this.olsMatricesParameters = olsMatricesParameters;

        nestedView = iView;

        if (iView != null) {
            IFeatureLayerParameters featureLayerParameters = SubQueryOptimizer.optimalFeatureLayerParameters(iView, olsMatricesParameters);

            ViewQueryConfig config = new ViewQueryConfig(dialect, iView, featureLayerParameters);

            FeatureServiceSelectQuery flSelectQuery = new AdvancedStatsBaseQuery(new AdvancedStatsConfig(config));

            addChildSelectContext(BASE_QUERY_ALIAS, flSelectQuery);
        }
    }

    @Override
    public List<SQLPart> columns() throws ADSInternalException {

        // The literal 1 aliased as esri_oid gives the single aggregate row an object id column.
        Expression oid = new Expression("1");
        SQLPart esrioid = oid.as(qualifyUtil.qualify(DEFAULT_OID));

        IFunction count = dialect.getFunction("COUNT");
        SQLPart featureCount = count.translate(new Expression(SQL.ASTERISK)).as(qualifyUtil.qualify("n"));

        SQLPart yFieldName = qualifyUtil.qualify(olsMatricesParameters.getYField().getName());
        IFunction sum = dialect.getFunction("SUM");
        SQLPart ySum = sum.translate(yFieldName).as(qualifyUtil.qualify("ysum"));
        IFunction avg = dialect.getFunction("AVG");
        SQLPart yAvg = avg.translate(yFieldName).as(qualifyUtil.qualify("yavg"));

        ArrayList<SQLPart> columns = new ArrayList<>(Arrays.asList(esrioid, featureCount, ySum, yAvg));

        List<IField> xFields = olsMatricesParameters.getXFields();
        // Indices run from 1 so aliases read x1 to xk; for x fields a and b the columns added are
        // x1, x1x1, yx1, x2, x2x1, x2x2, yx2.
        for (int i = 1; i <= xFields.size(); i++) {
            SQLPart xFieldName = qualifyUtil.qualify(xFields.get(i - 1).getName());

            IFunction xSum = dialect.getFunction("SUM");
            SQLPart xSumPart = xSum.translate(xFieldName).as(qualifyUtil.qualify(String.format("x%s", i)));
            columns.add(xSumPart);

            // j stops at i, so only the lower triangle and diagonal of the symmetric cross-product
            // matrix are summed; x1x2 is never emitted because it equals x2x1.
            for (int j = 1; j <= i; j++) {
                SQLPart nextFieldName = qualifyUtil.qualify(xFields.get(j - 1).getName());
                columns.add(summationMultiply(dialect, xFieldName, nextFieldName, qualifyUtil.qualify(String.format("x%1$sx%2$s", i, j))));
            }

            columns.add(summationMultiply(dialect, xFieldName, yFieldName, qualifyUtil.qualify(String.format("yx%s", i))));
        }
        return columns;
    }

    /**
     * Produces SUM(left * right), with both operands passed through the dialect's CAST_TO_DECIMAL
     * before the MULTIPLY, aliased to qualifiedName.
     */
    protected static SQLPart summationMultiply(FunctionDialect dialect, SQLPart leftField, SQLPart rightField, SQLPart qualifiedName) {
        IFunction castToDecimal = dialect.getFunction("CAST_TO_DECIMAL");

        SQLPart leftMultiply = castToDecimal.translate(leftField);
        SQLPart rightMultiply = castToDecimal.translate(rightField);

        SQLPart multiply = dialect.getFunction("MULTIPLY"
        ).translate(leftMultiply, rightMultiply);

        IFunction sum = dialect.getFunction("SUM");

        return sum.translate(multiply).as(qualifiedName);
    }

    @Override
    public SQLPart from() throws ADSInternalException {
        SQLPart subselect = getResolvedContext(BASE_QUERY_ALIAS);

        return new Expression(SQL.LEFT_BRACKET
        ).append(subselect
        ).append(SQL.RIGHT_BRACKET
        ).append(qualifyUtil.qualify(BASE_QUERY_ALIAS)
        );

    }

    @Override
    public SQLPart where() {

        // Each field gets an IS NOT NULL test joined by AND; with no x fields only the y test
        // remains.
        IFunction func = dialect.getFunction(ConditionOperators.IS_NOT_NULL);

        CompoundExpression expr = new CompoundExpression();

        SQLPart yFieldName = qualifyUtil.qualify(olsMatricesParameters.getYField().getName());

        expr.append(func.translate(yFieldName));

        olsMatricesParameters.getXFields().stream().map(f -> func.translate(qualifyUtil.qualify(f.getName()))).forEach(part1 -> {
            expr.append(SQL.AND);
            expr.append(part1);
        });

        return expr;
    }

}
