/*
 * Builds one SQL query that computes box-plot statistics per category from the rows of a child
 * feature-layer or view query: quartiles, median, whiskers, the range and count of values beyond
 * each whisker, and the extreme values inside the whiskers. withs() emits a chain of CTEs in
 * dependency order: raw_data, base_stats, stats_pivoted, boxPlotBase, then lowCount, highCount,
 * maxValue and minValue, the last four each reading boxPlotBase and raw_data. from() left-joins
 * those four onto boxPlotBase by category. columns() selects twelve fixed output columns and adds
 * a generated esri_oid when isView is set. All SQL is assembled from CompoundExpression pieces
 * named by the shared constants and pre-qualified identifiers below.
 */
package com.esri.ads2.queries.impl.boxplot;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.advancedCapabilities.IBoxPlotParameters;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.calculation.CalculationOperators;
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
import java.util.List;

public class BoxPlotQueryBase extends AbstractSelectQuery{
    /**
     * BASE aliases the child subquery inside raw_data, and CATEGORY and VALUE are the only two
     * columns raw_data exposes. BASE_QUERY_ALIAS and RAW_DATA hold the same text: the first keys
     * the registered child select, the second names the CTE.
     */
    protected static final String BASE = "base";
    protected static final String BASE_QUERY_ALIAS = "raw_data";
    protected static final String CATEGORY = "category";
    protected static final String VALUE = "value";
    
    /**
     * CTE names and column aliases are written verbatim into the SQL, so renaming one changes the
     * names that later CTEs and the final result columns refer to.
     */
    protected static final String RAW_DATA = "raw_data";
    protected static final String BASE_STATS = "base_stats";
    protected static final String STATS_PIVOTED = "stats_pivoted";
    protected static final String BOX_PLOT_BASE = "boxPlotBase";
    protected static final String MAX_WHISKER = "maximumWhisker";
    protected static final String MIN_WHISKER = "minimumWhisker";
    protected static final String LOW_MIN = "lowMin";
    protected static final String LOW_MAX = "lowMax";
    protected static final String LOW_COUNT = "lowCount";
    protected static final String HIGH_MIN = "highMin";
    protected static final String HIGH_MAX = "highMax";
    protected static final String HIGH_COUNT = "highCount";
    protected static final String MAX_VALUE = "maxValue";
    protected static final String MIN_VALUE = "minValue";
    protected static final String MINIMUM = "minimum";
    protected static final String MAXIMUM = "maximum";
    protected static final String MEDIAN = "median";
    protected static final String COUNT = "count";
    protected static final String Q1 = "q1";
    protected static final String Q3 = "q3";
    
    /**
     * Identifiers reused across CTEs. qbaseCategory (boxPlotBase.category) is the join and
     * grouping key of every outlier and extreme-value CTE and of the final joins, while qrcategory
     * and qrvalue address the columns of raw_data in those joins.
     */
    private SQLPart qbaseCategory = qualifyUtil.combineWithDots(BOX_PLOT_BASE, CATEGORY);
    private SQLPart qrcategory = qualifyUtil.combineWithDots(RAW_DATA, CATEGORY);
    private SQLPart qboxPlotBase = qualifyUtil.qualify(BOX_PLOT_BASE);
    private SQLPart qvalue = qualifyUtil.qualify(VALUE);
    private SQLPart qrvalue = qualifyUtil.combineWithDots(RAW_DATA, VALUE);
    private SQLPart qrowData = qualifyUtil.qualify(RAW_DATA);
    private SQLPart qcategory = qualifyUtil.qualify(CATEGORY);
    
    /**
     * Read while the SQL is built: the value and category fields in rawDataCTE, and the whisker
     * length in whiskerCalc.
     */
    IBoxPlotParameters boxPlotParameters;

    public BoxPlotQueryBase(FunctionDialect dialect, IBoxPlotParameters boxPlotParameters, IAbstractView view) {
        super(dialect);
		this.boxPlotParameters = boxPlotParameters;
        // A child select is registered only when a view is given; rawDataCTE later resolves it
        // through BASE_QUERY_ALIAS and wraps it as the base subquery.
        if(view != null){
        	IFeatureLayerParameters featureLayerParameters = SubQueryOptimizer.optimalFeatureLayerParameters(view, boxPlotParameters);
        	// Feature layers get a FeatureLayerQueryConfig and other views a plain
        	// ViewQueryConfig. Either one is wrapped in an AdvancedStatsConfig for the
        	// AdvancedStatsBaseQuery.
        	ViewQueryConfig config = (view instanceof IFeatureLayer) ? new FeatureLayerQueryConfig( dialect, (IFeatureLayer) view, featureLayerParameters) : new ViewQueryConfig( dialect, view, featureLayerParameters);
            FeatureServiceSelectQuery flSelectQuery = new AdvancedStatsBaseQuery( new AdvancedStatsConfig( config));
            this.addChildSelectContext(BASE_QUERY_ALIAS, flSelectQuery);
        }
    }

