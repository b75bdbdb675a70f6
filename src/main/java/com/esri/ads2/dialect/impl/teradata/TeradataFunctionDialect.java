/*
 * Configures the Teradata SQL dialect by filling the tables inherited from
 * AbstractFunctionDialect. registerColumnTypes maps JDBC type codes, sometimes with a database
 * type name, to esri field types and marks TIME types unusable. registerFunctions writes SQL
 * templates for calculation operators, statistics, window functions and ST_GEOMETRY methods, then
 * sets double-quote identifier quoting. The remaining overrides hand out Teradata query objects
 * for time series, box plots, histogram bins and spatial sub-selects, each built around this
 * dialect instance.
 */
package com.esri.ads2.dialect.impl.teradata;

import com.esri.ads.dialect.advancedCapabilities.IBoxPlotParameters;
import com.esri.ads.dialect.advancedCapabilities.IHistogramParameters;
import com.esri.ads.dialect.advancedCapabilities.ITimeSeriesParameters;
import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IView;
import com.esri.ads.dialect.featurelayer.calculation.CalculationOperators;
import com.esri.ads.dialect.featurelayer.esriStatisticType;
import com.esri.ads.dialect.functions.SimpleQualifier;
import com.esri.ads2.dialect.functions.AbstractFunctionDialect;
import com.esri.ads2.dialect.functions.StandardFunctions;
import com.esri.ads2.dialect.functions.SubstringFunction;
import com.esri.ads2.dialect.functions.TemplatedSQL;
import com.esri.ads2.dialect.impl.teradata.functions.CaseWhenStatementTD;
import com.esri.ads2.dialect.impl.teradata.functions.Cast;
import com.esri.ads2.dialect.impl.teradata.functions.Date;
import com.esri.ads2.dialect.impl.teradata.functions.DateValue;
import com.esri.ads2.dialect.impl.teradata.functions.IntervalBetween;
import com.esri.ads2.dialect.impl.teradata.functions.Value;
import com.esri.ads2.dialect.impl.teradata.queries.BoxPlotQuery;
import com.esri.ads2.dialect.impl.teradata.queries.GeneratorBinsQuery;
import com.esri.ads2.dialect.impl.teradata.queries.TimeSeriesQuery;
import com.esri.ads2.generators.SQLPartListGenerator;
import com.esri.ads2.generators.query.QueryOrderBy;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.impl.SpatialColumnSubSelect;

import java.sql.Types;

public class TeradataFunctionDialect extends AbstractFunctionDialect
{

    @Override
    public void registerColumnTypes()
    {
        //these column types are not supported in the driver and they are not usable.
        registerUnsupportedSqlType(Types.TIME);
        registerUnsupportedSqlType(Types.TIME_WITH_TIMEZONE);

        // A 64-bit BIGINT is reported as a double field, the same field type used for DECIMAL,
        // NUMERIC, DOUBLE and FLOAT below, not as an integer field.
        registerColumnType(esriFieldType.esriFieldTypeDouble, Types.BIGINT);
        registerColumnType(esriFieldType.esriFieldTypeString, Types.BINARY);
        registerColumnType(esriFieldType.esriFieldTypeString, Types.CHAR);
        // The three-argument form also passes a database type name; geometry is registered under
        // both OTHER and CLOB with the same SYSUDTLIB.ST_GEOMETRY name.
        registerColumnType(esriFieldType.esriFieldTypeGeometry, Types.OTHER, "SYSUDTLIB.ST_GEOMETRY");
        registerColumnType(esriFieldType.esriFieldTypeGeometry, Types.CLOB, "SYSUDTLIB.ST_GEOMETRY");
        registerColumnType(esriFieldType.esriFieldTypeDate, Types.DATE);
        registerColumnType(esriFieldType.esriFieldTypeDouble, Types.DECIMAL);
        registerColumnType(esriFieldType.esriFieldTypeDouble, Types.DOUBLE);
        registerColumnType(esriFieldType.esriFieldTypeDouble, Types.FLOAT);
        registerColumnType(esriFieldType.esriFieldTypeInteger, Types.INTEGER);
        registerColumnType(esriFieldType.esriFieldTypeString, Types.LONGNVARCHAR);
        registerColumnType(esriFieldType.esriFieldTypeString, Types.LONGVARCHAR);
        registerColumnType(esriFieldType.esriFieldTypeString, Types.NCHAR);
        registerColumnType(esriFieldType.esriFieldTypeDouble, Types.NUMERIC);
        registerColumnType(esriFieldType.esriFieldTypeString, Types.NVARCHAR);
        registerColumnType(esriFieldType.esriFieldTypeSingle, Types.REAL);
        registerColumnType(esriFieldType.esriFieldTypeSmallInteger, Types.SMALLINT);
        registerColumnType(esriFieldType.esriFieldTypeDate, Types.TIMESTAMP);
        registerColumnType(esriFieldType.esriFieldTypeSmallInteger, Types.TINYINT);
        registerColumnType(esriFieldType.esriFieldTypeString, Types.VARCHAR);
        // These entries register a SQL type with no esri field type; the BINARY one carries the
        // type name timestamp, which sets it apart from the plain BINARY-to-string mapping above.
        registerColumnType(null, Types.LONGNVARCHAR, "xml");
        registerColumnType(null, Types.BINARY, "timestamp");
        registerColumnType(null, Types.SQLXML);
    }

