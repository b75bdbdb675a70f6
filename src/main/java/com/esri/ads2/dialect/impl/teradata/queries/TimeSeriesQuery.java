/*
 * Builds the Teradata WITH clause for a time series as a recursive CTE named time_series, whose
 * rows are numbered buckets with low and high timestamps one interval apart. A second CTE,
 * baseQuery, seeds bucket 1 from the start time. Each recursive step adds one to the bucket, makes
 * the previous high the new low and adds one interval to reach the new high. The interval literal
 * is chosen from the time-series type, and the type also decides whether the bucket number is a
 * decimal or a BigInt.
 */
package com.esri.ads2.dialect.impl.teradata.queries;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.StatementParameter;
import com.esri.ads.dialect.advancedCapabilities.ITimeSeriesParameters;
import com.esri.ads.dialect.advancedCapabilities.esriTimeInterval;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads.sql.ValueExpression;
import com.esri.ads2.queries.impl.timeseries.TimeSeriesQueryBase;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class TimeSeriesQuery extends TimeSeriesQueryBase {
	  /**
	   * CAST and AS_TIMESTAMP are always used as a pair around timestamp arithmetic, so each sum
	   * is written as CAST ( ... AS TIMESTAMP).
	   */
	  private final static String CAST = "CAST (";
	  private final static String AS_TIMESTAMP = "AS TIMESTAMP)";
/**
 * Set once in the constructor, and true only for microsecond and millisecond series.
 */
private boolean bDecimalParameter = false;



	public TimeSeriesQuery(FunctionDialect dialect,
			ITimeSeriesParameters timeSeriesInfo, IAbstractView view) {
		super(dialect, timeSeriesInfo, view);
		bDecimalParameter = timeSeriesInfo.getTimeSeriesType() ==  esriTimeInterval.microseconds || timeSeriesInfo.getTimeSeriesType() == esriTimeInterval.milliseconds;
	}

	@Override
	public List<SQLPart> withs() {

	    SQLPart queryName = qualifyUtil.qualify("time_series");
	    SQLPart bucket = qualifyUtil.qualify("bucket");
	    SQLPart startField = qualifyUtil.qualify("low");
	    SQLPart endField = qualifyUtil.qualify("high");
	    SQLPart basecase = qualifyUtil.qualify("baseQuery");
	    SQLPart qualifiedBucket = qualifyUtil
	        .combineWithDots("time_series", "bucket");
	    SQLPart qualifiedEndField = qualifyUtil.combineWithDots("time_series", "high");
	    
	    
	  // For example, with an hour type, start 10:00 and end 12:00: the base row is bucket 1, from
	  // 10:00 to 11:00; since 11:00 <= 12:00, bucket 2 runs from 11:00 to 12:00; since 12:00 <=
	  // 12:00, bucket 3 runs from 12:00 to 13:00; since 13:00 > 12:00, the recursion stops, so the
	  // last bucket can end after the end time.
	  CompoundExpression timeSeriesCTE = new CompoundExpression();
	    // The end time is bound once as a statement parameter and the start time twice, once for
	    // low and once for high. Each value comes from a java.sql.Timestamp built from
	    // milliseconds since the epoch.
	    timeSeriesCTE.append("RECURSIVE").append(queryName)
	        .append(SQL.LEFT_BRACKET).append(bucket)
	        .append(SQL.COMMA)
	        .append(startField)
	        .append(SQL.COMMA)
	        .append(endField)
	        .append(SQL.RIGHT_BRACKET)
	        .append(SQL.AS)
	        .append(SQL.LEFT_BRACKET).append(SQL.SELECT).append(bucket)
	        .append(SQL.COMMA)
	        .append(startField)
	        .append(SQL.COMMA)
	        .append(endField).append(SQL.FROM)
	        .append(basecase)
	        .append("UNION ALL").append(SQL.SELECT)
	        // bucket+1
	        .append(qualifiedBucket + " + 1,")
	        // start_time
	        .append(qualifiedEndField)
	        .append(SQL.AS).append(startField).append(",").append(CAST).append(SQL.LEFT_BRACKET)
	        // end time = previous end time + one interval
	        .append(qualifiedEndField).append("+").append( generateDataAddParameters()).append(SQL.RIGHT_BRACKET).append(AS_TIMESTAMP)
	        .append(SQL.AS).append(endField)
	        // from
	        .append(SQL.FROM)
	        .append(queryName)
	        // where
	        .append(SQL.WHERE).append(qualifiedEndField + " <=")
	        .append(new ValueExpression("?",
	            new StatementParameter(new Timestamp(timeSeriesInfo.getEndTime()))))
	        .append(SQL.RIGHT_BRACKET)
	        // now the base query
	        .append(SQL.COMMA)
	        .append(basecase).append(SQL.AS)
	        .append(SQL.LEFT_BRACKET).append(SQL.SELECT).append(castAnchorExpression())
	        .append(SQL.AS)
	        .append(bucket).append(SQL.COMMA)
	        .append(SQL.LEFT_BRACKET)// Start time
	        .append(CAST)
	        .append(new ValueExpression("?",
	            new StatementParameter(new Timestamp(timeSeriesInfo.getStartTime()))))
	        .append(AS_TIMESTAMP)
	        .append(SQL.RIGHT_BRACKET)
	        .append(SQL.AS).append(startField)
	        .append(SQL.COMMA)
	        .append(CAST)
	        .append(new ValueExpression("?",
	            new StatementParameter(new Timestamp(timeSeriesInfo.getStartTime()))))// end time
	            .append(" + ")// add one interval
	            .append(generateDataAddParameters()).append(AS_TIMESTAMP)
	            .append(SQL.AS).append(endField)

	        .append(SQL.RIGHT_BRACKET);// parenthesis

	    List<SQLPart> withs = new ArrayList<>();
	    withs.add(timeSeriesCTE);
	    return withs;
	  }
	/**
	 * The literal 1 is the first bucket number. It is converted to decimal for microsecond and
	 * millisecond series and cast to BigInt for all other types.
	 */
	private SQLPart castAnchorExpression() {
		if (bDecimalParameter)
		{
			return SQL.convertToDecimal(dialect, new Expression("1"));
		}
		return dialect.getFunction("CAST").translate(new Expression("1"), new Expression("BigInt"));
	}
	/**
	 * Returns a Teradata interval literal for one bucket: week becomes 7 days, quarter 3 months,
	 * and decade, century and millennium become 10, 100 and 1000 years. Sub-second types use
	 * fractional SECOND intervals.
	 */
	private String generateDataAddParameters()
	{
		String retVal = "";
		 // A type without a case here leaves the result as an empty string.
		 switch (timeSeriesInfo.getTimeSeriesType()) {
	     case microseconds: retVal = "INTERVAL '0.000001' SECOND";   break;
	     case milliseconds:  retVal = "INTERVAL '0.001' SECOND";  break;
	     case second: retVal = "INTERVAL '1' SECOND";  break;
	     case minute: retVal = "INTERVAL '1' MINUTE"; break;
	     case hour: retVal =  "INTERVAL '1' HOUR"; break;
	     case day:   retVal = "INTERVAL '1' DAY"; break;
	     case week: retVal =  "INTERVAL '7' DAY"; break;
	     case month:  retVal = "INTERVAL '1' MONTH"; break;
	     case quarter:  retVal = "INTERVAL '3' MONTH"; break;
	     case year: retVal = "INTERVAL '1' YEAR"; break;
	     case decade: retVal =  "INTERVAL '10' YEAR"; break;
	     case century: retVal =  "INTERVAL '100' YEAR"; break;
	     case millennium: retVal = "INTERVAL '1000' YEAR"; break;
	   }
		 return retVal;
	}


}
