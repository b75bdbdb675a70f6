/*
 * Configures the SAP HANA dialect on top of AbstractFunctionDialect. It maps integer SQL type
 * codes to esri field types, registers SQL templates for calculation, statistic and spatial
 * operators, turns date and timestamp literals into bound parameters wrapped in a CAST, and hands
 * out query builders that receive this dialect. In the templates, $0, $1 and $2 stand for the
 * translated arguments in order and may appear more than once. transformLiteral looks up the CAST
 * entry that registerFunctions registers, so it relies on that registration.
 */
package com.esri.ads2.dialect.impl.hana;

import com.esri.ads.dialect.StatementParameter;
import com.esri.ads.dialect.advancedCapabilities.IBoxPlotParameters;
import com.esri.ads.dialect.advancedCapabilities.ICentroidParameters;
import com.esri.ads.dialect.advancedCapabilities.IHistogramParameters;
import com.esri.ads.dialect.advancedCapabilities.ITimeSeriesParameters;
import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IView;
import com.esri.ads.dialect.featurelayer.calculation.CalculationOperators;
import com.esri.ads.dialect.featurelayer.calculation.ILiteral;
import com.esri.ads.dialect.featurelayer.calculation.SpatialOperators;
import com.esri.ads.dialect.featurelayer.esriStatisticType;
import com.esri.ads.dialect.functions.SimpleQualifier;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads.sql.ValueExpression;
import com.esri.ads2.dialect.functions.AbstractFunctionDialect;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.dialect.functions.StandardFunctions;
import com.esri.ads2.dialect.functions.TemplatedSQL;
import com.esri.ads2.dialect.impl.hana.functions.Cast;
import com.esri.ads2.dialect.impl.hana.functions.Date;
import com.esri.ads2.dialect.impl.hana.functions.DateValue;
import com.esri.ads2.dialect.impl.hana.functions.Position;
import com.esri.ads2.dialect.impl.hana.functions.STIntersects;
import com.esri.ads2.dialect.impl.hana.functions.Value;
import com.esri.ads2.dialect.impl.hana.queries.GeneratorBinsQuery;
import com.esri.ads2.dialect.impl.hana.queries.HANACentroidQuery;
import com.esri.ads2.dialect.impl.hana.queries.TimeSeriesQuery;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.impl.SpatialColumnSubSelectWithRowNumber;
import com.esri.ads2.queries.impl.boxplot.BoxPlotQueryBase;

import java.sql.Timestamp;
import java.util.Optional;

public class SAPHANAFunctionDialect extends AbstractFunctionDialect
{

    /**
     * Several codes map to the same field type, and codes 2004 and 1111 are each registered twice
     * as geometry, told apart only by the type names ST_GEOMETRY and ST_POINT.
     */
    @Override
    public void registerColumnTypes()
    {
        registerUnsupportedSqlType(92); // Time
        registerUnsupportedSqlType(2013); // Time with Zone
        registerColumnType(esriFieldType.esriFieldTypeDouble, -5);
        registerColumnType(esriFieldType.esriFieldTypeString, -2);
        registerColumnType(esriFieldType.esriFieldTypeString, 1);
        registerColumnType(esriFieldType.esriFieldTypeGeometry, 2004, "ST_GEOMETRY");
        registerColumnType(esriFieldType.esriFieldTypeGeometry, 2004, "ST_POINT");
        registerColumnType(esriFieldType.esriFieldTypeGeometry, 1111, "ST_GEOMETRY");
        registerColumnType(esriFieldType.esriFieldTypeGeometry, 1111, "ST_POINT");
        registerColumnType(esriFieldType.esriFieldTypeDate, 91);
        registerColumnType(esriFieldType.esriFieldTypeDouble, 3);
        registerColumnType(esriFieldType.esriFieldTypeDouble, 8);
        registerColumnType(esriFieldType.esriFieldTypeInteger, 4);
        registerColumnType(esriFieldType.esriFieldTypeString, -16);
        registerColumnType(esriFieldType.esriFieldTypeString, -1);
        registerColumnType(esriFieldType.esriFieldTypeString, -15);
        registerColumnType(esriFieldType.esriFieldTypeDouble, 2);
        registerColumnType(esriFieldType.esriFieldTypeString, -9);
        registerColumnType(esriFieldType.esriFieldTypeSingle, 7);
        registerColumnType(esriFieldType.esriFieldTypeSmallInteger, 5);
        registerColumnType(esriFieldType.esriFieldTypeDate, 93);
        registerColumnType(esriFieldType.esriFieldTypeSmallInteger, -6);
        registerColumnType(esriFieldType.esriFieldTypeString, 12);
        // A null field type with a type name: code -16 is also registered above as a string
        // without a name, so this entry differs from that one only by the name xml.
        registerColumnType(null, -16, "xml");
        
        // Same pattern for code -2, which is also registered above as a string; this entry carries
        // the name timestamp and no field type.
        registerColumnType(null, -2, "timestamp");
        
    }

