/*
 * Generates a least-squares trendline query over a feature layer or view. The source is registered
 * as the child context raw_data. from() wraps it in a subquery that casts x and y to FLOAT and
 * reduces them to count, averages and sums, and columns() turns that row into intercept, slope and
 * r2. Bracketed names in the SQL templates pass through rqf, so each one is qualified for the
 * dialect. For the exponential type, y is replaced by its logarithm before the sums are taken.
 */
package com.esri.ads2.queries.impl.trendline;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.advancedCapabilities.ITrendlineParameters;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.calculation.CalculationOperators;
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
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrendlineQuery extends AbstractSelectQuery {
    private static final String BASE_QUERY_ALIAS = "raw_data";

    /**
     * The pattern is non-greedy, so "[a] - [b]" yields two matches instead of one match spanning
     * both.
     */
    static final Pattern requalifypattern = Pattern.compile("(\\[)(.*?)(\\])");
    ITrendlineParameters trendlineParameters;
    IAbstractView nestedView;

    public TrendlineQuery(FunctionDialect dialect, ITrendlineParameters trendlineParameters,
                          IAbstractView iView)
            throws ADSInternalException {
        super(dialect);
        this.trendlineParameters = trendlineParameters;

        nestedView = iView;

        // Only a non-null view registers the raw_data child that from() resolves.
        if (iView != null) {


            IFeatureLayerParameters featureLayerParameters = SubQueryOptimizer
                    .optimalFeatureLayerParameters(iView, trendlineParameters);

            ViewQueryConfig config = new ViewQueryConfig(dialect, iView, featureLayerParameters);
            FeatureServiceSelectQuery flSelectQuery = new AdvancedStatsBaseQuery (
                    new AdvancedStatsConfig(config));

            addChildSelectContext(BASE_QUERY_ALIAS, flSelectQuery);
        }

    }



    public List<SQLPart> columns() throws ADSInternalException {
        ArrayList<SQLPart> columns = new ArrayList();

        CompoundExpression col = new CompoundExpression();
        // A constant esri_oid of 1 suffices because the sums subquery yields at most one row.
        col.append("1");
        col.append(SQL.AS);
        col.append(qualifyUtil.qualify("esri_oid"));
        columns.add(col);

        // Intercept — b_0 = [avgy] - [avgx] * b_1
        col = new CompoundExpression();
        // Worked check with points (1,2), (2,4), (3,6): n=3, sumx=6, sumy=12, sumxy=28 and
        // sumxx=14 give slope (84-72)/(42-36)=2 and intercept 4-2*2=0.
        col.append(rqf("[avgy] - [avgx] *\n") +
                          rqf("(([n] * [sumxy]) - ([sumx]*[sumy]))/\n") +
                          rqf("(([n] * [sumxx]) - ([sumx]*[sumx])) "));
        col.append(SQL.AS);
        col.append(qualifyUtil.qualify("intercept"));
        columns.add(col);

        // Slope
        //         n*Σxy − Σx*Σy
        // b_1 = ----------------
        //        n*Σx2 − (Σx)2

        col = new CompoundExpression();
        // The divisor n*sumxx - sumx*sumx is zero when every x value is equal, including when n is
        // 1.
        col.append(rqf("(([n] * [sumxy]) - ([sumx]*[sumy]))/\n") +
                          rqf("(([n] * [sumxx]) - ([sumx]*[sumx])) "));
        col.append(SQL.AS);
        col.append(qualifyUtil.qualify("slope"));
        columns.add(col);


        //R^2 =  POWER([n]*[sumxy] -[sumx]*[sumy],2) / (( [n]*[sumxx] - [sumx]*[sumx]) * ( [n]*[sumyy]-[sumy]*[sumy]))
        col = new CompoundExpression();
        // For the same points sumyy=56, so r2 = 12^2/(6*(168-144)) = 1, a perfect fit. The closing
        // parenthesis is appended outside rqf because it holds no placeholder.
        col.append(rqf("POWER([n]*[sumxy] -[sumx]*[sumy],2) / (\n") +
                           rqf("( [n]*[sumxx] - [sumx]*[sumx]) * ( [n]*[sumyy]-[sumy]*[sumy])\n") +
                           ") ");
        col.append(SQL.AS);
        col.append(qualifyUtil.qualify("r2"));
        columns.add(col);


        return columns;
    }

    public SQLPart from() throws ADSInternalException {

        // The templates pass through rqf before String.format. The %1$s and %2$s slots contain no
        // brackets, so they survive qualification and then receive x and y.
        String fromPart1Templ =
                "(\n" +
                        rqf("SELECT count(1) as [n],\n") +
                        rqf("avg([x]) as [avgx],\n") +
                        rqf("avg([y]) as [avgy],\n") +
                        rqf("sum([x]*[y]) as [sumxy],\n") +
                        rqf("sum([x]*[x]) as [sumxx],\n") +
                        rqf("sum([y]*[y]) as [sumyy],\n") +
                        rqf("sum([x]) as [sumx],\n") +
                        rqf("sum([y]) as [sumy]\n") +
                        rqf("FROM (SELECT 1 as [segment], CAST(%1$s as FLOAT) as [x], CAST(%2$s as FLOAT) as [y] FROM (\n");
        // Every row gets segment 1, so GROUP BY segment collapses all input rows into a single
        // group; with no input rows the group, and so the result, is empty.
        String fromPart2Templ = rqf(") [raw_data] ) [raw_data_series] \n") +
                rqf("GROUP BY [segment] \n") +
                rqf(") [sums]");

        String yQualified = qualifyUtil.qualify(this.trendlineParameters.getYField().getName()).SQL();
        // For exponential fits, y becomes the dialect's LOG of y, so the regression runs on the
        // logarithm of y against x. Any other type string, including linear, leaves y as it is.
        if ("exponential".equalsIgnoreCase(trendlineParameters.getType())) {
            IFunction ln = dialect.getFunction(CalculationOperators.LOG);
            yQualified = ln.translate(new Expression(yQualified)).SQL();
        }
        String xQualified =  qualifyUtil.qualify(this.trendlineParameters.getXField().getName()).SQL();


        Expression fromPart1 = new Expression(String.format(fromPart1Templ, xQualified,yQualified ));

        CompoundExpression from = new CompoundExpression();
        from.append(fromPart1);

        // The resolved raw_data child is spliced between the two template halves, and the second
        // half closes it under the [raw_data] alias.
        SQLPart subselect = getResolvedContext(BASE_QUERY_ALIAS);
        from.append(subselect);

        from.append(new Expression (fromPart2Templ));

        return from;
    }

    // replaces each [name] placeholder with the dialect-qualified name
    private String rqf(String input) {
        // appendReplacement copies the text before each match plus the qualified name, and
        // appendTail adds whatever follows the last match, such as a trailing comma or newline.
        Matcher m = requalifypattern.matcher(input);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String match = m.group();
            m.appendReplacement(sb, qualifyUtil.qualify(match.substring(1, match.length() - 1)).SQL());
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
