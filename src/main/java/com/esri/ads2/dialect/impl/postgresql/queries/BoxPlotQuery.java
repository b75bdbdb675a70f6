/*
 * Computes per-category box plot statistics in the database: quartiles, median, whisker ends, and
 * low and high outlier ranges and counts, all built as a chain of CTEs. A public constructor
 * registers a child select over the feature layer or view under BASE_QUERY_ALIAS. raw_data reads
 * category and value from that child, details numbers the values, quartiles and stats_pivoted
 * derive the box, and four CTEs join raw_data back to stats_pivoted. from() and columns() then
 * combine the results into one row per category, or per curated category for string fields.
 */
package com.esri.ads2.dialect.impl.postgresql.queries;

import com.esri.ads.dialect.advancedCapabilities.IBoxPlotParameters;
import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.esriStatisticType;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.functions.DefaultOIDGenerator;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.config.AdvancedStatsConfig;
import com.esri.ads2.queries.config.FeatureLayerQueryConfig;
import com.esri.ads2.queries.config.ViewQueryConfig;
import com.esri.ads2.queries.impl.AdvancedStatsBaseQuery;
import com.esri.ads2.queries.impl.FeatureServiceSelectQuery;
import com.esri.ads2.queries.util.SubQueryOptimizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * This class provides dbms-based calculations for quantiles
 * and outliers statistics necessary for boxplots.
 */
public class BoxPlotQuery extends AbstractSelectQuery {

    /**
     * Alias under which the base select is registered in the constructors and resolved again in
     * rawDataCTE; the two must match.
     */
    private final static String BASE_QUERY_ALIAS = "base_query";
    /**
     * CTE names, also used as table qualifiers for the output columns in defineColumns, groupBys
     * and orderBys.
     */
    private static final String RAW_DATA = "raw_data";
    private static final String DETAILS = "details";
    private static final String QUARTILES = "quartiles";
    private static final String STATS_PIVOTED = "stats_pivoted";
    private static final String LOW_OUTLIERS = "low_outliers";
    private static final String HIGH_OUTLIERS = "high_outliers";
    private static final String WHISKER_MAXIMUM = "whisker_maximum";
    private static final String WHISKER_MINIMUM = "whisker_minimum";

    /**
     * $0 takes a select list and $1 an extra join predicate. The inner join means a category with
     * no matching raw value yields no row, so from() must left-join these CTEs.
     */
    private static final String COMMON_SQL =
            "select $0 from stats_pivoted p "
            + "inner join raw_data r on p.category = r.category and $1 "
            + "group by p.category";
    /**
     * Supplies the category field (may be null), value field and whisker length read while
     * building the SQL.
     */
    IBoxPlotParameters boxPlotParameters;

    /**
     * Only stores the parameters; the public constructors add the base select on top.
     */
    BoxPlotQuery(FunctionDialect dialect, IBoxPlotParameters boxPlotParameters) {
        super(dialect);
        this.boxPlotParameters = boxPlotParameters;
    }

    /**
     * With a null layer no base select is registered.
     */
    public BoxPlotQuery(
            FunctionDialect dialect,
            IBoxPlotParameters boxPlotParameters,
            IFeatureLayer featureLayer) {
        this(dialect, boxPlotParameters);

        if (featureLayer != null) {
            // Parameters for the child select are derived from the layer's view and the box plot
            // parameters together.
            IFeatureLayerParameters featureLayerParameters = SubQueryOptimizer.optimalFeatureLayerParameters(featureLayer.getView(), boxPlotParameters);
            ViewQueryConfig config = new FeatureLayerQueryConfig(dialect, featureLayer, featureLayerParameters);
            FeatureServiceSelectQuery flSelectQuery = new AdvancedStatsBaseQuery(
                    new AdvancedStatsConfig(config));
            addChildSelectContext(BASE_QUERY_ALIAS, flSelectQuery);
        }
    }

