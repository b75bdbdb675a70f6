/*
 * Translates a date-conversion call into PostgreSQL. One argument is read as epoch milliseconds
 * and turned into a UTC timestamp. Two arguments parse text with TO_TIMESTAMP, using a format
 * chosen from a fixed table. The format argument must be a bound parameter, and its value is
 * matched against the table either exactly or as a prefix followed by a space. An AM or PM in the
 * format starts 12-hour handling, which rewrites a bound time value through getUpdatedDateTime.
 * The final format code is always sent as a bound parameter.
 */
package com.esri.ads2.dialect.impl.postgresql.functions;

import com.esri.ads.dialect.StatementParameter;
import com.esri.ads.dialect.exceptions.ADSException;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads.sql.ValueExpression;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.dialect.functions.TemplatedSQL;
import com.esri.ads2.logging.MessageCodes;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;

public class DateValue implements IFunction
{
    /**
     * The input is in milliseconds, so it is divided by 1000.0 to get the fractional seconds that
     * TO_TIMESTAMP takes.
     */
    private final IFunction fromEpoch = new TemplatedSQL( "TO_TIMESTAMP($0 :: bigint /1000.0) at time zone 'UTC'" );

    private final IFunction convert = new TemplatedSQL( "TO_TIMESTAMP ( $0, $1 )::timestamp without time zone" );

    /**
     * Maps each supported date-only format to the same format with " HH24:MI:SS" added, so a time
     * part is always parsed.
     */
    private static final Map<String, String> formatLookup;

    static
    {
        Map<String, String> tempMap = new HashMap();
        tempMap.put( "MM/DD/YY", "MM/DD/YY HH24:MI:SS" );
        tempMap.put( "MM/DD/YYYY", "MM/DD/YYYY HH24:MI:SS" );

        tempMap.put( "YY.MM.DD", "YY.MM.DD HH24:MI:SS" );
        tempMap.put( "YYYY.MM.DD", "YYYY.MM.DD HH24:MI:SS" );

        tempMap.put( "DD/MM/YY", "DD/MM/YY HH24:MI:SS" );
        tempMap.put( "DD/MM/YYYY", "DD/MM/YYYY HH24:MI:SS" );
        tempMap.put( "DD.MM.YY", "DD.MM.YY HH24:MI:SS" );

        tempMap.put( "MM.DD.YYYY", "MM.DD.YYYY HH24:MI:SS" );
        tempMap.put( "DD-MM-YY", "DD-MM-YY HH24:MI:SS" );
        tempMap.put( "DD-MM-YYYY", "DD-MM-YYYY HH24:MI:SS" );
        tempMap.put( "MM-DD-YY", "MM-DD-YY HH24:MI:SS" );
        tempMap.put( "MM-DD-YYYY", "MM-DD-YYYY HH24:MI:SS" );

        tempMap.put( "YY-MM-DD", "YY-MM-DD HH24:MI:SS" );
        tempMap.put( "YY-DD-MM", "YY-DD-MM HH24:MI:SS" );

        tempMap.put( "YY/MM/DD", "YY/MM/DD HH24:MI:SS" );
        tempMap.put( "YYYY/MM/DD", "YYYY/MM/DD HH24:MI:SS" );

        tempMap.put( "YYMMDD", "YYMMDD HH24:MI:SS" );
        tempMap.put( "YYDDMM", "YYDDMM HH24:MI:SS" );
        tempMap.put( "MMDDYY", "MMDDYY HH24:MI:SS" );
        tempMap.put( "DDMMYY", "DDMMYY HH24:MI:SS" );

        tempMap.put( "YYYYMMDD", "YYYYMMDD HH24:MI:SS" );
        tempMap.put( "YYYYDDMM", "YYYYDDMM HH24:MI:SS" );
        tempMap.put( "MMDDYYYY", "MMDDYYYY HH24:MI:SS" );
        tempMap.put( "DDMMYYYY", "DDMMYYYY HH24:MI:SS" );

        tempMap.put( "YYYY-MM-DD", "YYYY-MM-DD HH24:MI:SS" );
        tempMap.put( "YYYY-DD-MM", "YYYY-DD-MM HH24:MI:SS" );

        formatLookup = Collections.unmodifiableMap( tempMap );
    }