    @Override
    public void registerFunctions()
    {
        // Runs first, so each HANA registration below is made after any standard registration for
        // the same operator.
        StandardFunctions.registerStandardFunctions(this);      

        registerFunction(CalculationOperators.POSITION, new Position("LOCATE", ",", true));
        registerFunction(CalculationOperators.CEILING, new TemplatedSQL("CEIL ( $0 )"));
        registerFunction(CalculationOperators.LOG, new TemplatedSQL("LN ( $0 )"));
        // HANA's LOG takes the base first, so LOG10 of 1000 becomes LOG (10, 1000), which is 3,
        // while LN above gives the natural logarithm.
        registerFunction(CalculationOperators.LOG10, new TemplatedSQL("LOG (10, $0)"));
        registerFunction(CalculationOperators.CHAR_LENGTH, new TemplatedSQL("LENGTH ( $0 )"));
        // Rounds toward zero at $1 decimal places, so 2.78 with 1 gives 2.7 and -2.78 gives -2.7.
        registerFunction(CalculationOperators.TRUNCATE, new TemplatedSQL("ROUND($0, $1, ROUND_DOWN)"));
        registerFunction(CalculationOperators.CAST, new Cast());
        registerFunction(CalculationOperators.CURRENT_DATE, new TemplatedSQL("CURRENT_UTCDATE"));
        // SECONDDATE holds date and time to whole seconds, so the fractional seconds of the UTC
        // timestamp are dropped.
        registerFunction(CalculationOperators.CURRENT_TIME, new TemplatedSQL("CAST(CURRENT_UTCTIMESTAMP AS SECONDDATE)"));
        registerFunction(CalculationOperators.CURRENT_TIMESTAMP, new TemplatedSQL("CURRENT_UTCTIMESTAMP"));
        registerFunction(CalculationOperators.EXTRACT, new TemplatedSQL("EXTRACT( $0 FROM to_timestamp( $1 ) )"));
        registerFunction(CalculationOperators.SUBSTITUTE, new TemplatedSQL("REPLACE ( $0 , $1 , $2 )"));
        // WEEKDAY counts Monday as 0 through Sunday as 6; adding 1 and taking MOD 7 gives Sunday 0
        // through Saturday 6, so Monday yields 1 and Sunday yields MOD(7, 7) = 0. Null or
        // empty-string input returns NULL.
        registerFunction(CalculationOperators.DAYOFWEEK, new TemplatedSQL("CASE WHEN $0 IS NULL OR $0 = '' THEN NULL ELSE MOD( WEEKDAY( $0 ) + 1, 7 ) END"));

        // The HANA method returns 1 when the shapes meet, hence the comparison; the index variant
        // calls ST_IntersectsFilter instead of ST_Intersects.
        registerFunction(SpatialOperators.esriSpatialRelIndexIntersects, new STIntersects("$0.ST_IntersectsFilter( $1 ) = 1"));
        registerFunction(SpatialOperators.esriSpatialRelIntersects, new STIntersects("$0.ST_Intersects( $1 ) = 1"));
        
        // The arguments are swapped so the result is $0 minus $1: with $0 at 10:01:30 and $1 at
        // 10:00:00 this gives 90, and the minutes form below gives 90 / 60.0 = 1.5.
        registerFunction(CalculationOperators.SECONDS_BETWEEN, new TemplatedSQL("SECONDS_BETWEEN ( $1, $0 )"));
        registerFunction(CalculationOperators.MINUTES_BETWEEN, new TemplatedSQL("SECONDS_BETWEEN ( $1, $0 ) / 60.0"));
        registerFunction(CalculationOperators.HOURS_BETWEEN, new TemplatedSQL("SECONDS_BETWEEN ( $1, $0 ) / 3600.0"));
        registerFunction(CalculationOperators.DAYS_BETWEEN, new TemplatedSQL("SECONDS_BETWEEN( $1, $0 ) / 86400.0"));
        // The whole months from MONTHS_BETWEEN are adjusted by each date's day as a fraction of
        // its month's length; $0 on day 15 of a 30-day month and $1 on day 1 of a 31-day month add
        // 0.5 - 0.032, about 0.468.
        registerFunction(CalculationOperators.MONTHS_BETWEEN, new TemplatedSQL("MONTHS_BETWEEN ( $1, $0 ) + ( DAYOFMONTH ( $0 ) * 1.0 / DAYOFMONTH ( LAST_DAY ( $0 ) ) - DAYOFMONTH ( $1 ) * 1.0 / DAYOFMONTH ( LAST_DAY ( $1 ) ) )"));
        // Uses a 365-day year, so 730 days gives 2.0, and leap days are not counted separately.
        registerFunction(CalculationOperators.YEARS_BETWEEN, new TemplatedSQL("DAYS_BETWEEN ( $1, $0 ) / 365.0"));
        
        
        // Values are cast to DECIMAL(38, 15), with 15 digits after the point, before aggregating,
        // and the empty OVER () spans the whole result, so every row receives the same value.
        registerFunction(CalculationOperators.WINDOW_STDDEV, new TemplatedSQL("STDDEV_SAMP ( CAST ($0 AS DECIMAL (38, 15) ) ) OVER ()")); 
        registerFunction(CalculationOperators.WINDOW_AVG, new TemplatedSQL("AVG ( CAST ($0 AS DECIMAL (38, 15) ) ) OVER ()"));
        registerFunction(CalculationOperators.WINDOW_SUM, new TemplatedSQL("SUM ( CAST ($0 AS DECIMAL (38, 15) ) ) OVER ()"));
        
        registerFunction(esriStatisticType.sum, new TemplatedSQL("SUM ( CAST ($0 AS DECIMAL (38, 15) ) )"));
        registerFunction(esriStatisticType.avg, new TemplatedSQL("AVG ( CAST ($0 AS DECIMAL (38, 15) ) )"));
        
        
        // Spatial Functions
        registerFunction("ST_X", new TemplatedSQL("$0.ST_X()"));
        registerFunction("ST_Y", new TemplatedSQL("$0.ST_Y()"));
        registerFunction("ST_ENVELOPE", new TemplatedSQL("$0.ST_Envelope()"));
        registerFunction("ST_GEOMETRYTYPE", new TemplatedSQL("$0.ST_GeometryType()"));
        registerFunction("ST_ASBINARY", new TemplatedSQL("$0")); // geometry is passed through unchanged
        registerFunction("ST_SRID", new TemplatedSQL("$0.ST_Srid()"));
        registerFunction("ST_POINTN", new TemplatedSQL("$0.ST_PointN( $1 )"));

        registerFunction("ST_GeomFromWKB", new TemplatedSQL("ST_GeomFromWKB( $0 , $1 )"));

        registerFunction("ST_IsValid", new TemplatedSQL("$0.ST_IsValid()"));        
        
        // $1 and $2 sit directly against the method calls with no separator, so whatever text they
        // receive is spliced in around .ST_Centroid().
        registerFunction("EnvelopeCentroid", new TemplatedSQL("$0.ST_Envelope()$1.ST_Centroid()$2"));
        registerFunction("ST_Centroid", new TemplatedSQL("$0$1.ST_Centroid()$2"));

        registerFunction("ST_XMIN", new TemplatedSQL("$0.ST_XMIN()"));
        registerFunction("ST_YMIN", new TemplatedSQL("$0.ST_YMIN()"));
        registerFunction("ST_XMAX", new TemplatedSQL("$0.ST_XMAX()"));
        registerFunction("ST_YMAX", new TemplatedSQL("$0.ST_YMAX()"));


        registerFunction("CAST_TO_DECIMAL", new TemplatedSQL("CAST ( $0 AS DECIMAL (38, 15) )"));

        registerFunction(CalculationOperators.DATEVALUE, new DateValue());
        registerFunction(CalculationOperators.DATE, new Date());
        registerFunction(CalculationOperators.VALUE, new Value());
        // Identifiers are qualified with a double-quote character.
        setQualifyFunction(new SimpleQualifier("\""));
    }

