/*
 * Computes summary statistics of the classification value over the renderer's filtered base rows:
 * its minimum, maximum, sum, average and standard deviation. The FROM and WHERE clauses are
 * inherited, so rows come from the optimized subquery with null values, invalid normalization
 * values and the caller's filter removed. Ordering and grouping are replaced with null so the
 * aggregates are not computed per classification value. For percent-of-total normalization, every
 * statistic except the sum is scaled against the column total.
 */
package com.esri.ads2.queries.impl.renderer;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.featurelayer.IClassificationDefinition;
import com.esri.ads.dialect.featurelayer.IClassificationParameters;
import com.esri.ads.dialect.featurelayer.IView;
import com.esri.ads.dialect.featurelayer.esriNormalizationType;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.exceptions.ADSInternalException;

import java.util.ArrayList;
import java.util.List;

public class ClassificationStatisticsQuery extends FeatureServiceRendererSelectQuery {

    public ClassificationStatisticsQuery(FunctionDialect dialect, IView view,
            IClassificationParameters classificationParameters) throws ADSInternalException {
        super(dialect, view, classificationParameters);
    }

    @Override
    public List<SQLPart> columns() throws ADSInternalException {

        List<SQLPart> columns = new ArrayList<SQLPart>();
        IClassificationDefinition classDef = this.classDef;
        SQLPart expr = null;

        IFunction min = dialect.getFunction("MIN");
        IFunction max = dialect.getFunction("MAX");
        IFunction sum = dialect.getFunction("SUM");
        IFunction avg = dialect.getFunction("AVG");
        IFunction stddev = dialect.getFunction("STDDEV");

        // Picks the expression the aggregates run over; if the normalization type matches none of
        // the four branches, expr stays null.
        if (classDef.getNormalizationTypeValue() == esriNormalizationType.esriNormalizeByNothing) {
            expr = getClassificationFieldExpresion();
        } else if (classDef.getNormalizationTypeValue() == esriNormalizationType.esriNormalizeByLog) {
            expr = constructLog10SQLPart();
        } else if (classDef.getNormalizationTypeValue() == esriNormalizationType.esriNormalizeByField) {
            expr = constructDivFieldSQLPart();
        } else if (classDef.getNormalizationTypeValue() == esriNormalizationType.esriNormalizeByPercentOfTotal) {
            expr = getClassificationFieldExpresion();
        }
        // For percent-of-total, each statistic is an aggregate of value*100 divided by SUM(value);
        // for values 10, 30 and 60, MAX becomes 6000/100 = 60 while the sum column stays the raw
        // 100.
        if (classDef.getNormalizationTypeValue() == esriNormalizationType.esriNormalizeByPercentOfTotal) {
            columns.add(constructPercentSQL(min));
            columns.add(constructPercentSQL(max));
            columns.add(sum.translate(expr));
            columns.add(constructPercentSQL(avg));
            columns.add(constructPercentSQL(stddev));
        } else {
            columns.add(min.translate(expr));
            columns.add(max.translate(expr));
            // Sum and average run over the decimal-converted expression, while min, max and stddev
            // use the expression unchanged.
            columns.add(sum.translate(SQL.convertToDecimal(dialect, expr)));
            columns.add(avg.translate(SQL.convertToDecimal(dialect, expr)));
            columns.add(stddev.translate(expr));
        }
        return columns;
    }

    /**
     * The numerator applies the given aggregate to the decimal-converted raw classification field
     * times 100, and the denominator is SUM of the same field converted to decimal, giving a
     * percentage of the column total.
     */
    protected SQLPart constructPercentSQL(IFunction minOrMax) {
        SQLPart classFieldExpr = getClassificationFieldExpresion();

        SQLPart denom = SQL.convertToDecimal(dialect,
                dialect.getFunction("SUM").translate(classFieldExpr));
        SQLPart nom = minOrMax.translate(SQL.convertToDecimal(dialect, classFieldExpr).append("*").append("100"));
        return new CompoundExpression().append(nom).append("/").append(denom);
    }

    @Override
    public List<SQLPart> orderBys() throws ADSInternalException {
        // Replaces the parent's per-value ordering with null.
        return null;
    }

    @Override
    public List<SQLPart> groupBys() throws ADSInternalException {
        // Replaces the parent's grouping by classification value with null, so the aggregates
        // cover all rows the WHERE clause keeps rather than one group per value.
        return null;
    }
}
