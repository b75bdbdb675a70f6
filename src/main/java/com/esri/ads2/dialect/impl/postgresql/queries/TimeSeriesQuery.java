/*
 * Sets up a PostgreSQL time-series query whose bins come from a TimeBinsQuery child registered
 * under the key time_series.
 */
package com.esri.ads2.dialect.impl.postgresql.queries;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.advancedCapabilities.ITimeSeriesParameters;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.queries.impl.timeseries.TimeSeriesQueryBase;

public class TimeSeriesQuery extends TimeSeriesQueryBase {

    public TimeSeriesQuery(final FunctionDialect dialect,
                           final ITimeSeriesParameters timeSeriesInfo,
                           final IAbstractView view) throws ADSInternalException {
        super(dialect, timeSeriesInfo, view);

        // The bins child is only registered when a view is given; getBinsQuery looks it up by the
        // same key.
        if (view != null) {
            final TimeBinsQuery timeBinsQuery = new TimeBinsQuery(dialect, timeSeriesInfo);
            addChildSelectContext("time_series", timeBinsQuery);
        }
    }

    @Override
    protected SQLPart getBinsQuery() {
        // Wraps the resolved bins select in brackets so it can be used as a subquery.
        return new CompoundExpression()
                .append(SQL.LEFT_BRACKET)
                .append(getResolvedContext("time_series"))
                .append(SQL.RIGHT_BRACKET);
    }

}