    @Override
    public List<SQLPart> withs() {
        // Order matters because each CTE references only those listed before it. base_stats reads
        // raw_data, stats_pivoted reads base_stats, boxPlotBase reads stats_pivoted, and the last
        // four read boxPlotBase and raw_data.
        List<SQLPart> withs = new ArrayList<SQLPart>();
        withs.add(rawDataCTE());
        withs.add(baseStatsCTE());
        withs.add(statsPivotedCTE());
        withs.add(boxPlotBaseCTE());
        withs.add(lowCountCTE());
        withs.add(highCountCTE());
        withs.add(maxValueCTE());
        withs.add(minValueCTE());
        return withs;
    }

	@Override
	public List<SQLPart> columns() {
        ArrayList<SQLPart> columns = defineColumns(true);
		if (isView) {
			// The OID generator gets the same twelve expressions but without aliases, since the
			// aliased COALESCE forms carry AS. Both lists come from defineColumns, so they share
			// length and order.
			SQLPart[] parts = defineColumns(false).toArray(new SQLPart[columns.size()]);
			columns.add(new CompoundExpression().append(new DefaultOIDGenerator().translate(parts)).as(qualifyUtil.qualify("esri_oid")));
		}
		return columns;
	}
    
	@Override
	public SQLPart from() {
		// boxPlotBase drives the FROM, so each category from stats_pivoted yields one row even
		// without outliers. Values missing from the four left-joined CTEs stay NULL, except the
		// counts, which defineColumns coalesces to 0.
		return new CompoundExpression()
			.append(qboxPlotBase)
			.append(fromJoins(LOW_COUNT))
			.append(fromJoins(HIGH_COUNT))
			.append(fromJoins(MAX_VALUE))
			.append(fromJoins(MIN_VALUE));
	}
	
	/**
	 * Produces "LEFT JOIN <value> ON boxPlotBase.category = <value>.category", where value is both
	 * the CTE name and its qualifier. Every joined CTE groups by category, so a join adds at most
	 * one row per category and never multiplies rows.
	 */
	private SQLPart fromJoins(String value){
		SQLPart qxvalue =  qualifyUtil.qualify(value);
		SQLPart qvcategory =  qualifyUtil.combineWithDots(value, CATEGORY);
		return new CompoundExpression()
			.append(SQL.LEFT)
			.append(SQL.JOIN)
			.append(qxvalue)
			.append(SQL.ON)
			.append(qbaseCategory)
			.append(SQL.EQUAL)
			.append(qvcategory);
	}
    
    /**
     * Produces the CTE for retrieving and organizing the raw data.
     * @return a raw data CTE.
     */
    protected SQLPart rawDataCTE(){

    	String fieldName = boxPlotParameters.getValueField().getName();
        SQLPart qbaseField = qualifyUtil.combineWithDots(BASE, fieldName);

        SQLPart qcat = qualifyUtil.qualify(CATEGORY);
        SQLPart qval = qualifyUtil.qualify(VALUE);
        SQLPart qbase = qualifyUtil.qualify(BASE);
        
        CompoundExpression rawDataCTE = new CompoundExpression();
        
        rawDataCTE
        .append(SQL.SELECT);
        // Without a category field every row gets the constant 1, so the whole dataset forms a
        // single box-plot category.
        if(boxPlotParameters.getCategoryField() != null)
        	rawDataCTE.append(qualifyUtil.combineWithDots(BASE, boxPlotParameters.getCategoryField().getName()));
        else
        	rawDataCTE.append("1");
        
        // Only two columns leave raw_data, category and value, taken from the child query wrapped
        // in brackets under the alias base.
        rawDataCTE
        .append(qcat)
        .append(SQL.COMMA) 
        .append(qbaseField)
        .append(qval)
        .append(SQL.FROM)
        .append(SQL.LEFT_BRACKET)
        .append(getResolvedContext(BASE_QUERY_ALIAS))
        .append(SQL.RIGHT_BRACKET)
        .append(qbase);

        return createCTE(rawDataCTE, RAW_DATA);
    }

