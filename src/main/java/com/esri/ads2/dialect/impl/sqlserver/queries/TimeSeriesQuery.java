package com.esri.ads2.dialect.impl.sqlserver.queries;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.StatementParameter;
import com.esri.ads.dialect.advancedCapabilities.ITimeSeriesParameters;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads.sql.ValueExpression;
import com.esri.ads2.queries.impl.timeseries.TimeSeriesQueryBase;

import java.util.ArrayList;
import java.util.List;

/**
 * SQL Server time series query. It builds a recursive CTE of contiguous bucket ranges from the
 * start time up to the end time.
 */
public class TimeSeriesQuery extends TimeSeriesQueryBase
{
    public TimeSeriesQuery(FunctionDialect dialect, ITimeSeriesParameters timeSeriesInfo, IAbstractView view)
    {
        super(dialect, timeSeriesInfo, view);
    }

    @Override
    public List<SQLPart> withs()
    {
        // Each row of time_series is (bucket, low, high), and every bucket starts where the
        // previous one ended. The WHERE tests the high of the previous row, so the last bucket can
        // end past the end time. For example, with an hour interval, a start of 00:00 and an end
        // of 02:30, the buckets are 00-01, 01-02 and 02-03.
        CompoundExpression timeSeriesCTE = new CompoundExpression();
        //Create a recursive CTE which generates a set of bucket ranges. Enable this CTE to be used within subsequent SQL.
        timeSeriesCTE.append(qualifyUtil.qualify("time_series")).append(SQL.LEFT_BRACKET).
                append(qualifyUtil.qualify("bucket")).append(SQL.COMMA).
                append(qualifyUtil.qualify("low")).append(SQL.COMMA).
                append(qualifyUtil.qualify("high")).
                append(SQL.RIGHT_BRACKET).append(SQL.AS).append(SQL.LEFT_BRACKET).
                //Initialize anchor for recursive query.
                        append(SQL.SELECT).append("1,").
                        append(new ValueExpression("?", new StatementParameter(new java.sql.Timestamp(timeSeriesInfo.getStartTime())))).
                        append(", ").append(generateDateAddAnchorFunc()).append("UNION ALL").
                        //Enumerate the subsequent intervals
                        // by incrementing the bucket by 1
                        // setting the low column to the previous value of the high column
                        // and setting the high column to the value returned by DateAdd using the recursive call parameters.
                        append(SQL.SELECT).append(qualifyUtil.combineWithDots("time_series", "bucket")).
                        append(" + 1 ,").append(qualifyUtil.combineWithDots("time_series", "high")).
                        append(",").append(generateDateAddRecursiveFunc()).
                append(SQL.FROM).append(qualifyUtil.qualify("time_series")).append(SQL.AS).
                append(qualifyUtil.qualify("time_series")).
                //Return the table of bucket ranges.
                append(SQL.WHERE).append(qualifyUtil.combineWithDots("time_series", "high")).append(" <=").
                append(new ValueExpression("?", new StatementParameter(new java.sql.Timestamp(timeSeriesInfo.getEndTime())))).append(SQL.RIGHT_BRACKET);

        List<SQLPart> withs = new ArrayList<>();
        withs.add(timeSeriesCTE);
        return withs;
    }

    @Override
    public SQLPart footer()
    {
        // maxrecursion 0 lifts SQL Server's default limit of 100 recursion levels. Without it, a
        // range that needs more buckets fails. The assembler appends the footer after the whole
        // statement, which is where this option must go.
        return new Expression("option (maxrecursion 0)");
    }

    /**
     * Recursive CTE Case
     * Calculates a bucket range based on the interval selected. The range is from the high column of the previous iteration
     * to the same value plus the added interval.
     */
    private SQLPart generateDateAddRecursiveFunc()
    {
        // The previous row's high is the base, so the buckets never overlap and never leave gaps.
        return new CompoundExpression().
                append("DATEADD(" + generateDataAddParameters() + " ,").
                append(qualifyUtil.combineWithDots("time_series", "high")).append(")");
    }

    /**
     * Recursive CTE Case Anchor portion.  This generates the first range bucket and sets the value of the low and high column.
     */
    private SQLPart generateDateAddAnchorFunc()
    {
        CompoundExpression anchorFunc = new CompoundExpression();
        // The start time is bound here a second time as its own parameter, because each "?" takes
        // exactly one value.
        anchorFunc.append("DATEADD(" + generateDataAddParameters() + ", ").append(new ValueExpression("?", new StatementParameter(new java.sql.Timestamp(timeSeriesInfo.getStartTime())))).append(")");
        return anchorFunc;
    }

    /**
     * Returns the "datepart, number" arguments for DATEADD. A quarter is 3 months, and a decade,
     * century and millennium are 10, 100 and 1000 years. Any type not listed yields an empty
     * string.
     */
    private String generateDataAddParameters()
    {
        String retVal = "";

        switch (timeSeriesInfo.getTimeSeriesType())
        {
            case microseconds:
                retVal = "microsecond, 1";
                break;
            case milliseconds:
                retVal = "millisecond, 1";
                break;
            case second:
                retVal = "second, 1";
                break;
            case minute:
                retVal = "minute, 1";
                break;
            case hour:
                retVal = "hour, 1";
                break;
            case day:
                retVal = "day, 1";
                break;
            case week:
                retVal = "week, 1";
                break;
            case month:
                retVal = "month, 1";
                break;
            case quarter:
                retVal = "month, 3";
                break;
            case year:
                retVal = "year, 1";
                break;
            case decade:
                retVal = "year, 10";
                break;
            case century:
                retVal = "year, 100";
                break;
            case millennium:
                retVal = "year, 1000";
                break;

        }

        return retVal;
    }
}
