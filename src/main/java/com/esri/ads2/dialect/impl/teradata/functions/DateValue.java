package com.esri.ads2.dialect.impl.teradata.functions;

import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.dialect.functions.TemplatedSQL;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Internal specification for DATE_VALUE function. Handles date and timestamps
 * as generic values. Timestamps are generated either from long value, containing
 * milliseconds from EPOCH, or as string value, hopefully in format specified by
 * string
 *
 */
public class DateValue implements IFunction {

    //parts[0] is passed as both arguments
    private final IFunction fromEpoch = new TemplatedSQL("TO_TIMESTAMP( CAST( $0 /1000 AS BIGINT )) + ( CAST( $1 AS BIGINT ) MOD 1000 ) * INTERVAL '0.001' SECOND");

    //in case input is string then try to cast it into timestamp with given format
    private final String castToTimestamp = "CAST( $0 AS TIMESTAMP FORMAT '{format}')";

    /**
     * Keys are case-sensitive, so "MM", "dd" and "yyyy" pass through unchanged. For example,
     * "MM/dd/yyyy hh:mm:ss PM" becomes "MM/dd/yyyyBHH:MI:SSBT". The map is rebuilt on every call.
     */
    private static final Map<String, String> formatMap() {
        return Collections.unmodifiableMap(Stream
                .of(new AbstractMap.SimpleEntry<>("hh", "HH"),
                        new AbstractMap.SimpleEntry<>("mm", "MI"),
                        new AbstractMap.SimpleEntry<>(" ", "B"),
                        new AbstractMap.SimpleEntry<>("ss", "SS"),
                        new AbstractMap.SimpleEntry<>("AM", "T"),
                        new AbstractMap.SimpleEntry<>("PM", "T"))
                .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue())));
    }

    @Override
    public SQLPart translate(SQLPart... parts) {
        // The template uses the value twice: $0 for whole seconds and $1 for the leftover
        // milliseconds. For example, 1500 becomes TO_TIMESTAMP(1) plus 500 × 0.001 seconds.
        if (parts.length == 1) {
            //input is number
            return fromEpoch.translate(parts[0], parts[0]);
        } else {
            //input is string
            String convertedFormat = convertFormat((String) parts[1].parameters().get(0).value);
            // The template already puts quotes around {format}, so quotes inside the format would
            // break the literal.
            convertedFormat = convertedFormat.replace("'", "");
            IFunction toTimestamp = new TemplatedSQL(castToTimestamp.replace("{format}", convertedFormat));
            return toTimestamp.translate(parts[0]);
        }
    }

    private String convertFormat(String format) {
        String converted = format;
        for (String key : formatMap ().keySet()) {
            converted = converted.replace(key, formatMap ().get(key));
        }
        return converted;
    }
}