    /**
     * Produces the CTE for the q1, median and q3 values per category.
     * @return a base stats CTE.
     */
    protected SQLPart baseStatsCTE() {
        // Inner rows that match no WHEN of baseStatsSelect get a NULL label and are dropped here.
        // The 'none' rows of categories with fewer than five values are kept.
        SQLPart qq = qualifyUtil.qualify("q");
        SQLPart qv = qualifyUtil.qualify("v");
        SQLPart qx = qualifyUtil.qualify("x");

        CompoundExpression baseStatsCTE = new CompoundExpression();
        baseStatsCTE
                .append(SQL.SELECT)
                .append(qcategory)
                .append(SQL.COMMA)
                .append(qq)
                .append(SQL.COMMA)
                .append(qv)
                .append(SQL.FROM)
                .append(SQL.LEFT_BRACKET)
                .append(baseStatsInnerSelect())
                .append(SQL.RIGHT_BRACKET)
                .append(qx)
                .append(SQL.WHERE)
                .append(qualifyUtil.combineWithDots("x","q"))
                .append(SQL.IS)
                .append(SQL.NOT)
                .append(SQL.NULL);

        return createCTE(baseStatsCTE, BASE_STATS);
    }

    /**
     * Groups by the same expression baseStatsSelect emits (t.category plus the CASE label) and
     * averages value per group, so rows sharing a label yield their mean. Example: values 1 to 8
     * in one category label rows 2 and 3 as q1, giving v = 2.5, and rows 4 and 5 as median, giving
     * 4.5.
     */
    private SQLPart baseStatsInnerSelect(){
        SQLPart qq = qualifyUtil.qualify("q");
        SQLPart qv = qualifyUtil.qualify("v");

        CompoundExpression baseStatsInnerSelect = new CompoundExpression();
        baseStatsInnerSelect
                .append(SQL.SELECT)
                .append(baseStatsSelect())
                .append(qq)
                .append(SQL.COMMA)
                .append(SQL.AVG)
                .append(SQL.LEFT_BRACKET)
                .append(qvalue)
                .append(SQL.RIGHT_BRACKET)
                .append(qv)
                .append(SQL.FROM)
                .append(baseStatsFrom())
                .append(SQL.GROUP_BY)
                .append(baseStatsSelect());

        return baseStatsInnerSelect;
    }

    /**
     * Comma-joins the numbered rows (alias t) with the per-category counts (alias count) on
     * category, so each numbered row carries its category's count c.
     */
    private SQLPart baseStatsFrom(){
        SQLPart qt = qualifyUtil.qualify("t");
        SQLPart qcount = qualifyUtil.qualify(COUNT);

        CompoundExpression baseStatsFrom = new CompoundExpression();
        baseStatsFrom
                .append(SQL.LEFT_BRACKET)
                .append(baseStatsFromRowNumber())
                .append(SQL.RIGHT_BRACKET)
                .append(qt)
                .append(SQL.COMMA)
                .append(SQL.LEFT_BRACKET)
                .append(baseStatsFromCount())
                .append(SQL.RIGHT_BRACKET)
                .append(qcount)
                .append(SQL.WHERE)
                .append(qualifyUtil.combineWithDots("count","category"))
                .append(SQL.EQUAL)
                .append(qualifyUtil.combineWithDots("t","category"));
        return baseStatsFrom;
    }

    /**
     * Numbers the non-null values in each category in ascending order from 1. Multiplying by 1.0
     * keeps the later AVG of two integer values out of integer arithmetic.
     */
    private SQLPart baseStatsFromRowNumber(){
        SQLPart qrow = qualifyUtil.qualify("row");

        CompoundExpression baseStatsFromRow = new CompoundExpression();
        baseStatsFromRow
                .append(SQL.SELECT)
                .append(SQL.ROW_NUMBER)
                .append(SQL.OVER)
                .append(SQL.LEFT_BRACKET)
                .append(SQL.PARTITION_BY)
                .append(qcategory)
                .append(SQL.ORDER_BY)
                .append(qvalue)
                .append(SQL.RIGHT_BRACKET)
                .append(qrow)
                .append(SQL.COMMA)
                .append(qvalue)
                .append(SQL.ASTERISK)
                .append("1.0")
                .append(qvalue)
                .append(SQL.COMMA)
                .append(qcategory)
                .append(SQL.FROM)
                .append(qrowData)
                .append(SQL.WHERE)
                .append(qvalue)
                .append(SQL.IS)
                .append(SQL.NOT)
                .append(SQL.NULL);
        return baseStatsFromRow;
    }

