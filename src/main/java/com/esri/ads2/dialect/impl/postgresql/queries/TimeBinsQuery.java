/*
 * Produces the PostgreSQL select that lists time bins: generate_series walks from the start to the
 * end timestamp in steps of one interval, and each generated value becomes a row with a 1-based
 * bucket number, its value as low and that value plus one step as high. The step text from
 * getInterval is bound as a statement parameter both in the series and in the high column, so bins
 * are contiguous when the same interval type is read both times.
 */
package com.esri.ads2.dialect.impl.postgresql.queries;

import com.esri.ads.dialect.StatementParameter;
import com.esri.ads.dialect.advancedCapabilities.ITimeSeriesParameters;
import com.esri.ads.dialect.advancedCapabilities.esriTimeInterval;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads.sql.ValueExpression;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.queries.AbstractSelectQuery;

import java.util.ArrayList;
import java.util.List;

public class TimeBinsQuery extends AbstractSelectQuery {

    /**
     * INTERVAL names both the series in FROM and the column read from it; START_FIELD and
     * END_FIELD are the output names for a bin's bounds.
     */
    public final static String INTERVAL = "interval";

    public final static String BUCKET = "bucket";

    public final static String START_FIELD = "low";

    public final static String END_FIELD = "high";

    private ITimeSeriesParameters timeSeriesInfo;

    public TimeBinsQuery(final FunctionDialect dialect,
                         final ITimeSeriesParameters timeSeriesInfo) {
        super(dialect);
        this.timeSeriesInfo = timeSeriesInfo;
    }

    @Override
    public List<SQLPart> columns() throws ADSInternalException {

        final ArrayList<SQLPart> columns = new ArrayList<>();

        final esriTimeInterval type = this.timeSeriesInfo.getTimeSeriesType();
        final String intervalString = getInterval(type);

        // ROW_NUMBER() OVER() numbers the generated rows 1, 2, 3 and so on, and the result is
        // named bucket.
        final SQLPart bucket = new CompoundExpression()
                .append("ROW_NUMBER()")
                .append("OVER()")
                .append(qualifyUtil.qualify(BUCKET));

        SQLPart startTime = qualifyUtil.qualify(INTERVAL).as(qualifyUtil.qualify(START_FIELD));

        SQLPart endTime = qualifyUtil.qualify(INTERVAL);

        // high is low plus one step through the dialect's ADD_DATE, so with an hour step a row at
        // 10:00 gets high 11:00.
        endTime = dialect.getFunction("ADD_DATE")
                .translate(endTime, new ValueExpression("?", new StatementParameter(intervalString)))
                .as(qualifyUtil.qualify(END_FIELD));

        columns.add(bucket);
        columns.add(startTime);
        columns.add(endTime);

        return columns;

    }

    @Override
    public SQLPart from() throws ADSInternalException {
        return this.generateSeries().as(INTERVAL);
    }

    private SQLPart generateSeries() {

        final IFunction toTimestamp = dialect.getFunction("TO_TIMESTAMP");

        // Start and end are bound as parameters and passed through the dialect's TO_TIMESTAMP
        // before going with the step to GENERATE_SERIES.
        final SQLPart interval = new ValueExpression("?", new StatementParameter(getInterval(this.timeSeriesInfo.getTimeSeriesType())));
        final SQLPart startTime = toTimestamp.translate(
                new ValueExpression("?", new StatementParameter(this.timeSeriesInfo.getStartTime())));

        final SQLPart endTime = toTimestamp.translate(
                new ValueExpression("?", new StatementParameter(this.timeSeriesInfo.getEndTime())));

        return dialect.getFunction("GENERATE_SERIES").translate(startTime, endTime, interval);
    }

    /**
     * Maps the interval type to PostgreSQL interval text; quarter has no unit of its own so it
     * becomes 3 months, and any unlisted type yields an empty string.
     */
    private String getInterval(final esriTimeInterval type) {
        switch (type) {
            case microseconds:
                return "1 microsecond";
            case milliseconds:
                return "1 millisecond";
            case second:
                return "1 second";
            case minute:
                return "1 minute";
            case hour:
                return "1 hour";
            case day:
                return "1 day";
            case week:
                return "1 week";
            case month:
                return "1 month";
            case quarter:
                return "3 months";
            case year:
                return "1 year";
            case decade:
                return "1 decade";
            case century:
                return "1 century";
            case millennium:
                return "1 millennium";
            default:
                return "";
        }
    }
}