    /**
     * The literal becomes a ? placeholder bound to its value and is wrapped by the registered CAST
     * function: a java.sql.Date is cast to date and a Timestamp to timestamp. Any other value
     * yields an empty Optional.
     */
    @Override
    public Optional<SQLPart> transformLiteral(ILiteral literal)
    {
        IFunction func = getFunction(CalculationOperators.CAST);

        final SQLPart date = new ValueExpression("?", new StatementParameter(literal.getValue()));
        if (literal.getValue() instanceof java.sql.Date)
        {
            return Optional.of(
                func.translate(date, new Expression("date")));
        }
        else if (literal.getValue() instanceof Timestamp)
        {
            return Optional.of(
                func.translate(date, new Expression("timestamp")));
        }

        return Optional.empty();
    }

    /**
     * Each factory passes this dialect to the query it builds; time series, histogram bins and
     * centroid use HANA classes, while box plot and the spatial sub-select use shared
     * implementations.
     */
    @Override
    public AbstractSelectQuery getTimeSeriesQuery(ITimeSeriesParameters timeSeriesInfo, IAbstractView view)
    {
        return new TimeSeriesQuery(this, timeSeriesInfo, view);
    }

    @Override
    public AbstractSelectQuery getBoxPlotQuery(IBoxPlotParameters boxPlotInfo, IAbstractView view)
    {
        return new BoxPlotQueryBase(this, boxPlotInfo, view);
    }

    @Override
    public AbstractSelectQuery getGeneratorBinsQuery(IHistogramParameters histogramInfo)
    {
        return new GeneratorBinsQuery(this, histogramInfo);
    }

    @Override
    public AbstractSelectQuery getSpatialSubSelect(IView iView)
    {
        return new SpatialColumnSubSelectWithRowNumber(this, iView);
    }

    @Override
    public AbstractSelectQuery getCentroidQuery(ICentroidParameters centroidInfo, IAbstractView view)
    {
        return new HANACentroidQuery(this, centroidInfo, view);
    }
}