    /**
     * Same as the layer constructor, but configures the child select directly from the view.
     */
    public BoxPlotQuery(
            FunctionDialect dialect,
            IBoxPlotParameters boxPlotParameters,
            IAbstractView view) {
        this(dialect, boxPlotParameters);

        if (view != null) {
            IFeatureLayerParameters featureLayerParameters = SubQueryOptimizer.optimalFeatureLayerParameters(view, boxPlotParameters);
            ViewQueryConfig config = new ViewQueryConfig(dialect, view, featureLayerParameters);
            FeatureServiceSelectQuery flSelectQuery = new AdvancedStatsBaseQuery(
                    new AdvancedStatsConfig(config));
            addChildSelectContext(BASE_QUERY_ALIAS, flSelectQuery);
        }
    }

    @Override
    public List<SQLPart> withs() {
        // Order matters: in a non-recursive PostgreSQL WITH clause a CTE can only reference
        // earlier ones. details reads raw_data, quartiles reads details, stats_pivoted reads
        // quartiles, and the last four read stats_pivoted and raw_data.
        List<SQLPart> withs = new ArrayList<SQLPart>();
        withs.add(rawDataCTE());
        withs.add(detailsCTE());
        withs.add(quartilesCTE());
        withs.add(statsPivotedCTE());
        withs.add(lowOutliersCTE());
        withs.add(highOutliersCTE());
        withs.add(whiskerMaximumCTE());
        withs.add(whiskerMinimumCTE());
        return withs;
    }

    @Override
    public List<SQLPart> columns() {
        // Aliased columns form the select list; for views an extra esri_oid column is appended.
        ArrayList<SQLPart> columns = defineColumns(true);

        if (isView) {
            // The OID generator gets the unaliased expressions, since aliases cannot appear inside
            // an expression; both lists hold twelve parts, so the array is sized exactly.
            SQLPart[] parts = defineColumns(false).toArray(new SQLPart[columns.size()]);
            columns.add(new CompoundExpression().
                    append(new DefaultOIDGenerator().translate(parts)).
                    as(qualifyUtil.qualify("esri_oid")));
        }
        return columns;
    }

    @Override
    public SQLPart from() {
        // Left joins keep each stats_pivoted category even when it has no outliers or no values
        // inside a whisker range; those columns then come back NULL.
        return
                new Expression("stats_pivoted "
                        + "left join low_Outliers on stats_pivoted.category = low_outliers.category\n"
                        + "left join high_Outliers on stats_pivoted.category = high_outliers.category\n"
                        + "left join whisker_minimum on stats_pivoted.category = whisker_minimum.category\n"
                        + "left join whisker_maximum on stats_pivoted.category = whisker_maximum.category");
    }