    /**
     * Counts non-null values per category as c. It uses the same IS NOT NULL filter as
     * baseStatsFromRowNumber, so row numbers run exactly from 1 to c.
     */
    private SQLPart baseStatsFromCount(){
        SQLPart qc = qualifyUtil.qualify("c");

        CompoundExpression baseStatsFromCount = new CompoundExpression();
        baseStatsFromCount
                .append(SQL.SELECT)
                .append(qcategory)
                .append(SQL.COMMA)
                .append(SQL.COUNT)
                .append(SQL.LEFT_BRACKET)
                .append("1")
                .append(SQL.RIGHT_BRACKET)
                .append(SQL.AS)
                .append(qc)
                .append(SQL.FROM)
                .append(qrowData)
                .append(SQL.WHERE)
                .append(qvalue)
                .append(SQL.IS)
                .append(SQL.NOT)
                .append(SQL.NULL)
                .append(SQL.GROUP_BY)
                .append(qcategory);

        return baseStatsFromCount;
    }

    /**
     * Emits "t.category, CASE ... END" to label each numbered row q1, median, q3 or 'none'. A row
     * meeting several conditions takes the first matching label. Any category with c below 5
     * labels every row 'none' and so gets no quartiles.
     */
    protected SQLPart baseStatsSelect(){
        SQLPart qc = qualifyUtil.qualify("c");
        SQLPart qrow = qualifyUtil.qualify("row");
        SQLPart qtcategory = qualifyUtil.combineWithDots("t","category");
        // strDiv40 gives the quarter position c / 4.0, and strDiv41 gives the position one after
        // it.
        String strDiv40 = " / 4.0";
        String strDiv41 = " / 4.0 + 1";
        
        CompoundExpression baseStatsSelect = new CompoundExpression();
        // Because AND binds tighter than OR, each WHEN reads as (even branch) OR (odd branch). For
        // q1 with even c, rows between c/4.0 and c/4.0+1 qualify (c = 8 gives rows 2 and 3). With
        // odd c, rows FLOOR(c/4.0+1) and ROUND(c/4.0, 0) qualify (c = 9 gives rows 3 and 2). q3
        // mirrors this at three quarters: c = 8 gives rows 6 and 7, while c = 9 gives FLOOR(7.75)
        // = 7 and ROUND(6.75, 0) = 7, so row 7 alone.
        baseStatsSelect
                .append(qtcategory)
                .append(SQL.COMMA)
                .append(SQL.CASE)
                .append(SQL.WHEN)
                .append(qc)
                .append(SQL.LESS)
                .append("5")
                .append(SQL.THEN)
                .append("'none'")
                .append(SQL.WHEN)
                .append(SQL.LEFT_BRACKET)
                .append(qrow)
                .append(SQL.BETWEEN)
                .append(qc)
                .append(strDiv40)
                .append(SQL.AND)
                .append(qc)
                .append(strDiv41)
                .append(SQL.AND)
                .append(modExpression(qc,"2"))
                .append(SQL.EQUAL)
                .append("0")
                .append(SQL.RIGHT_BRACKET)
                .append(SQL.OR)
                .append(SQL.LEFT_BRACKET)
                .append(qrow)
                .append(SQL.EQUAL)
                .append(SQL.FLOOR)
                .append(SQL.LEFT_BRACKET)
                .append(qc)
                .append(strDiv41)
                .append(SQL.RIGHT_BRACKET)
                .append(SQL.OR)
                .append(qrow)
                .append(SQL.EQUAL)
                .append(SQL.ROUND)
                .append(SQL.LEFT_BRACKET)
                .append(qc)
                .append(strDiv40)
                .append(SQL.COMMA)
                .append("0")
                .append(SQL.RIGHT_BRACKET)
                .append(SQL.RIGHT_BRACKET)
                .append(SQL.AND)
                .append(modExpression(qc,"2"))
                .append(SQL.GREATER)
                .append("0")
                .append(SQL.THEN)
                .append("'q1'")
                .append(calculatedMedian(qrow,qc))
                .append(SQL.WHEN)
                .append(SQL.LEFT_BRACKET)
                .append(qrow)
                .append(SQL.BETWEEN)
                .append(qc)
                .append(" * 3.0 / 4")
                .append(SQL.AND)
                .append(qc)
                .append(" * 3.0 / 4 + 1")
                .append(SQL.AND)
                .append(modExpression(qc,"2"))
                .append(SQL.EQUAL)
                .append("0")
                .append(SQL.RIGHT_BRACKET)
                .append(SQL.OR)
                .append(SQL.LEFT_BRACKET)
                .append(qrow)
                .append(SQL.EQUAL)
                .append(SQL.FLOOR)
                .append(SQL.LEFT_BRACKET)
                .append(qc)
                .append(" / 4.0 * 3 + 1")
                .append(SQL.RIGHT_BRACKET)
                .append(SQL.OR)
                .append(qrow)
                .append(SQL.EQUAL)
                .append(SQL.ROUND)
                .append(SQL.LEFT_BRACKET)
                .append(qc)
                .append(" / 4.0 * 3")
                .append(SQL.COMMA)
                .append("0")
                .append(SQL.RIGHT_BRACKET)
                .append(SQL.RIGHT_BRACKET)
                .append(SQL.AND)
                .append(modExpression(qc,"2"))
                .append(SQL.GREATER)
                .append("0")
                .append(SQL.THEN)
                .append("'q3'")
                .append(SQL.END);
        return baseStatsSelect;
    }

