/*
 * Builds the Oracle recursive common table expression time_series(bucket, low, high), which yields
 * one numbered row per time interval between the requested start and end times. The anchor row
 * starts at bucket 1, with low at the start time and high one interval later. The recursive member
 * adds one to the bucket and steps the base-class endField by the same fixed interval literal
 * while endField stays at or below the end time. generateIntervalType supplies that literal from
 * the requested time-series type.
 */
package com.esri.ads2.dialect.impl.oracle.queries;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.StatementParameter;
import com.esri.ads.dialect.advancedCapabilities.ITimeSeriesParameters;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads.sql.ValueExpression;
import com.esri.ads2.queries.impl.timeseries.TimeSeriesQueryBase;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class TimeSeriesQuery extends TimeSeriesQueryBase 
{   
	public TimeSeriesQuery(FunctionDialect dialect, ITimeSeriesParameters timeSeriesInfo, IAbstractView view)
	{
		super(dialect, timeSeriesInfo, view);		
	}
	
	@Override
	public List<SQLPart> withs() 
	{
		// The start time is bound as two separate "?" parameters because it appears twice in the
		// anchor row, once as low and once as the base of high.
		CompoundExpression timeSeriesCTE = new CompoundExpression();
        timeSeriesCTE.append(this.qualifyUtil.qualify("time_series"))
 	         .append(SQL.LEFT_BRACKET)
 	         .append(this.qualifyUtil.qualify("bucket"))
 	         .append(SQL.COMMA)
 	         .append(this.qualifyUtil.qualify("low"))
 	         .append(SQL.COMMA)
             .append(this.qualifyUtil.qualify("high"))
 	         .append(SQL.RIGHT_BRACKET)
             .append(SQL.AS)
 	         .append(SQL.LEFT_BRACKET)
 	         .append(SQL.SELECT)
 	         .append("1, TO_TIMESTAMP(")
 	         .append(new ValueExpression("?", new StatementParameter(new Timestamp(timeSeriesInfo.getStartTime()))))
 	         .append("), TO_TIMESTAMP(")
 	         .append(new ValueExpression("?", new StatementParameter(new Timestamp(timeSeriesInfo.getStartTime()))))
 	         .append(")")
 	         .append(generateIntervalType())
 	         .append("FROM DUAL")
 	         .append("UNION ALL")
 	         .append(SQL.SELECT)
 	         .append(this.bucket)
 	         .append("+ 1,")
 	         .append(this.endField)
 	         .append(",")
 	         .append(this.endField)
 	         .append(generateIntervalType())
 	         .append(SQL.FROM)
 	         .append(this.qualifyUtil.qualify("time_series"))
 	         .append(this.qualifyUtil.qualify("time_series"))
 	         .append(SQL.WHERE)
 	         .append(this.endField)
 	         .append(" <=")
 	         .append(new ValueExpression("?", new StatementParameter(new Timestamp(timeSeriesInfo.getEndTime()))))
 	         .append(SQL.RIGHT_BRACKET);
        
        // The whole recursive definition is returned as the single entry in the WITH list.
        List<SQLPart> withs = new ArrayList<>();
        withs.add(timeSeriesCTE);
        
        return withs;
	}
	
	/**
	 * Returns an interval literal that starts with " + ", for example " + INTERVAL '3' MONTH" for
	 * quarter; a type not listed leaves the empty string, so no interval is added.
	 */
	private String generateIntervalType()
    {
        String retVal = "";
        switch(timeSeriesInfo.getTimeSeriesType())
        {
            case millennium:
            	// Oracle's default leading precision for YEAR intervals is two digits, so '1000'
            	// needs YEAR(4) and '100' needs YEAR(3).
            	retVal = " + INTERVAL '1000' YEAR(4)";
            	break;
            case century:
            	retVal = " + INTERVAL '100' YEAR(3)";
            	break;
            case decade:
            	retVal = " + INTERVAL '10' YEAR";
            	break;
            case year:
            	retVal = " + INTERVAL '1' YEAR";
            	break;
            case quarter:
            	retVal = " + INTERVAL '3' MONTH";
            	break;
            case month:
            	retVal = " + INTERVAL '1' MONTH";
            	break;
            case week:
            	retVal = " + INTERVAL '7' DAY";
            	break;
            case day:
            	retVal = " + INTERVAL '1' DAY";
            	break;
            case hour:
            	retVal = " + INTERVAL '1' HOUR";
            	break;
            case minute:
            	retVal = " + INTERVAL '1' MINUTE";
            	break;
            case second:
            	// SECOND(9,3) allows millisecond fractions; microseconds need six fractional
            	// digits, hence SECOND(9,6) below.
            	retVal = " + INTERVAL '1' SECOND(9,3)";
            	break;
            case milliseconds:
            	retVal = " + INTERVAL '0.001' SECOND(9,3)";
            	break;
            case microseconds:
            	retVal = " + INTERVAL '0.000001' SECOND(9,6)";
            	break;
        }
        return retVal;
    }

}