    @Override
    public List<SQLPart> groupBys() {
        // String categories are merged case- and space-insensitively: " Oak", "oak" and "OAK "
        // form one group, while "" and "   " fall into the NULL group. defineColumns then wraps
        // every column in an aggregate. Other categories need no grouping because stats_pivoted
        // already has one row per category.
        if (isStringCategoryField()) {
            String curatedCategory = "CASE WHEN TRIM(%s.%s) = '' THEN NULL ELSE TRIM(LOWER(%s.%s)) END";
            SQLPart groupby = new Expression(String.format(curatedCategory,
                    STATS_PIVOTED, "category", STATS_PIVOTED, "category"));
            return Arrays.asList(groupby);
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public List<SQLPart> orderBys() {
        // Orders by the same curated expression as the grouping, since the raw category is not a
        // grouped column there; otherwise sorts by the qualified category column.
        if (isStringCategoryField()) {
            String curatedCategory = "CASE WHEN TRIM(%s.%s) = '' THEN NULL ELSE TRIM(LOWER(%s.%s)) END";
            SQLPart groupby = new Expression(String.format(curatedCategory,
                    STATS_PIVOTED, "category", STATS_PIVOTED, "category"));
            return Arrays.asList(groupby);
        } else {
            SQLPart[] orderBys = new SQLPart[]{
                qualifyUtil.combineWithDots(STATS_PIVOTED, "category")
            };
            return Arrays.asList(orderBys);
        }
    }

    /**
     * A missing category field counts as non-string.
     */
    private boolean isStringCategoryField() {
        IField categoryField = boxPlotParameters.getCategoryField();
        return categoryField != null && categoryField.getType() == esriFieldType.esriFieldTypeString;
    }

    /**
     * Without a category field every row gets the constant category 1, so the whole data set
     * becomes one box. NULL values are kept here and dropped in details.
     */
    private SQLPart rawDataCTE() {
        CompoundExpression rawDataCTE = new CompoundExpression();
        rawDataCTE.append("SELECT ");

        if (boxPlotParameters.getCategoryField() != null) {
            rawDataCTE.append(qualifyUtil.combineWithDots("base", boxPlotParameters.getCategoryField().getName()));
        } else {
            rawDataCTE.append("1");
        }

        rawDataCTE.append(" AS category, ")
                .append(qualifyUtil.combineWithDots("base", boxPlotParameters.getValueField().getName()))
                .append(" AS value FROM (")
                .append(getResolvedContext(BASE_QUERY_ALIAS))
                .append(") base");
        SQLPart rawData = createCTE(rawDataCTE, RAW_DATA);
        return rawData;
    }

    /**
     * Within each category the non-null values are numbered 1..total in ascending order, and total
     * is that category's count of non-null values.
     */
    private SQLPart detailsCTE() {
        SQLPart detailsPart = new Expression(
                "SELECT category,\n"
                + "           value,\n"
                + "           ROW_NUMBER() OVER (PARTITION BY category ORDER BY value) AS row_number,\n"
                + "           SUM(1) OVER (PARTITION BY category) AS total\n"
                + "      FROM raw_data WHERE value is not null");
        SQLPart details = createCTE(detailsPart, DETAILS);
        return details;
    }

    /**
     * Each AVG runs over the whole category partition, so every row carries the same q1, median
     * and q3. The CASE picks one or two positions and AVG ignores the NULLs. The median averages
     * positions in [total/2, total/2+1]: total 6 gives rows 3 and 4, total 5 gives row 3. Even q1
     * takes [FLOOR(total/2)/2, +1]: total 8 averages rows 2 and 3. Odd q1 takes FLOOR and ROUND of
     * total/4+1: total 7 gives 2.75, so rows 2 and 3. Odd q3 with total 7 gives rows 6 and 5.
     */
    private SQLPart quartilesCTE() {
        SQLPart quartilesPart = new Expression("SELECT category, total, \n"
                + "           AVG(CASE WHEN (row_number >= FLOOR(total/2.0)/2.0 \n"
                + "                     AND row_number <= FLOOR(total/2.0)/2.0 + 1 \n"
                + "                     AND mod(total,2) = 0) or                    "
                + "(row_number in (FLOOR(total/4.0+1), ROUND(total/4.0+1)) \n"
                + "                     AND mod(total,2) =1)\n"
                + "                    THEN value/1.0 ELSE NULL END\n"
                + "               ) OVER (PARTITION BY category) AS q1,\n"
                + "           AVG(CASE WHEN row_number >= (total/2.0) \n"
                + "                     AND row_number <= (total/2.0) + 1 \n"
                + "                   THEN value/1.0 ELSE NULL END\n"
                + "               ) OVER (PARTITION BY category) AS median,\n"
                + "           AVG(CASE WHEN (row_number >= (CEILING(total/2.0) + FLOOR(total/2.0)/2.0)\n"
                + "                     AND row_number <= CEILING(total/2.0) + (FLOOR(total/2.0)/2.0 + 1) \n"
                + "                     AND mod(total,2) = 0) or                        (row_number in "
                + "(FLOOR(total/4.0*3+1), ROUND(total/4.0*3))\n"
                + "                       AND mod(total,2) = 1) "
                + "                  THEN value/1.0 ELSE NULL END\n"
                + "               ) OVER (PARTITION BY category) AS q3\n"
                + "     FROM details");

        SQLPart quartiles = createCTE(quartilesPart, QUARTILES);
        return quartiles;
    }

    /**
     * GROUP BY collapses the identical per-row quartiles to one row per category. The whiskers are
     * q1 - IQR*whiskerLength and q3 + IQR*whiskerLength: q1 10, q3 20 and length 1.5 give -5 and
     * 35. Reported q1, median and q3 are NULL unless the category has at least five values. The
     * whisker bounds and whisker_q1/whisker_q3 keep the raw quartiles, so the later CTEs still
     * work for small categories.
     */
    private SQLPart statsPivotedCTE() {
        final double whiskerLength = boxPlotParameters.getWhiskerLength();

        SQLPart statsPivotedPart = new Expression(
                "SELECT category,\n"
                + "       q1 - (q3-q1)*" + whiskerLength + " as \"minimumWhisker\",\n"
                + "       case when total > 4 then q1 else null end AS q1,\n"
                + "       case when total > 4 then median else null end AS median,\n"
                + "       case when total > 4 then q3 else null end AS q3,\n"
                + "       q3 + (q3-q1)*" + whiskerLength + " as \"maximumWhisker\",\n"
                + "       q1 as whisker_q1, q3 as whisker_q3\n"
                + "  FROM quartiles\n"
                + "  GROUP BY category, q1, median, q3, total");

        SQLPart statsPivoted = createCTE(statsPivotedPart, STATS_PIVOTED);
        return statsPivoted;
    }

    /**
     * Low outliers are values strictly below the lower whisker bound. Each category reports their
     * range and count; a category with none is absent, and coalescing turns its count into 0.
     */
    private SQLPart lowOutliersCTE() {

        String columns = "p.category, min(r.value) as \"lowMin\", max(r.value) as \"lowMax\", count(r.value) as \"lowCount\" ";
        String joinCondition = "r.value < p.\"minimumWhisker\" ";
        SQLPart lowOutliersPart = new Expression(COMMON_SQL.replace("$0", columns).replace("$1", joinCondition));

        SQLPart lowOutliers = createCTE(lowOutliersPart, LOW_OUTLIERS);
        return lowOutliers;
    }

    /**
     * High outliers are values strictly above the upper whisker bound, summarised the same way.
     */
    private SQLPart highOutliersCTE() {

        String columns = "p.category, min(r.value) as \"highMin\", max(r.value) as \"highMax\", count(r.value) as \"highCount\" ";
        String joinCondition = "r.value> p.\"maximumWhisker\" ";
        SQLPart highOutliersCTE = new Expression(COMMON_SQL.replace("$0", columns).replace("$1", joinCondition));

        SQLPart highOutliers = createCTE(highOutliersCTE, HIGH_OUTLIERS);
        return highOutliers;
    }

    /**
     * The upper whisker ends at the largest value between q3 and the upper bound, inclusive. With
     * q3 20, a bound of 35 and values 22, 30 and 40, maximum is 30 and 40 is a high outlier.
     */
    private SQLPart whiskerMaximumCTE() {

        String columns = "p.category, max(r.value) as maximum ";
        String joinCondition = "r.value <= p.\"maximumWhisker\" and r.value >= p.whisker_q3 ";
        SQLPart whiskerMaximumPart = new Expression(COMMON_SQL.replace("$0", columns).replace("$1", joinCondition));

        SQLPart whiskerMaximum = createCTE(whiskerMaximumPart, WHISKER_MAXIMUM);
        return whiskerMaximum;
    }

    /**
     * The lower whisker ends at the smallest value within [lower bound, q1], inclusive.
     */
    private SQLPart whiskerMinimumCTE() {

        String columns = "p.category, min(r.value) as minimum ";
        String joinCondition = "r.value >= p.\"minimumWhisker\" and r.value <= p.whisker_q1 ";
        SQLPart whiskerMinimumPart = new Expression(COMMON_SQL.replace("$0", columns).replace("$1", joinCondition));

        SQLPart whiskerMinimum = createCTE(whiskerMinimumPart, WHISKER_MINIMUM);
        return whiskerMinimum;
    }

    /**
     * Produces "<qualified name> AS ( body )", one entry of the WITH list.
     */
    private SQLPart createCTE(SQLPart mainPart, String name) {
        return new CompoundExpression(qualifyUtil.qualify(name)).append(" AS ( ").
                append(mainPart).
                append(")");
    }

    /**
     * Emits COALESCE(col, 0), so outlier counts read 0 instead of NULL when the left join finds no
     * row.
     */
    private SQLPart coalesceExpression(SQLPart col, String alias, IFunction coalesce) {
        CompoundExpression ce = new CompoundExpression();
        ce.append(coalesce.translate(col, new Expression("0")));
        ce.as(alias);
        return ce;
    }

    /**
     * The unaliased form is for nesting inside SUM or the OID generator, where an alias would be
     * invalid SQL.
     */
    private SQLPart coalesceExpression(SQLPart col, IFunction coalesce) {
        CompoundExpression ce = new CompoundExpression();
        ce.append(coalesce.translate(col, new Expression("0")));
        return ce;
    }

    /**
     * Both branches yield the same twelve columns in the same order: category, low range and
     * count, minimum, q1, median, q3, maximum, high range and count. bAlias selects select-list
     * form or bare expressions. For string categories each column gets an aggregate matching the
     * curated grouping: MIN/MAX for extremes, SUM for counts, AVG for quartiles. Merged groups
     * therefore average their members' quartiles rather than recompute them.
     */
    private ArrayList<SQLPart> defineColumns(boolean bAlias) {
        ArrayList<SQLPart> columns = new ArrayList<SQLPart>();
        IFunction coalesce = dialect.getFunction("COALESCE");

        SQLPart category = qualifyUtil.combineWithDots(STATS_PIVOTED, "category");
        SQLPart lowMin = qualifyUtil.combineWithDots(LOW_OUTLIERS, "lowMin");
        SQLPart lowMax = qualifyUtil.combineWithDots(LOW_OUTLIERS, "lowMax");
        SQLPart lowCount = bAlias
                ? coalesceExpression(qualifyUtil.combineWithDots(LOW_OUTLIERS, "lowCount"),
                "\"lowCount\"", coalesce)
                : coalesceExpression(qualifyUtil.combineWithDots(LOW_OUTLIERS, "lowCount"), coalesce);
        SQLPart minimum = qualifyUtil.combineWithDots(WHISKER_MINIMUM, "minimum");
        SQLPart q1 = qualifyUtil.combineWithDots(STATS_PIVOTED, "q1");
        SQLPart median = qualifyUtil.combineWithDots(STATS_PIVOTED, "median");
        SQLPart q3 = qualifyUtil.combineWithDots(STATS_PIVOTED, "q3");
        SQLPart maximum = qualifyUtil.combineWithDots(WHISKER_MAXIMUM, "maximum");

        SQLPart highMin = qualifyUtil.combineWithDots(HIGH_OUTLIERS, "highMin");
        SQLPart highMax = qualifyUtil.combineWithDots(HIGH_OUTLIERS, "highMax");
        SQLPart highCount = bAlias
                ? coalesceExpression(qualifyUtil.combineWithDots(HIGH_OUTLIERS, "highCount"),
                "\"highCount\"", coalesce)
                : coalesceExpression(qualifyUtil.combineWithDots(HIGH_OUTLIERS, "highCount"), coalesce);

        if (isStringCategoryField()) {
            SQLPart curatedCategory = bAlias
                    ? fieldNameWithStatistics(esriStatisticType.max, category, "category")
                    : new Expression(String.format("MAX(%s)", category.SQL()));
            SQLPart curatedLowMin = bAlias
                    ? fieldNameWithStatistics(esriStatisticType.min, lowMin, "lowMin")
                    : new Expression(String.format("MIN(%s)", lowMin.SQL()));
            SQLPart curatedLowMax = bAlias
                    ? fieldNameWithStatistics(esriStatisticType.max, lowMax, "lowMax")
                    : new Expression(String.format("MAX(%s)", lowMax.SQL()));
            // Rebuilt without an alias because it is nested inside SUM below.
            lowCount = coalesceExpression(
                    qualifyUtil.combineWithDots(LOW_OUTLIERS, "lowCount"), coalesce);
            SQLPart curatedLowCount = bAlias
                    ? fieldNameWithStatistics(esriStatisticType.sum, lowCount, "lowCount")
                    : new Expression(String.format("SUM(%s)", lowCount.SQL()));
            SQLPart curatedMiminum = bAlias
                    ? fieldNameWithStatistics(esriStatisticType.min, minimum, "minimum")
                    : new Expression(String.format("MIN(%s)", minimum.SQL()));
            SQLPart curatedQ1 = bAlias
                    ? fieldNameWithStatistics(esriStatisticType.avg, q1, "q1")
                    : new Expression(String.format("AVG(%s)", q1.SQL()));
            SQLPart curatedMedian = bAlias
                    ? fieldNameWithStatistics(esriStatisticType.avg, median, "median")
                    : new Expression(String.format("AVG(%s)", median.SQL()));
            SQLPart curatedQ3 = bAlias
                    ? fieldNameWithStatistics(esriStatisticType.avg, q3, "q3")
                    : new Expression(String.format("AVG(%s)", q3.SQL()));
            SQLPart curatedMaximum = bAlias
                    ? fieldNameWithStatistics(esriStatisticType.max, maximum, "maximum")
                    : new Expression(String.format("MAX(%s)", maximum.SQL()));

            SQLPart curatedHighMin = bAlias
                    ? fieldNameWithStatistics(esriStatisticType.min, highMin, "highMin")
                    : new Expression(String.format("MIN(%s)", highMin.SQL()));
            SQLPart curatedHighMax = bAlias
                    ? fieldNameWithStatistics(esriStatisticType.max, highMax, "highMax")
                    : new Expression(String.format("MAX(%s)", highMax.SQL()));
            // Same as lowCount: rebuilt without an alias because it is nested inside SUM.
            highCount = coalesceExpression(
                    qualifyUtil.combineWithDots(HIGH_OUTLIERS, "highCount"), coalesce);
            SQLPart curatedHighCount = bAlias
                    ? fieldNameWithStatistics(esriStatisticType.sum, highCount, "highCount")
                    : new Expression(String.format("SUM(%s)", highCount.SQL()));

            columns.addAll(Arrays.asList(
                    curatedCategory, curatedLowMin, curatedLowMax, curatedLowCount, curatedMiminum,
                    curatedQ1, curatedMedian, curatedQ3, curatedMaximum, curatedHighMin, curatedHighMax,
                    curatedHighCount));
        } else {
            columns.addAll(Arrays.asList(
                    category,
                    lowMin, lowMax, lowCount,
                    minimum, q1, median, q3, maximum,
                    highMin, highMax, highCount));
        }
        return columns;
    }

    /**
     * The enum constant's name becomes the SQL function: esriStatisticType.avg with q1 renders
     * avg(...) aliased as the qualified "q1".
     */
    private SQLPart fieldNameWithStatistics(esriStatisticType type, SQLPart fieldSQL, String alias) {
        return new Expression(String.format(type.name() + "(%s)", fieldSQL))
                .as(qualifyUtil.qualify(alias));
    }
}