    /**
     * Median WHEN clause spliced into the CASE of baseStatsSelect between the q1 and q3 clauses.
     * With even c, rows c/2 and c/2+1 qualify (c = 8 gives rows 4 and 5, averaged later);
     * otherwise the row ROUND(c / 2, 0) qualifies. It starts with WHEN and ends with its label,
     * carrying no CASE or END of its own.
     */
    protected SQLPart calculatedMedian(SQLPart qrow, SQLPart qc) {
        String strDiv20 = " / 2";
        String strDiv21 = " / 2 + 1";
        CompoundExpression calculatedMedian = new CompoundExpression();
        calculatedMedian
                .append(SQL.WHEN)
                .append(SQL.LEFT_BRACKET)
                .append(SQL.LEFT_BRACKET)
                .append(qrow)
                .append(SQL.EQUAL)
                .append(qc)
                .append(strDiv20)
                .append(SQL.OR)
                .append(qrow)
                .append(SQL.EQUAL)
                .append(qc)
                .append(strDiv21)
                .append(SQL.RIGHT_BRACKET)
                .append(SQL.AND)
                .append(modExpression(qc, "2"))
                .append(SQL.EQUAL)
                .append("0")
                .append(SQL.RIGHT_BRACKET)
                .append(SQL.OR)
                .append(qrow)
                .append(SQL.EQUAL)
                .append(SQL.ROUND)
                .append(SQL.LEFT_BRACKET)
                .append(qc)
                .append(strDiv20)
                .append(SQL.COMMA)
                .append("0")
                .append(SQL.RIGHT_BRACKET)
                .append(SQL.THEN)
                .append("'median'");

        return calculatedMedian;
    }

    /**
     * Same shape as calculatedMedian, except the fallback row is c / 2 + 1 rather than ROUND(c /
     * 2, 0).
     */
    protected  SQLPart calculatedMedianSimple(SQLPart qrow, SQLPart qc) {
        String strDiv20 = " / 2";
        String strDiv21 = " / 2 + 1";
        CompoundExpression calculatedMedian = new CompoundExpression();
        calculatedMedian
                .append(SQL.WHEN)
                .append(SQL.LEFT_BRACKET)
                .append(SQL.LEFT_BRACKET)
                .append(qrow)
                .append(SQL.EQUAL)
                .append(qc)
                .append(strDiv20)
                .append(SQL.OR)
                .append(qrow)
                .append(SQL.EQUAL)
                .append(qc)
                .append(strDiv21)
                .append(SQL.RIGHT_BRACKET)
                .append(SQL.AND)
                .append(modExpression(qc, "2"))
                .append(SQL.EQUAL)
                .append("0")
                .append(SQL.RIGHT_BRACKET)
                .append(SQL.OR)
                .append(qrow)
                .append(SQL.EQUAL)
                .append(qc)
                .append(strDiv21)
                .append(SQL.THEN)
                .append("'median'");

        return calculatedMedian;
    }

