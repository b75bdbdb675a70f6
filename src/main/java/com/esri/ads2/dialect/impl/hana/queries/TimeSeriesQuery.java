/*
 * Builds the HANA FROM clause for a time-series query. It generates one row per time bucket and
 * places that row set before the base class's FROM content. from() wraps the output of
 * generateDateSeries in brackets. generateDateSeries calls SERIES_GENERATE_TIMESTAMP with the step
 * text from generateIntervalType, the start time, and an end time that generateEndTimeShift pushes
 * one step later. Both helpers switch on the same time-series type, so a new type needs a case in
 * each to keep the step and the shift in agreement.
 */
package com.esri.ads2.dialect.impl.hana.queries;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.StatementParameter;
import com.esri.ads.dialect.advancedCapabilities.ITimeSeriesParameters;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads.sql.ValueExpression;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.queries.impl.timeseries.TimeSeriesQueryBase;

import java.sql.Timestamp;

public class TimeSeriesQuery extends TimeSeriesQueryBase {

    public TimeSeriesQuery(FunctionDialect functionDialect, ITimeSeriesParameters timeSeriesInfo, IAbstractView table) throws ADSInternalException {
        super(functionDialect, timeSeriesInfo, table);
    }

    @Override
    public SQLPart from() throws ADSInternalException {
        // The bracketed series becomes a derived table with bucket, low and high columns, and
        // super.from() is appended straight after the closing bracket, so any alias or join text
        // comes from the base class.
        CompoundExpression from = new CompoundExpression();
        from.append(SQL.LEFT_BRACKET)
                .append(generateDateSeries())
                .append(SQL.RIGHT_BRACKET)
                .append(super.from());
        return from;
    }

    private SQLPart generateDateSeries() {
        SQLPart generateDateSeries = new CompoundExpression();
        // Each generated period is exposed as bucket (its element number), low (its start) and
        // high (its end), with names passed through qualifyUtil. For an hour series the text reads
        // SERIES_GENERATE_TIMESTAMP('INTERVAL 1 HOUR', ?, ADD_SECONDS(?, 60*60)). Start and end
        // are bound as JDBC parameters rather than inlined, and the Timestamp constructor takes
        // their long values as epoch milliseconds.
        generateDateSeries.append("SELECT "
                + qualifyUtil.qualify("ELEMENT_NUMBER").as(qualifyUtil.qualify("bucket"))
                + ", " + qualifyUtil.qualify("GENERATED_PERIOD_START").as(qualifyUtil.qualify("low"))
                + ", " + qualifyUtil.qualify("GENERATED_PERIOD_END").as(qualifyUtil.qualify("high"))
                + " FROM SERIES_GENERATE_TIMESTAMP(").append(generateIntervalType())
                .append(",").append(new ValueExpression("?", new StatementParameter(new Timestamp(timeSeriesInfo.getStartTime()))))
                .append(",").append(generateEndTimeShift(new ValueExpression("?", new StatementParameter(new Timestamp(timeSeriesInfo.getEndTime())))))
                .append(")");

        return generateDateSeries;
    }

    /**
     * Returns the step as a quoted HANA interval literal, with week, quarter, decade, century and
     * millennium written as multiples of days, months or years; a type with no case here returns
     * an empty string.
     */
    private String generateIntervalType() throws ADSInternalException {
        String retVal = "";
        switch (this.timeSeriesInfo.getTimeSeriesType()) {
            case microseconds:
                retVal = "'INTERVAL 0.000001 SECOND'";
                break;
            case milliseconds:
                retVal = "'INTERVAL 0.001 SECOND'";
                break;
            case second:
                retVal = "'INTERVAL 1 SECOND'";
                break;
            case minute:
                retVal = "'INTERVAL 1 MINUTE'";
                break;
            case hour:
                retVal = "'INTERVAL 1 HOUR'";
                break;
            case day:
                retVal = "'INTERVAL 1 DAY'";
                break;
            case week:
                retVal = "'INTERVAL 7 DAY'";
                break;
            case month:
                retVal = "'INTERVAL 1 MONTH'";
                break;
            case quarter:
                retVal = "'INTERVAL 3 MONTH'";
                break;
            case year:
                retVal = "'INTERVAL 1 YEAR'";
                break;
            case decade:
                retVal = "'INTERVAL 10 YEAR'";
                break;
            case century:
                retVal = "'INTERVAL 100 YEAR'";
                break;
            case millennium:
                retVal = "'INTERVAL 1000 YEAR'";
                break;
        }
        return retVal;
    }

    /**
     * Wraps the end-time parameter in a HANA date function that adds exactly one step of the
     * series type, so a week series gives ADD_DAYS(?, 7) and a minute series gives ADD_SECONDS(?,
     * 60).
     */
    private SQLPart generateEndTimeShift(SQLPart value) throws ADSInternalException {
        CompoundExpression expression = new CompoundExpression();
        switch (this.timeSeriesInfo.getTimeSeriesType()) {
            // Every sub-day step is added in seconds, so milliseconds and microseconds use
            // fractional amounts in the second switch.
            case microseconds:
            case milliseconds:
            case second:
            case minute:
            case hour:
                expression.append("ADD_SECONDS(");
                break;
            case day:
            case week:
                expression.append("ADD_DAYS(");
                break;
            case month:
            case quarter:
                expression.append("ADD_MONTHS(");
                break;
            case year:
            case decade:
            case century:
            case millennium:
                expression.append("ADD_YEARS(");
                break;
        }
        expression.append(value);

        // The amount must match both the unit chosen above and the step from generateIntervalType:
        // an hour is 60*60 = 3600 seconds and a quarter is 3 months.
        switch (this.timeSeriesInfo.getTimeSeriesType()) {
            case second:
            case day:
            case month:
            case year:
                expression.append(", 1)");
                break;
            case minute:
                expression.append(", 60)");
                break;
            case hour:
                expression.append(", 60*60)");
                break;
            case week:
                expression.append(", 7)");
                break;
            case quarter:
                expression.append(", 3)");
                break;
            case decade:
                expression.append(", 10)");
                break;
            case century:
                expression.append(", 100)");
                break;
            case milliseconds:
                expression.append(", 0.001)");
                break;
            case millennium:
                expression.append(", 1000)");
                break;
            case microseconds:
                expression.append(", 0.000001)");
                break;
        }
        return expression;
    }
}
