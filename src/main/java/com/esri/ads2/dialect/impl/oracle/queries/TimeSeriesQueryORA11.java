/*
 * Builds the time-series bounds for Oracle with two chained common table expressions instead of
 * stepping a running timestamp. time_intervals(bucket) counts 1, 2, 3 and so on, while the start
 * time plus the current bucket's interval is at or below the end time. time_series then computes
 * low as start + interval(bucket-1) and high as start + interval(bucket) for each bucket.
 * generateIntervalType builds both interval expressions from the bucket number.
 */
package com.esri.ads2.dialect.impl.oracle.queries;

import com.esri.ads.dialect.StatementParameter;
import com.esri.ads.dialect.advancedCapabilities.ITimeSeriesParameters;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads.sql.ValueExpression;
import com.esri.ads2.dialect.functions.TemplatedSQL;
import com.esri.ads2.queries.impl.timeseries.TimeSeriesQueryBase;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class TimeSeriesQueryORA11 extends TimeSeriesQueryBase
{   
	public TimeSeriesQueryORA11(FunctionDialect dialect, ITimeSeriesParameters timeSeriesInfo, IAbstractView view)
	{
		super(dialect, timeSeriesInfo, view);		
	}

	@Override
	public List<SQLPart> withs()
	{
	    // Placeholders: $0 time_intervals, $1 bucket, $2 start, $3 interval for the current
	    // bucket, $4 end, $5 time_series, $6 time_intervals.bucket, $9 interval for the previous
	    // bucket, $10 low, $11 high. For hour, from S to S+2h: bucket 1 continues because S+1h <=
	    // S+2h, bucket 2 continues because S+2h <= S+2h, bucket 3 stops at S+3h, so bucket 3 spans
	    // S+2h to S+3h.
	    TemplatedSQL timeSeriesCTETemplate = new TemplatedSQL(
	            "$0 ($1) AS ( \n" +
                "  SELECT 1 FROM DUAL\n" +
                "  UNION ALL\n" +
	    		"  SELECT $0.$1 +1 \n" +
	    		"  FROM $0 $0\n" +
	    		"  WHERE TO_TIMESTAMP($2) + $3 <= TO_TIMESTAMP($4)\n" +
	    		"),\n" +
	    		"$5 (\n" +
	    		"$1, \n" +
	    		"$10,\n" +
	    		"$11\n" +
	    		")\n" +
	    		"AS (\n" +
	            "     SELECT $6,\n" +
	            "            TO_TIMESTAMP($2) + $9 as $10,\n" +
	            "            TO_TIMESTAMP($2) + $3 as $11\n" +
	    		"     FROM $0 $0\n" +
	    		")");
		
		List<SQLPart> withs = new ArrayList<>();
		// Start and end each become a "?" bound to a Timestamp built from the millisecond values
		// in the parameters.
		SQLPart startTimeExpression = new ValueExpression("?", new StatementParameter(new Timestamp(timeSeriesInfo.getStartTime())));
		SQLPart endTimeExpression = new ValueExpression("?", new StatementParameter(new Timestamp(timeSeriesInfo.getEndTime())));
		// The argument order must match the $n numbering of the template, counted from zero.
		withs.add(timeSeriesCTETemplate.translate(
				this.qualifyUtil.qualify("time_intervals"),
				this.qualifyUtil.qualify("bucket"),
				startTimeExpression,
				this.generateIntervalType(0),
				endTimeExpression,
				this.qualifyUtil.qualify("time_series"),
				this.qualifyUtil.combineWithDots("time_intervals", "bucket"),
				this.startField,
				this.endField,
				this.generateIntervalType(-1),
				this.qualifyUtil.qualify("low"),
				this.qualifyUtil.qualify("high")));
		
		return withs;
	}	
	
    // Builds the interval for the current bucket, shifted by offsetNumber buckets
    private SQLPart generateIntervalType(int offsetNumber)
    {
        // A type not listed leaves this empty, so the returned expression is empty text.
        String retVal = "";
        // An offset of 0 adds nothing, and -1 appends "-1" after the bucket reference, so the
        // format yields bucket-1.
        String offset = (offsetNumber == 0) ? "" : String.valueOf(offsetNumber);
        String bucketExpression = this.qualifyUtil.combineWithDots("time_intervals", "bucket").SQL();
        switch(timeSeriesInfo.getTimeSeriesType())
        {
            // The offset sits inside the parentheses and so applies before scaling: with bucket 3
            // and offset -1, a week gives NUMTODSINTERVAL(7*(3-1),'day'), which is 14 days.
            case millennium:
            	retVal = "NUMTOYMINTERVAL(1000*(%1$s%2$s),'year')";
            	break;
            case century:
            	retVal = "NUMTOYMINTERVAL(100*(%1$s%2$s),'year')";
            	break;
            case decade:
            	retVal = "NUMTOYMINTERVAL(10*(%1$s%2$s),'year')";
            	break;
            case year:
            	retVal = "NUMTOYMINTERVAL(%1$s%2$s,'year')";
            	break;
            case quarter:
            	retVal = "NUMTOYMINTERVAL(3*(%1$s%2$s),'month')";
            	break;
            case month:
            	retVal = "NUMTOYMINTERVAL(%1$s%2$s,'month')";
            	break;
            case week:
            	retVal = "NUMTODSINTERVAL(7*(%1$s%2$s),'day')";
            	break;
            case day:
            	retVal = "NUMTODSINTERVAL(%1$s%2$s,'day')";
            	break;
            case hour:
            	retVal = "NUMTODSINTERVAL(%1$s%2$s,'hour')";
            	break;
            case minute:
            	retVal = "NUMTODSINTERVAL(%1$s%2$s,'minute')";
            	break;
            case second:
            	retVal = "NUMTODSINTERVAL(%1$s%2$s,'second')";
            	break;
            case milliseconds:
            	// NUMTODSINTERVAL accepts fractional numbers, so sub-second steps are expressed as
            	// fractions of a second.
            	retVal = "NUMTODSINTERVAL(0.001*(%1$s%2$s),'second')";
            	break;
            case microseconds:
            	retVal = "NUMTODSINTERVAL(0.000001*(%1$s%2$s),'second')";
            	break;
        }
        return new Expression(String.format(retVal, bucketExpression, offset));
    }

}