    /**
     * Produces the CTE for the pivoted q1, median and q3 values contained in the baseStats CTE.
     * @return a statsPivoted CTE.
     */
    protected SQLPart statsPivotedCTE() {      
        // Reduces base_stats to one row per category with q1, median and q3 as columns.
        CompoundExpression statsPivoted = new CompoundExpression();
        statsPivoted
                .append(SQL.SELECT)
                .append(qcategory)
                .append(SQL.COMMA)
                .append(statsPivotedSQL("q1"))
                .append(SQL.COMMA)
                .append(statsPivotedSQL("median"))
                .append(SQL.COMMA)
                .append(statsPivotedSQL("q3"))
                .append(SQL.FROM)
                .append(qualifyUtil.qualify(BASE_STATS))
                .append(SQL.GROUP_BY)
                .append(qcategory);

        return createCTE(statsPivoted, STATS_PIVOTED);
    }

    /**
     * MAX over the CASE picks the single v whose label equals alias. Other labels, including
     * 'none', give NULL and MAX skips them, so a category with fewer than five values gets NULL
     * for all three. The alias doubles as the label text, so it must match the strings
     * baseStatsSelect writes.
     */
    private SQLPart statsPivotedSQL(String alias){
        SQLPart qq = qualifyUtil.qualify("q");
        SQLPart qv = qualifyUtil.qualify("v");
        SQLPart qalias = qualifyUtil.qualify(alias);

        CompoundExpression statsPivotedSQL = new CompoundExpression();
        statsPivotedSQL
                .append(SQL.MAX)
                .append(SQL.LEFT_BRACKET)
                .append(SQL.CASE)
                .append(SQL.WHEN)
                .append(qq)
                .append(SQL.EQUAL)
                .append("'" + alias + "'")
                .append(SQL.THEN)
                .append(qv)
                .append(SQL.ELSE)
                .append(SQL.NULL)
                .append(SQL.END)
                .append(SQL.RIGHT_BRACKET)
                .append(SQL.AS)
                .append(qalias);

        return statsPivotedSQL;
    }

    /**
     * Produces the CTE for the boxplot.
     * @return a boxplot base CTE.
     */
    protected SQLPart boxPlotBaseCTE() {
        SQLPart qq1 = qualifyUtil.qualify(Q1);
        SQLPart qq3 = qualifyUtil.qualify(Q3);
        SQLPart qmedian = qualifyUtil.qualify(MEDIAN);
        SQLPart qminimumWhisker = qualifyUtil.qualify(MIN_WHISKER);
        SQLPart qmaximumWhisker = qualifyUtil.qualify(MAX_WHISKER);
        SQLPart qstatsPivoted = qualifyUtil.qualify(STATS_PIVOTED);        

        CompoundExpression boxPlotBase = new CompoundExpression();
        boxPlotBase
                .append(SQL.SELECT)
                .append(qcategory)
                .append(SQL.COMMA)
                .append(whiskerCalc(qq1,"-"))
                .append(qminimumWhisker)
                .append(SQL.COMMA)
                .append(qq1)
                .append(SQL.COMMA)
                .append(qmedian)
                .append(SQL.COMMA)
                .append(qq3)
                .append(SQL.COMMA)
                .append(whiskerCalc(qq3,"+"))
                .append(qmaximumWhisker)
                .append(SQL.FROM)
                .append(qstatsPivoted);

        return createCTE(boxPlotBase, BOX_PLOT_BASE);
    }

    /**
     * Builds "(q op ((q3 - q1) * whisker))", moving the quartile by the given multiple of the
     * interquartile range. Example: q1 = 10, q3 = 20 and length 1.5 give minimumWhisker 10 - 15 =
     * -5 and maximumWhisker 20 + 15 = 35. The length is inserted as literal text through
     * String.valueOf.
     */
    private SQLPart whiskerCalc( SQLPart q, String op){
        Double whisker = boxPlotParameters.getWhiskerLength();
        SQLPart qq1 = qualifyUtil.qualify(Q1);
        SQLPart qq3 = qualifyUtil.qualify(Q3);

        CompoundExpression sqlPart = new CompoundExpression();
        sqlPart
                .append(SQL.LEFT_BRACKET)
                .append(q)
                .append(op)
                .append(SQL.LEFT_BRACKET)
                .append(SQL.LEFT_BRACKET)
                .append(qq3)
                .append("-")
                .append(qq1)
                .append(SQL.RIGHT_BRACKET)
                .append(SQL.ASTERISK)
                .append(String.valueOf(whisker))
                .append(SQL.RIGHT_BRACKET)
                .append(SQL.RIGHT_BRACKET);
        return sqlPart;
    }