    @Override
    public void registerFunctions()
    {
        // The standard set is registered first and the Teradata entries follow; in the templates,
        // $0, $1 and $2 stand for the operator's arguments by position.
        StandardFunctions.registerStandardFunctions(this);

        // Teradata LN is the natural logarithm and its LOG is base 10, so LOG maps to LN and LOG10
        // maps to LOG.
        registerFunction(CalculationOperators.LOG, new TemplatedSQL("LN( $0 )"));
        registerFunction(CalculationOperators.LOG10, new TemplatedSQL("LOG( $0 )"));
        // Concatenating with an empty string turns the argument into character data first, so
        // LENGTH, UPPER and LOWER also accept numeric arguments.
        registerFunction(CalculationOperators.CHAR_LENGTH, new TemplatedSQL("LENGTH ( '' || $0 )"));
        registerFunction(CalculationOperators.UPPER, new TemplatedSQL("UPPER ( '' || $0 )"));
        registerFunction(CalculationOperators.LOWER, new TemplatedSQL("LOWER ( '' || $0 )"));
        registerFunction(CalculationOperators.MOD, new TemplatedSQL("$0 MOD $1"));

        registerFunction(CalculationOperators.CONCAT, new TemplatedSQL(" $0 || $1 ||''"));

        registerFunction(CalculationOperators.CAST, new Cast("CAST", "AS"));

        registerFunction(CalculationOperators.TRUNCATE, new TemplatedSQL("TRUNC ( $0 , $1 )"));

        registerFunction(CalculationOperators.SUBSTRING, new SubstringFunction("SUBSTRING", true));

        registerFunction(CalculationOperators.CURRENT_DATE, new TemplatedSQL("CURRENT_DATE AT 'GMT'"));
        // CURRENT_TIME is built from a timestamp with zero fractional-second digits rather than a
        // TIME value, matching TIME being registered as unsupported above.
        registerFunction(CalculationOperators.CURRENT_TIME, new TemplatedSQL("CURRENT_TIMESTAMP(0) AT 'GMT'"));
        registerFunction(CalculationOperators.CURRENT_TIMESTAMP, new TemplatedSQL("CURRENT_TIMESTAMP AT 'GMT'"));

        // Casting to timestamp lets EXTRACT pull time fields such as HOUR even when the argument
        // is a DATE.
        registerFunction(CalculationOperators.EXTRACT, new TemplatedSQL("EXTRACT( $0 FROM CAST($1 AS timestamp) )"));

        registerFunction(CalculationOperators.SUBSTITUTE, new TemplatedSQL("CAST( OREPLACE( $0 , $1 , $2 ) AS VARCHAR(200))"));

        registerFunction(CalculationOperators.DAYOFWEEK, new TemplatedSQL("( TD_DAY_OF_WEEK ( $0 ) - 1 )")); // Teradata's day of week starts at 1; shifted to start at 0

        // Each factor scales a day count: 24*60*60 gives 86400 seconds per day, 24*60 gives 1440
        // minutes and 24 gives hours; DAYS_BETWEEN passes null for no scaling.
        registerFunction(CalculationOperators.SECONDS_BETWEEN, new IntervalBetween("24*60*60"));
        registerFunction(CalculationOperators.MINUTES_BETWEEN, new IntervalBetween("24*60"));
        registerFunction(CalculationOperators.HOURS_BETWEEN, new IntervalBetween("24"));
        registerFunction(CalculationOperators.DAYS_BETWEEN, new IntervalBetween(null));

        registerFunction(CalculationOperators.MONTHS_BETWEEN, new TemplatedSQL("MONTHS_BETWEEN ( CAST ( $0 AS TIMESTAMP ), CAST ( $1 AS TIMESTAMP ) )"));
        // Date subtraction yields days, which are divided by a fixed 365.0 with no leap-year
        // adjustment; for example, 730 days gives 2.0, cast to DECIMAL(18,0) as 2.
        registerFunction(CalculationOperators.YEARS_BETWEEN, new TemplatedSQL("CAST ( ( CAST ( $0 AS DATE ) - CAST ( $1 AS DATE ) ) / 365.0 AS DECIMAL(18,0) )"));

        // Arguments to these aggregates are cast to DECIMAL(38,15), a fixed type with 38 digits
        // and 15 after the point, whatever the column type; VAR_SAMP is left uncast.
        registerFunction(esriStatisticType.stddev, new TemplatedSQL("STDDEV_SAMP ( CAST ($0 AS DECIMAL (38, 15) ) )"));
        registerFunction(esriStatisticType.var, new TemplatedSQL("VAR_SAMP ( $0 )"));

        registerFunction(esriStatisticType.sum, new TemplatedSQL("SUM ( CAST ($0 AS DECIMAL (38, 15) ) )"));
        registerFunction(esriStatisticType.avg, new TemplatedSQL("AVG ( CAST ($0 AS DECIMAL (38, 15) ) )"));

        registerFunction(CalculationOperators.WINDOW_STDDEV, new TemplatedSQL("STDDEV_SAMP ( CAST ($0 AS DECIMAL (38, 15) ) ) OVER ()"));
        registerFunction(CalculationOperators.WINDOW_AVG, new TemplatedSQL("AVG ( CAST ($0 AS DECIMAL (38, 15) ) ) OVER ()"));
        registerFunction(CalculationOperators.WINDOW_SUM, new TemplatedSQL("SUM ( CAST ($0 AS DECIMAL (38, 15) ) ) OVER ()"));
        // The frame holds only the single preceding row in $1 order, so MIN returns that row's $0;
        // on the first row the frame is empty and the result is NULL.
        registerFunction(CalculationOperators.WINDOW_LAG, new TemplatedSQL("MIN ( $0 ) OVER ( ORDER BY $1 ROWS BETWEEN 1 PRECEDING AND 1 PRECEDING )"));

        // Spatial functions use Teradata's method-call syntax on the ST_GEOMETRY value, so $0 must
        // be a geometry expression.
        registerFunction("ST_X", new TemplatedSQL("$0.ST_X()"));
        registerFunction("ST_Y", new TemplatedSQL("$0.ST_Y()"));
        registerFunction("ST_ENVELOPE", new TemplatedSQL("$0.ST_Envelope()"));
        registerFunction("ST_GEOMETRYTYPE", new TemplatedSQL("$0.ST_GeometryType()"));
        registerFunction("ST_ASBINARY", new TemplatedSQL("$0.ST_AsBinary()"));
        registerFunction("ST_SRID", new TemplatedSQL("$0.ST_SRID()"));
        registerFunction("ST_POINTN", new TemplatedSQL("$0.ST_PointN( $1 )"));
        registerFunction("ST_GeomFromWKB", new TemplatedSQL("NEW ST_Geometry( $0 , $1 )")); // second param is assuming SRID
        registerFunction("ST_IsValid", new TemplatedSQL("$0.ST_IsValid()"));
        registerFunction("ST_MBR", new TemplatedSQL("$0.ST_MBR()"));
        // Bounding-box coordinates come from the MBR methods of the geometry rather than from a
        // separate envelope.
        registerFunction("ST_XMIN", new TemplatedSQL("$0.ST_MBR_Xmin()"));
        registerFunction("ST_YMIN", new TemplatedSQL("$0.ST_MBR_Ymin()"));
        registerFunction("ST_XMAX", new TemplatedSQL("$0.ST_MBR_Xmax()"));
        registerFunction("ST_YMAX", new TemplatedSQL("$0.ST_MBR_Ymax()"));

        registerFunction("CAST_TO_DECIMAL", new TemplatedSQL("CAST ( $0 AS DECIMAL (38, 15) )"));

        registerFunction(CalculationOperators.CASE, new CaseWhenStatementTD());
        registerFunction(CalculationOperators.DATEVALUE, new DateValue());
        registerFunction(CalculationOperators.DATE, new Date());
        registerFunction(CalculationOperators.VALUE, new Value());

        // Identifiers are quoted with double quotes.
        setQualifyFunction(new SimpleQualifier("\""));
    }

    @Override
    public SQLPartListGenerator getObjectIdsOrderBy()
    {
        return new QueryOrderBy();
    }

    @Override
    public AbstractSelectQuery getTimeSeriesQuery(ITimeSeriesParameters timeSeriesInfo, IAbstractView view)
    {
        // Each factory method passes this dialect into the Teradata-specific query class together
        // with the caller's parameters.
        return new TimeSeriesQuery(this, timeSeriesInfo, view);
    }

    @Override
    public AbstractSelectQuery getBoxPlotQuery(IBoxPlotParameters boxPlotInfo, IAbstractView view)
    {
        return new BoxPlotQuery(this, boxPlotInfo, view);
    }

    @Override
    public AbstractSelectQuery getGeneratorBinsQuery(IHistogramParameters histogramInfo)
    {
        return new GeneratorBinsQuery(this, histogramInfo);
    }

    @Override
    public AbstractSelectQuery getSpatialSubSelect(IView iView)
    {
        return new SpatialColumnSubSelect(this, iView, null);
    }
}
