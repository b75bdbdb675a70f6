/*
 * Converts a value to a SQL Server datetime. With one argument the value is read as milliseconds
 * since 1970. With a second argument that holds a format-string parameter, the format is mapped
 * through formatLookup to a CONVERT style code.
 */
package com.esri.ads2.dialect.impl.sqlserver.functions;

import com.esri.ads.dialect.StatementParameter;
import com.esri.ads.dialect.exceptions.ADSException;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.dialect.functions.TemplatedSQL;
import com.esri.ads2.logging.MessageCodes;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class DateValue implements IFunction {
    /**
     * When called with one part, that part fills both slots. Seconds come from value / 1000 and
     * the leftover milliseconds from value % 1000, so 1500 becomes 1970-01-01 00:00:01.500.
     */
    private final IFunction fromEpoch=new TemplatedSQL("DATEADD(ms, CAST( $0 AS BIGINT) % 1000, DATEADD(ss, CAST( $1 AS BIGINT) / 1000, '19700101'))" );
    private final IFunction convert=new TemplatedSQL("CONVERT ( datetime2, $0, $1) " );
    private static final String dateTimeSeparator=" ";
    /**
     * The keys are the format strings that callers pass, and the values are SQL Server CONVERT
     * style numbers. Two-digit-year keys use the short style, and four-digit keys add 100 to it.
     */
    public static final Map<String, Integer> formatLookup = Collections.unmodifiableMap( new HashMap<String, Integer>() {{
        put( "MM/DD/YY" ,1);
        put( "MM/DD/YYYY" ,101);

        put( "YY.MM.DD" ,2);
        put( "YYYY.MM.DD" ,102);

        put( "DD/MM/YY" ,3);
        put( "DD/MM/YYYY" ,103);

        put( "DD.MM.YY" ,4);
        // Month first, as style 101 reads it; the dotted style 104 reads the day first.
        put( "MM.DD.YYYY" ,101);

        put( "DD-MM-YY" ,5);
        put( "DD-MM-YYYY" ,105);

        put( "MM-DD-YY", 10);
        put( "MM-DD-YYYY", 110);

        put( "MM-DD-YY", 10);
        put( "MM-DD-YYYY", 110);

        put( "YY/MM/DD", 11);
        put( "YYYY/MM/DD", 111);

        put( "YYMMDD", 12);
        put( "YYYYMMDD", 112);

        put( "YYYY-MM-DD", 120);
    }} );

    @Override
    public  SQLPart translate(SQLPart... parts) {
        if (parts.length==1) return fromEpoch.translate(parts[0],parts[0]);
        // The second part must carry a statement parameter whose value is a String. Otherwise the
        // casts throw.
        String formatString=(String) ((StatementParameter) parts[1].parameters().get(0)).value;
        Optional<String> perfectMatch=formatLookup.keySet().stream().filter(s -> formatString.equals(s)).findFirst();
        // If there is no exact match, a key followed by a space counts as a prefix match, so
        // 'YYYY-MM-DD HH:MI:SS' picks 120. No key contains a space, so at most one key can match.
        // Formats with no match reach the exception below.
        Optional<String> formatMatch=perfectMatch.isPresent() ? perfectMatch : formatLookup.keySet()
                                                                .stream()
                                                                .filter(s -> formatString.startsWith(s+dateTimeSeparator))
                                                                .findFirst();
        if(formatMatch.isPresent()) {
            int formatCode=formatLookup.get(formatMatch.get());
            return convert.translate( parts[0], new Expression( String.valueOf(formatCode)));
        }
        throw new ADSException(MessageCodes.GENERAL_ERROR,"Could not match format: "+(String) ((StatementParameter) parts[1].parameters().get(0)).value);
    }
}