    /**
     * Produces the CTE for the outliers with a value lower than the minimum whisker.
     * @return the lowCount CTE.
     */
    protected SQLPart lowCountCTE() {
        return countCTE(MIN_WHISKER, LOW_MIN, LOW_MAX, LOW_COUNT, "<", LOW_COUNT);
    }

    /**
     * Produces the CTE for the outliers with a value higher than the maximum whisker.
     * @return the highCount CTE.
     */
    protected SQLPart highCountCTE() {
        return countCTE(MAX_WHISKER, HIGH_MIN, HIGH_MAX, HIGH_COUNT, ">", HIGH_COUNT);
    }

    /**
     * Computes the MIN, MAX and COUNT per category of raw values beyond the given whisker, using
     * op "<" for the low side and ">" for the high side. The WHERE removes null-extended rows of
     * the LEFT JOIN, so categories without outliers, or with NULL whiskers from fewer than five
     * values, get no row here. Example: with maximumWhisker 35, values 40 and 50 give highMin 40,
     * highMax 50 and highCount 2.
     */
    private SQLPart countCTE(String whisker, String min, String max, String count, String op, String alias){
        SQLPart qwhisker = qualifyUtil.combineWithDots(BOX_PLOT_BASE, whisker);
        SQLPart qmin = qualifyUtil.qualify(min);
        SQLPart qmax = qualifyUtil.qualify(max);
        SQLPart qcount = qualifyUtil.qualify(count);

        CompoundExpression xCount = new CompoundExpression();
        xCount.append(SQL.SELECT)
        .append(qbaseCategory)
        .append(SQL.COMMA)
        .append(SQL.MIN)
        .append(SQL.LEFT_BRACKET)
        .append(qrvalue)
        .append(SQL.RIGHT_BRACKET)
        .append(qmin)
        .append(SQL.COMMA)
        .append(SQL.MAX)
        .append(SQL.LEFT_BRACKET)
        .append(qrvalue)
        .append(SQL.RIGHT_BRACKET)
        .append(qmax)
        .append(SQL.COMMA)
        .append(SQL.COUNT)
        .append(SQL.LEFT_BRACKET)
        .append(qrvalue)
        .append(SQL.RIGHT_BRACKET)
        .append(qcount)
        .append(SQL.FROM)
        .append(qboxPlotBase)
        .append(SQL.LEFT)
        .append(SQL.JOIN)
        .append(qrowData)
        .append(SQL.ON)
        .append(qbaseCategory)
        .append(SQL.EQUAL)
        .append(qrcategory)
        .append(SQL.WHERE)
        .append(qrvalue)
        .append(op)
        .append(qwhisker)
        .append(SQL.GROUP_BY)
        .append(qbaseCategory);

        return createCTE(xCount, alias);
    }

    /**
     * Produces the CTE for the maximum of the values between q3 and the maximum whisker.
     * @return the maxValue CTE.
     */
    protected SQLPart maxValueCTE() {
        // Largest raw value with q3 <= value <= maximumWhisker. With q3 = 20 and maximumWhisker
        // 35, values 22, 30 and 40 give 30.
        SQLPart qq3 = qualifyUtil.combineWithDots(BOX_PLOT_BASE, Q3);
        SQLPart maxValue = valueSQL(qq3, "max", "maximum", "<=", ">=", MAX_WHISKER);
        return createCTE(maxValue, MAX_VALUE);
    }

    /**
     * Produces the CTE for the minimum of the values between the minimum whisker and q1.
     * @return the minValue CTE.
     */
    protected SQLPart minValueCTE() {
        // Smallest raw value with minimumWhisker <= value <= q1. With q1 = 10 and minimumWhisker
        // -5, values -8, 2 and 9 give 2.
        SQLPart qq1 = qualifyUtil.combineWithDots(BOX_PLOT_BASE, Q1);
        SQLPart maxValue = valueSQL(qq1, "min", "minimum", ">=", "<=", MIN_WHISKER);
        return createCTE(maxValue, MIN_VALUE);
    }