    @Override
    public SQLPart translate( SQLPart... parts )
    {
        // One argument means an epoch value; two or more go on to text parsing, where parts[1]
        // must hold a String parameter.
        if ( parts.length == 1 )
        {
            return fromEpoch.translate( parts[ 0 ] );
        }

        // there are too many conditions that make it impossible to construct SQL with '?'
        // must substitute the only parameter value now
        String formatString = ( String ) parts[ 1 ].parameters().get( 0 ).value;
        Optional<String> perfectMatch = formatLookup.keySet().stream().filter( formatString::equals ).findFirst();
        SQLPart timeInput = parts[ 0 ];
        String ampm = "";
        Optional<String> formatMatch;

        if ( perfectMatch.isPresent() )
        {
            formatMatch = perfectMatch;
        }
        else
        {
            String dateTimeSeparator = " ";
            // The keys hold no spaces, so at most one key plus a space can prefix the format.
            // Example: "MM/DD/YYYY HH:MI PM" matches "MM/DD/YYYY".
            formatMatch = formatLookup.keySet().stream().filter( s -> formatString.startsWith( s + dateTimeSeparator ) ).findFirst();
            // AM is tested first, so a format that holds both gives " AM".
            if (formatString.toUpperCase().contains("AM"))
            {
                ampm = " AM";
            }
            else if (formatString.toUpperCase().contains("PM"))
            {
                ampm = " PM";
            }
        }

        if (formatMatch.isPresent())
        {
            return createExpression( formatMatch, ampm, timeInput );

        }
        else
        {
            // A format that matches no key, exactly or as a prefix, is rejected here.
            throw new ADSException( MessageCodes.GENERAL_ERROR );
        }
    }

    private SQLPart createExpression( Optional<String> formatMatch, String ampm, SQLPart timeInput )
    {
        if (formatMatch.isPresent())
        {
            String formatCode = formatLookup.get( formatMatch.get() );
            SQLPart timeInputAmPm = new Expression( timeInput.SQL(), timeInput.parameters() );
            String res;

            // A bound value has its AM/PM suffix stripped and its hour made 24-hour. Inline SQL,
            // such as a column, is read by the database: HH12 with a meridian takes AM or PM from
            // the value.
            if (!ampm.isEmpty())
            {
                // The hour shift follows the value's own AM or PM suffix, not the one named in the
                // format.
                if (!timeInput.parameters().isEmpty())
                {
                    res = timeInput.parameters().get(0).value.toString();
                    timeInputAmPm.parameters().get(0).value = getUpdatedDateTime(res, res.toUpperCase().endsWith("PM"));
                }
                else if ( !timeInput.SQL().isEmpty() )
                {
                    formatCode = formatCode.replace( "HH24", "HH12" ) + " AM";
                }
            }

            // A value with only one colon has hours and minutes, so seconds are dropped from the
            // format. Example: "MM/DD/YYYY HH24:MI:SS" becomes "MM/DD/YYYY HH24:MI".
            if ( !ampm.isEmpty() && !timeInput.parameters().isEmpty()
                    && StringUtils.countMatches( ( String ) timeInput.parameters().get(0).value, ":") == 1)
            {
                formatCode = formatCode.replace( ":SS", "" );
            }
            return convert.translate( timeInputAmPm, new ValueExpression( "?", new StatementParameter( formatCode ) ) );
        }
        else
        {
            throw new ADSException();
        }
    }

    private String getUpdatedDateTime( String dateInput, boolean bAdjustTime )
    {
        // Drops the last three characters, expected to be a space and the AM or PM marker.
        String updated = dateInput.substring(0, dateInput.length() - 3);

        // We are given time in 12 hour format, need to convert it for 24 hour format
        if (bAdjustTime)
        {
            String time = StringUtils.substringAfter(updated, " ");
            String hours = StringUtils.substringBefore(time, ":");
            // Hours modulo 12, plus 12, give the PM hour. Example: '05/06/2021 3:15' becomes
            // '05/06/2021 15:15', and 12 PM stays 12.
            time = String.valueOf(12 + Integer.parseInt(hours) % 12 ) + ":" + StringUtils.substringAfter(time, ":");
            updated = StringUtils.substringBefore(updated, " ") + " " + time;
        }
        else
        {
            // 12 AM is midnight: '05/06/2021 12:15 AM' becomes '05/06/2021 0:15'.
            String time = StringUtils.substringAfter(updated, " ");
            if ("12".equals(StringUtils.substringBefore(time, ":")))
            {
                updated = StringUtils.substringBefore(updated, " ") + " 0:" + StringUtils.substringAfter(time, ":");
            }
        }

        return updated;
    }
}
