package com.esri.ads2.dialect.impl.oracle.functions;

import com.esri.ads.dialect.StatementParameter;
import com.esri.ads.dialect.exceptions.ADSException;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.dialect.functions.TemplatedSQL;
import com.esri.ads2.logging.MessageCodes;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;

/**
 * With one argument, the value is epoch milliseconds. With two, the value is text and the second
 * argument is a format string that must match a key of formatLookup.
 */
public class DateValue implements IFunction {

    /**
     * The milliseconds are divided down to days: 86400000 gives 1 day, so the result is 1970-01-02
     * 00.
     */
    private final IFunction fromEpoch = new TemplatedSQL("to_timestamp('1970-01-01 00','yyyy-mm-dd hh24') + numtodsinterval((to_number($0))/1000/60/60/24, 'day') ");

    private final String
    castToTimestamp = "to_timestamp( $0, '{format}' )";

    /**
     * Keys are the accepted input formats. Values are Oracle masks using RR or RRRR for the year,
     * and every mask ends with HH24:MI:SS.
     */
    public static final Map<String, String> formatLookup =
            Collections.unmodifiableMap(new HashMap<String, String>() {
                {
                    put("MM/DD/YY", "MM/DD/RR HH24:MI:SS");
                    put("MM/DD/YYYY", "MM/DD/RRRR HH24:MI:SS");
                    put("YY.MM.DD", "RR.MM.DD HH24:MI:SS");
                    put("YYYY.MM.DD", "RRRR.MM.DD HH24:MI:SS");
                    put("DD/MM/YY", "DD/MM/RR HH24:MI:SS");
                    put("DD/MM/YYYY", "DD/MM/RRRR HH24:MI:SS");
                    put("DD.MM.YY", "DD.MM.RR HH24:MI:SS");
                    put("MM.DD.YYYY", "MM.DD.RRRR HH24:MI:SS");
                    put("DD-MM-YY", "DD-MM-RR HH24:MI:SS");
                    put("DD-MM-YYYY", "DD-MM-RRRR HH24:MI:SS");
                    put("MM-DD-YY", "MM-DD-RR HH24:MI:SS");
                    put("MM-DD-YYYY", "MM-DD-RRRR HH24:MI:SS");
                    put("MM-DD-YY", "MM-DD-RR HH24:MI:SS");
                    put("MM-DD-YYYY", "MM-DD-RRRR HH24:MI:SS");
                    put("YY/MM/DD", "RR/MM/DD HH24:MI:SS");
                    put("YYYY/MM/DD", "RRRR/MM/DD HH24:MI:SS");
                    put("YYMMDD", "RRMMDD HH24:MI:SS");
                    put("YYYYMMDD", "RRRRMMDD HH24:MI:SS");
                    put("YYYY-MM-DD", "RRRR-MM-DD HH24:MI:SS");
                }
            });

    @Override
    public SQLPart translate(SQLPart... parts) {
        if (parts.length == 1) {
            return fromEpoch.translate(parts[0], parts[0]);
        }

        String formatString = (String) ((StatementParameter) parts[1].parameters().get(0)).value;
        
        // An exact match is tried first. Otherwise the format must be a known key followed by a
        // single space, and AM or PM is detected anywhere in the format, ignoring case.
        Optional<String> perfectMatch = formatLookup.keySet().stream().filter(s -> formatString.equals(s)).findFirst();
        SQLPart time_input = parts[0];
        Optional<String> formatMatch;
        String dateTimeSeparator;
        String AmPm = ""; 
        if(perfectMatch.isPresent()){
            //The format is exactly one of the known date formats.
            formatMatch = perfectMatch;
        }
        else{
            //The format starts with a known date format followed by a single whitespace and the time part.
            dateTimeSeparator = " ";        
            // The trailing space keeps "MM/DD/YY" from matching a format that starts with
            // "MM/DD/YYYY ".
            formatMatch = formatLookup.keySet().stream().filter(s -> formatString.startsWith(s+dateTimeSeparator)).findFirst();            
            if(formatString.toUpperCase().contains("AM"))
                AmPm = " AM";
            else if(formatString.toUpperCase().contains("PM"))
                AmPm = " PM";
        }
        
        if (formatMatch.isPresent()) {
            
            String formatCode = formatLookup.get(formatMatch.get());

            // The masks use HH24, so 12-hour input is rewritten first in place for a bound
            // parameter. Inline SQL, such as a column, is read by the database with HH12 and a
            // meridian, which takes AM or PM from the value.
            if(!AmPm.isEmpty()){
                if(!time_input.parameters().isEmpty()){
                    String with_am_pm = ((StatementParameter) time_input.parameters().get(0)).value.toString();
                    ((StatementParameter) time_input.parameters().get(0)).value = getUpdatedDateTime(with_am_pm, with_am_pm.toUpperCase().contains("PM"));
                }
                else if (!time_input.SQL().isEmpty()){
                    formatCode = formatCode.replace("HH24", "HH12") + " AM";
                }
            } 
            
            // Input with a single colon, such as "02:09 PM", has no seconds, so :SS is removed
            // from the mask.
            if(!AmPm.isEmpty() && (StringUtils.countMatches(time_input.parameters().isEmpty() ? time_input.SQL().toString() : (String) ((StatementParameter) time_input.parameters().get(0)).value,":") == 1)){
               formatCode = formatCode.replace(":SS",""); 
            }
            return new TemplatedSQL(castToTimestamp.replace("{format}", formatCode)).translate(time_input);
        }
        // Reached when neither an exact nor a prefix match is found.
        throw new ADSException(MessageCodes.GENERAL_ERROR, "Could not translate date.");
    }
    
    /**
     * Example: "10/01/2018 02:09:50 PM" loses its last three characters, and for PM the hour
     * becomes 12 + 2 % 12 = 14, giving "10/01/2018 14:09:50". 12 PM stays 12, 12 AM becomes 00,
     * and other AM hours are left as they are. The date part must not contain a space, because the time is taken after
     * the first space.
     */
    private String getUpdatedDateTime(String dateInput, boolean bAdjustTime){
        //Incoming date/time string is a single value in the form: 10/01/2018 02:09:50 PM
        String
            updated = dateInput.substring(0, (dateInput.length() - 3)),
            time = StringUtils.substringAfter(updated, " "),
            hours = StringUtils.substringBefore(time,":");
        if(bAdjustTime) {
            // 12 PM stays 12, other PM hours move to the afternoon
            time = (String.valueOf(12 + Integer.parseInt(hours) % 12) + ":" + StringUtils.substringAfter(time, ":"));
            updated = StringUtils.substringBefore(updated, " ") + " " + time;
        } else if ("12".equals(hours)) {
            // 12 AM is midnight
            updated = StringUtils.substringBefore(updated, " ") + " 00:" + StringUtils.substringAfter(time, ":");
        }
        return updated;
    }
}