    /**
     * funcName is written as raw SQL text for the aggregate. op1 bounds the value by the whisker
     * and op2 by the quartile, both inclusively. One row results per category that has at least
     * one value in that band.
     */
    private SQLPart valueSQL(SQLPart q, String funcName, String alias, String op1, String op2, String whisker){
        SQLPart qwhisker = qualifyUtil.combineWithDots(BOX_PLOT_BASE, whisker);
        SQLPart qalias = qualifyUtil.qualify(alias);

        CompoundExpression sqlPart = new CompoundExpression();
        sqlPart.append(SQL.SELECT)
                .append(qbaseCategory)
                .append(SQL.COMMA)
                .append(funcName)
                .append(SQL.LEFT_BRACKET)
                .append(qrvalue)
                .append(SQL.RIGHT_BRACKET)
                .append(qalias)
                .append(SQL.FROM)
                .append(qboxPlotBase)
                .append(SQL.LEFT)
                .append(SQL.JOIN)
                .append(qrowData)
                .append(SQL.ON)
                .append(qbaseCategory)
                .append(SQL.EQUAL)
                .append(qrcategory)
                .append(SQL.WHERE)
                .append(qrvalue)
                .append(op1)
                .append(qwhisker)
                .append(SQL.AND)
                .append(qrvalue)
                .append(op2)
                .append(q)
                .append(SQL.GROUP_BY)
                .append(qbaseCategory);

        return sqlPart;
    }

    /**
     * COALESCE(col, 0) AS alias, for the select list.
     */
    private SQLPart coalesceExpression( SQLPart col, String alias, IFunction coalesce){
		CompoundExpression ce = new CompoundExpression();
		ce.append(coalesce.translate(col, new Expression("0")));
		ce.as(qualifyUtil.qualify(alias));
        return ce;
    }
    
    /**
     * Unaliased COALESCE(col, 0), for the expressions passed to the OID generator.
     */
    private SQLPart coalesceExpression( SQLPart col, IFunction coalesce){
        CompoundExpression ce = new CompoundExpression();
        ce.append(coalesce.translate(col, new Expression("0")));
        return ce;
    }

    /**
     * Dialect-specific MOD(col, arg). baseStatsSelect and the median clauses call it with "2" to
     * separate even counts from odd ones.
     */
    protected SQLPart modExpression(SQLPart col, String arg){
		IFunction mod = dialect.getFunction(CalculationOperators.MOD);
		CompoundExpression ce = new CompoundExpression();
		ce.append(mod.translate(col, new Expression(arg)));
        return ce;
    }

	/**
	 * The order here is the order of the result columns. The counts are coalesced to 0 because the
	 * left-joined count CTEs have no row for categories without outliers. lowMin, lowMax, minimum,
	 * maximum, highMin and highMax stay NULL in that case.
	 */
	private ArrayList<SQLPart> defineColumns(boolean withAlias) {
		ArrayList<SQLPart> columns = new ArrayList<SQLPart>();
        IFunction coalesce = dialect.getFunction("COALESCE");
        
        columns.add(qbaseCategory);
        columns.add(qualifyUtil.combineWithDots(LOW_COUNT, LOW_MIN));
        columns.add(qualifyUtil.combineWithDots(LOW_COUNT, LOW_MAX));        
        SQLPart lowCount = qualifyUtil.combineWithDots(LOW_COUNT, LOW_COUNT);
        columns.add(withAlias ? coalesceExpression(lowCount, LOW_COUNT, coalesce) : coalesceExpression(lowCount, coalesce));
        columns.add(qualifyUtil.combineWithDots(MIN_VALUE, MINIMUM));
        columns.add(qualifyUtil.combineWithDots(BOX_PLOT_BASE, Q1));
        columns.add(qualifyUtil.combineWithDots(BOX_PLOT_BASE, MEDIAN));
        columns.add(qualifyUtil.combineWithDots(BOX_PLOT_BASE, Q3));
        columns.add(qualifyUtil.combineWithDots(MAX_VALUE, MAXIMUM));
        columns.add(qualifyUtil.combineWithDots(HIGH_COUNT, HIGH_MIN));
        columns.add(qualifyUtil.combineWithDots(HIGH_COUNT, HIGH_MAX));
        SQLPart highCount = qualifyUtil.combineWithDots(HIGH_COUNT, HIGH_COUNT);
        columns.add(withAlias ? coalesceExpression(highCount, HIGH_COUNT, coalesce) : coalesceExpression(highCount, coalesce));
        return columns;
    }
    
    /**
     * Returns the "name AS ( body )" form for one entry of the WITH list. It adds no WITH keyword
     * and no separating comma.
     */
    private SQLPart createCTE(SQLPart mainPart, String name){
        return new CompoundExpression().append(qualifyUtil.qualify(name)).append(SQL.AS).append(SQL.LEFT_BRACKET).append(mainPart).append(SQL.RIGHT_BRACKET);
    }
}
