/*
 * Sets up the PostgreSQL SQL dialect: it maps JDBC column types to Esri field types, registers SQL
 * templates for attribute, statistic, date and spatial operations, turns date literals and query
 * geometries into SQL, and supplies PostgreSQL query builders. Templates are registered in layers:
 * the standard set first, then attribute functions, then PostGIS functions, then overrides keyed
 * by column data type for geography and for the sde ST_Geometry types. transformLiteral and
 * toGeometry look their templates up in this registry, so registerFunctions must have run before
 * they are called. Each $n placeholder in a template takes the nth argument passed to translate.
 */
package com.esri.ads2.dialect.impl.postgresql;

import static com.esri.ads.dialect.esriFieldType.esriFieldTypeDate;
import static com.esri.ads.dialect.esriFieldType.esriFieldTypeDouble;
import static com.esri.ads.dialect.esriFieldType.esriFieldTypeGeometry;
import static com.esri.ads.dialect.esriFieldType.esriFieldTypeInteger;
import static com.esri.ads.dialect.esriFieldType.esriFieldTypeSingle;
import static com.esri.ads.dialect.esriFieldType.esriFieldTypeSmallInteger;
import static com.esri.ads.dialect.esriFieldType.esriFieldTypeString;

import com.esri.ads.dialect.IPropertySet;
import com.esri.ads.dialect.StatementParameter;
import com.esri.ads.dialect.advancedCapabilities.IBoxPlotParameters;
import com.esri.ads.dialect.advancedCapabilities.IBufferParameters;
import com.esri.ads.dialect.advancedCapabilities.ICentroidParameters;
import com.esri.ads.dialect.advancedCapabilities.IFindNearestParameters;
import com.esri.ads.dialect.advancedCapabilities.ILocateParameters;
import com.esri.ads.dialect.advancedCapabilities.ITimeSeriesParameters;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.featurelayer.calculation.CalculationOperators;
import com.esri.ads.dialect.featurelayer.calculation.ConditionOperators;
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
import com.esri.ads2.dialect.impl.postgresql.functions.Date;
import com.esri.ads2.dialect.impl.postgresql.functions.DateValue;
import com.esri.ads2.dialect.impl.postgresql.functions.Value;
import com.esri.ads2.dialect.impl.postgresql.queries.BoxPlotQuery;
import com.esri.ads2.dialect.impl.postgresql.queries.BufferQueryPostgreSQL;
import com.esri.ads2.dialect.impl.postgresql.queries.CentroidQueryPostgreSQL;
import com.esri.ads2.dialect.impl.postgresql.queries.FindNearestQueryPostgreSQL;
import com.esri.ads2.dialect.impl.postgresql.queries.TimeSeriesQuery;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.impl.locate.LocateQuery;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public class PostgreSQLFunctions extends AbstractFunctionDialect {
  /**
   * Data type names that serve both as column type names and as keys for type-specific overrides;
   * toGeometry compares GEOGRAPHY with the field's dataType property.
   */
  public static final String ST_GEOMETRY = "st_geometry";
  public static final String GEOMETRY = "geometry";
  public static final String GEOGRAPHY = "geography";
  public static final String ST_GEOM_FROM_WKB = "ST_GeomFromWKB";

  /**
   * Prefix added to a spatial relation name to form the key of its join variant, for example JOIN_
   * followed by the contains relation name.
   */
  public static final String JOIN = "JOIN_";
  public static final String SDE_ST_INTERSECTS = "sde.ST_Intersects( $0, $1 ) = 't'";
  public static final String ST_XMIN = "ST_XMIN";
  public static final String ST_YMIN = "ST_YMIN";
  public static final String ST_XMAX = "ST_XMAX";
  public static final String ST_YMAX = "ST_YMAX";
  /**
   * Subtypes of the sde ST_Geometry column type; each is registered as a Types.DISTINCT column and
   * gets the same sde overrides as st_geometry.
   */
  protected static final List<String> SUB_GEOMETRY_TYPES = Arrays
      .asList("st_polygon", "st_point", "st_linestring", "st_multipoint",
          "st_multilinestring", "st_multipolygon");

  @Override
  public void registerColumnTypes() {
    // TIME columns, with or without time zone, are marked unsupported rather than mapped to the
    // date field type, which here covers only TIMESTAMP and DATE.
    registerUnsupportedSqlType(Types.TIME);
    registerUnsupportedSqlType(Types.TIME_WITH_TIMEZONE);
    registerColumnType(esriFieldTypeSmallInteger, Types.SMALLINT);
    registerColumnType(esriFieldTypeSmallInteger, Types.TINYINT);
    registerColumnType(esriFieldTypeInteger, Types.INTEGER);
    registerColumnType(esriFieldTypeSingle, Types.REAL);
    // BIGINT maps to the double field type rather than integer, as do all the decimal and floating
    // kinds below.
    registerColumnType(esriFieldTypeDouble, Types.BIGINT);
    registerColumnType(esriFieldTypeDouble, Types.DECIMAL);
    registerColumnType(esriFieldTypeDouble, Types.DOUBLE);
    registerColumnType(esriFieldTypeDouble, Types.FLOAT);
    registerColumnType(esriFieldTypeDouble, Types.NUMERIC);
    // Binary columns are reported as strings.
    registerColumnType(esriFieldTypeString, Types.BINARY);
    registerColumnType(esriFieldTypeString, Types.CHAR);
    registerColumnType(esriFieldTypeString, Types.LONGNVARCHAR);
    registerColumnType(esriFieldTypeString, Types.LONGVARCHAR);
    registerColumnType(esriFieldTypeString, Types.NCHAR);
    registerColumnType(esriFieldTypeString, Types.NVARCHAR);
    registerColumnType(esriFieldTypeString, Types.VARCHAR);
    // For Types.OTHER the third argument selects by database type name: uuid columns become
    // strings, while geometry, geography and st_geometry become geometry fields.
    registerColumnType(esriFieldTypeString, Types.OTHER, "uuid");
    registerColumnType(esriFieldTypeGeometry, Types.OTHER, GEOMETRY);
    registerColumnType(esriFieldTypeGeometry, Types.OTHER, GEOGRAPHY);
    registerColumnType(esriFieldTypeGeometry, Types.OTHER, ST_GEOMETRY);
    // ST_Geometry subtypes report as Types.DISTINCT, so they are registered under that code
    // instead of OTHER.
    for (String subType : SUB_GEOMETRY_TYPES) {
      registerColumnType(esriFieldTypeGeometry, Types.DISTINCT, subType);
    }
    registerColumnType(esriFieldTypeDate, Types.TIMESTAMP);
    registerColumnType(esriFieldTypeDate, Types.DATE);
  }

  @Override
  public void registerFunctions() {
    // register all of the standard functions
    StandardFunctions.registerStandardFunctions(this);

    // These run after the standard set, so a template registered here under a name the standard
    // set also uses is the later registration.
    registerAttributeFunctions();
    registerPostGISFunctions();
    registerSTGeometryFunctions();

    // identifiers are quoted with double quotes
    setQualifyFunction(new SimpleQualifier("\""));
  }

  protected void registerAttributeFunctions() {
    // Case-insensitive string equality: each side is trimmed and lowercased and a null becomes the
    // empty string, so null equals '' and ' ABC' equals 'abc'.
    registerFunction(
        ConditionOperators.STR_EQ,
        new TemplatedSQL(
            "(CASE WHEN $0 is null then '' else LOWER(TRIM($0)) END) = (CASE WHEN $1 is "
                + "null then '' else LOWER(TRIM($1)) END)"));
    registerFunction(
        ConditionOperators.STR_NEQ,
        new TemplatedSQL(
            "(CASE WHEN $0 is null then '' else LOWER(TRIM($0)) END) <> (CASE WHEN $1 is"
                + " null then '' else LOWER(TRIM($1)) END)"));

    // $args is joined with " , " and is not trimmed or lowercased by this template, so list values
    // only match if they are already lowercase and trimmed.
    registerFunction(ConditionOperators.STR_IN, new TemplatedSQL(
        "(CASE WHEN $0 is null then '' else LOWER(TRIM($0)) END) IN ( $args )", " , "));
    // True for null, for '' and for strings of only spaces, since TRIM reduces those to ''.
    registerFunction(ConditionOperators.STR_IS_EMPTY, new TemplatedSQL(
        "(CASE WHEN $0 is null then '' else LOWER(TRIM($0)) END) = '' OR $0 IS NULL"));
    registerFunction(ConditionOperators.STR_IS_NOT_EMPTY, new TemplatedSQL(
        "(CASE WHEN $0 is null then '' else LOWER(TRIM($0)) END) <> '' AND $0 IS "
            + "NOT "
            + "NULL", " , "));

    // Calculation Operators
    registerFunction(CalculationOperators.CURRENT_DATE, new TemplatedSQL("CURRENT_DATE"));
    // CURRENT_TIMESTAMP(0) is rounded to whole seconds and timezone('UTC', ...) gives the UTC
    // wall-clock timestamp, so CURRENT_TIME yields a full timestamp rather than a time of day.
    registerFunction(CalculationOperators.CURRENT_TIME,
        new TemplatedSQL("timezone('UTC', CURRENT_TIMESTAMP(0))"));
    registerFunction(CalculationOperators.CURRENT_TIMESTAMP,
        new TemplatedSQL("timezone('UTC', CURRENT_TIMESTAMP)"));
    // PostgreSQL's two-argument TRUNC and ROUND take numeric, so $0 is cast first; TRUNC(2.789, 1)
    // gives 2.7.
    registerFunction(CalculationOperators.TRUNCATE, new TemplatedSQL("TRUNC("
        + "$0 ::numeric, $1)"));
    // $1 is a type name placed verbatim after ::, as transformLiteral does with date and
    // timestamp.
    registerFunction(CalculationOperators.CAST, new TemplatedSQL(" ($0)::$1"));
    registerFunction(CalculationOperators.SUBSTITUTE,
        new TemplatedSQL("REPLACE( $0 , $1 , $2 )"));
    registerFunction(CalculationOperators.EXTRACT,
        new TemplatedSQL("EXTRACT( $0 FROM $1 )"));
    // dow numbers Sunday as 0 through Saturday as 6; the CASE passes a null input through as null.
    registerFunction(CalculationOperators.DAYOFWEEK, new TemplatedSQL("( CASE WHEN "
        + "$0 IS NULL THEN NULL ELSE "
        + "EXTRACT "
        + "( "
        + "dow from ($0)::timestamp ) END)"));

    // StatisticType Operators
    registerFunction(esriStatisticType.sum, new TemplatedSQL("SUM ( CAST( $0 AS "
        + "DECIMAL (38, 15)) )"));
    // VARIANCE is PostgreSQL's sample variance; the sum above is accumulated as DECIMAL(38, 15),
    // so integer and float columns are summed at a fixed precision.
    registerFunction(esriStatisticType.var, new TemplatedSQL("VARIANCE ( $0 )"));

    // Math Functions

    registerFunction(CalculationOperators.LOG, new TemplatedSQL("LN ( $0 )"));
    // PostgreSQL's one-argument LOG is base 10 and LN is natural, so LOG maps to LN and LOG10 to
    // LOG; LOG10(100) renders LOG(100), which is 2.
    registerFunction(CalculationOperators.LOG10, new TemplatedSQL("LOG ( $0 )"));
    // ROUND(2.345, 2) on numeric gives 2.35.
    registerFunction(CalculationOperators.ROUND,
        new TemplatedSQL("ROUND ( $0 ::numeric , $1 )"));

    // String Functions
    registerFunction(CalculationOperators.CHAR_LENGTH,
        new TemplatedSQL("CHAR_LENGTH ( $0::text )"));

    // Serial Function
    registerFunction("GENERATE_SERIES", new TemplatedSQL("GENERATE_SERIES($0, " +
        "$1, $2::interval)"));
    // $1 is cast to interval, so it can be a string such as '1 day'; GENERATE_SERIES above steps
    // by the same kind of interval in $2.
    registerFunction("ADD_DATE", new TemplatedSQL("$0 + $1::interval"));
    // $0 is epoch milliseconds; bigint divided by the integer 1000 is integer division in
    // PostgreSQL, so 1500 becomes 1 second, and at time zone 'UTC' yields the UTC timestamp
    // without zone.
    registerFunction("TO_TIMESTAMP", new TemplatedSQL("to_timestamp( $0 ::bigint/ "
        + "1000) at time " + "zone 'UTC'"));

    // DATEVALUE, VALUE and DATE use dedicated function classes instead of a fixed template.
    registerFunction(CalculationOperators.DATEVALUE, new DateValue());
    registerFunction(CalculationOperators.VALUE, new Value());

    registerFunction(CalculationOperators.DATE, new Date());

    // Expression Functions
    registerFunction(CalculationOperators.SECONDS_BETWEEN, new TemplatedSQL(""
        + "(EXTRACT(epoch from $0)- EXTRACT(epoch from "
        + "$1))::numeric"));
    // Each *_BETWEEN form subtracts the epoch seconds of $1 from those of $0, so the result is
    // positive when $0 is later; minutes divide by 60.0, hours by 3600 and days by 3600 then 24.0,
    // so 5400 seconds is 1.5 hours and 129600 seconds is 1.5 days.
    registerFunction(CalculationOperators.MINUTES_BETWEEN, new TemplatedSQL(""
        + "((EXTRACT(epoch from $0)- EXTRACT(epoch from "
        + "$1))/60.0)::numeric"));
    registerFunction(CalculationOperators.HOURS_BETWEEN, new TemplatedSQL(""
        + "((EXTRACT(epoch from $0)- EXTRACT(epoch from "
        + "$1))/3600)::numeric"));
    registerFunction(CalculationOperators.DAYS_BETWEEN, new TemplatedSQL(""
        + "((EXTRACT(epoch from $0)- EXTRACT(epoch from "
        + "$1))/3600/24.0)::numeric"));
    // Months use age(), which splits the gap into years, months and days, with a day counted as
    // 1/30 of a month; an age of 1 year 2 months 15 days gives 12 + 2 + 0.5 = 14.5.
    registerFunction(CalculationOperators.MONTHS_BETWEEN,
        new TemplatedSQL("(date_part('year', age( $0 , $1 )) * 12 + "
            + "date_part('months', age( $0 , $1 )) + "
            + "date_part('day', age( $0 , $1 )) / 30.0)::numeric"));
    // Same age() split, with a month as 1/12 and a day as 1/365 of a year: 1 year 2 months 15 days
    // gives about 1 + 0.1667 + 0.0411 = 1.2078.
    registerFunction(CalculationOperators.YEARS_BETWEEN,
        new TemplatedSQL("(date_part('year', age( $0, $1 )) + "
            + "date_part('months', age( $0 , $1 )) / 12.0 + "
            + "date_part('day', age( $0 , $1 )) / "
            + "365.0)::numeric"));

    // OVER () makes the sample standard deviation a window over the whole result, so every row
    // carries the same value and no rows are grouped.
    registerFunction(CalculationOperators.WINDOW_STDDEV,
        new TemplatedSQL("STDDEV_SAMP ( $0 ) "
            + "OVER ()"));
  }

  /**
   * Templates registered here by name alone apply to PostGIS geometry; the geography entries near
   * the end are keyed by data type.
   */
  protected void registerPostGISFunctions() {
    // SpatialOperator Functions
    registerFunction(SpatialOperators.esriSpatialRelIntersects,
        new TemplatedSQL("ST_Intersects( $0, $1 ) = 't'"));
    // The contains relation renders ST_Within($0, $1) and within renders ST_Contains($0, $1), with
    // the operands in the order given.
    registerFunction(SpatialOperators.esriSpatialRelContains,
        new TemplatedSQL("ST_Within( $0, $1 ) = 't'"));
    registerFunction(SpatialOperators.esriSpatialRelCrosses,
        new TemplatedSQL("ST_Crosses( $0, $1 ) = 't'"));
    registerFunction(SpatialOperators.esriSpatialRelOverlaps,
        new TemplatedSQL("ST_Overlaps( $0, $1 ) = 't'"));
    registerFunction(SpatialOperators.esriSpatialRelTouches,
        new TemplatedSQL("ST_Touches( $0, $1 ) = 't'"));
    registerFunction(SpatialOperators.esriSpatialRelWithin,
        new TemplatedSQL("ST_Contains( $0, $1 ) = 't'"));
    // Envelope and index intersects both use the && bounding-box overlap operator, which compares
    // only bounding boxes and can use a spatial index.
    registerFunction(SpatialOperators.esriSpatialRelEnvelopeIntersects,
        new TemplatedSQL(" $0 && $1 = 't'"));
    registerFunction(SpatialOperators.esriSpatialRelIndexIntersects,
        new TemplatedSQL(" $0 && $1 "
            + " = 't'"));

    // "Standardized" relationships used in joins
    // For a left join, the spatial relationship gets reversed and then transformed
    // to the standard version; For example, "R contains L" becomes "L within R"
    // which then is transformed to "ST_CONTAINS( R.SHAPE, L.SHAPE)"
    registerFunction(JOIN + SpatialOperators.esriSpatialRelIntersects,
        new TemplatedSQL("ST_Intersects( $0, $1 ) = 't'"));
    // The join forms of contains and within swap $0 and $1 compared with the filter forms above.
    registerFunction(JOIN + SpatialOperators.esriSpatialRelContains,
        new TemplatedSQL("ST_Within( $1, $0 ) = 't'"));
    registerFunction(JOIN + SpatialOperators.esriSpatialRelWithin,
        new TemplatedSQL("ST_Contains( $1, $0 ) = 't'"));

    // Geometry Functions
    registerFunction("EnvelopeCentroid",
        new TemplatedSQL("ST_Centroid(ST_Envelope($0::geometry))"));
    // EnvelopeCentroid above takes the centre of the bounding box, while ST_Centroid takes the
    // geometric centroid; both cast to geometry, so geography inputs are accepted.
    registerFunction("ST_Centroid",
        new TemplatedSQL("ST_Centroid($0::geometry)"));
    registerFunction(ST_XMIN, new TemplatedSQL("ST_XMIN( $0 )"));
    registerFunction(ST_YMIN, new TemplatedSQL("ST_YMIN( $0 )"));
    registerFunction(ST_XMAX, new TemplatedSQL("ST_XMAX( $0 )"));
    registerFunction(ST_YMAX, new TemplatedSQL("ST_YMAX( $0 )"));
    registerFunction("ST_X", new TemplatedSQL("ST_X( $0 )"));
    registerFunction("ST_Y", new TemplatedSQL("ST_Y( $0 )"));

    registerFunction("ST_ENVELOPE", new TemplatedSQL("ST_ENVELOPE( $0::geometry )"));
    registerFunction("ST_GEOMETRYTYPE", new TemplatedSQL("ST_GeometryType( $0 )"));
    registerFunction("ST_ASBINARY", new TemplatedSQL("ST_AsBinary( $0 )"));
    registerFunction("ST_SRID", new TemplatedSQL("ST_Srid( $0 )"));
    // The point takes x from $0 and y from $1, and ST_SetSRID tags it with the SRID in $2.
    registerFunction("ST_POINT",
        new TemplatedSQL("ST_SetSRID( ST_Point( $0, $1), $2 )"));
    // Casting to geography makes the buffer distance in $1 a length in meters.
    registerFunction("ST_BUFFER", new TemplatedSQL("ST_Buffer($0::geography, $1)"));
    registerFunction("ST_TRANSFORM", new TemplatedSQL("ST_TRANSFORM($0, $1)"));
    registerFunction("ST_GEOMFROMTEXT",
        new TemplatedSQL("ST_GeomFromText( $0 , $1 )"));

    // geography

    // Geometry Functions
    registerFunction(GEOGRAPHY, ST_XMIN, new TemplatedSQL("ST_XMIN( $0::geometry )"));
    // Geography values are cast to geometry for the bounds and coordinate accessors, and these
    // versions are registered under the geography data type.
    registerFunction(GEOGRAPHY, ST_YMIN, new TemplatedSQL("ST_YMIN( $0::geometry )"));
    registerFunction(GEOGRAPHY, ST_XMAX, new TemplatedSQL("ST_XMAX( $0::geometry )"));
    registerFunction(GEOGRAPHY, ST_YMAX, new TemplatedSQL("ST_YMAX( $0::geometry )"));
    registerFunction(GEOGRAPHY, "ST_X", new TemplatedSQL("ST_X( $0::geometry)"));
    registerFunction(GEOGRAPHY, "ST_Y", new TemplatedSQL("ST_Y( $0::geometry)"));
    // The geometry form takes the SRID as $1, while ST_GeogFromWKB takes only the bytes, so a
    // geography translation does not use a second argument.
    registerFunction(GEOMETRY, ST_GEOM_FROM_WKB, new TemplatedSQL(
        ST_GEOM_FROM_WKB + "( $0 , $1 )"));
    registerFunction(GEOGRAPHY, ST_GEOM_FROM_WKB, new TemplatedSQL(
        "ST_GeogFromWKB( $0 )"));
    // Used by toGeometry: cuts $0 along the longitude-0 line from -89 to 89 in SRID 4326, merges
    // the pieces into a homogeneous collection and casts the result back to geography.
    registerFunction("split geography", new TemplatedSQL(
        "ST_CollectionHomogenize(ST_Split($0, ST_GeomFromText" +
            "('LINESTRING(0 -89, 0 89)',4326)))::geography\n"));
  }

  protected void registerSTGeometryFunctions() {
    // Copied because Arrays.asList returns a fixed-size list whose add throws
    // UnsupportedOperationException, and the shared constant has to stay unchanged.
    List<String> supportedSTGeometryTypes = new ArrayList<>(SUB_GEOMETRY_TYPES);
    supportedSTGeometryTypes.add(ST_GEOMETRY);
    // Each ST_Geometry type, plus st_geometry itself, gets type-specific overrides that call the
    // sde schema functions. Envelope intersects compares envelopes with sde.ST_EnvIntersects; the
    // other two intersects variants render the same sde.ST_Intersects test.
    for (String type : supportedSTGeometryTypes) {
      // SpatialOperator Functions
      registerFunction(type, SpatialOperators.esriSpatialRelIntersects,
          new TemplatedSQL("sde.ST_Intersects( $0, $1 ) = 't'"));
      registerFunction(type, SpatialOperators.esriSpatialRelEnvelopeIntersects,
          new TemplatedSQL("sde.ST_EnvIntersects( $0, $1 ) = 't'"));
      registerFunction(type, SpatialOperators.esriSpatialRelIndexIntersects,
          new TemplatedSQL("sde.ST_Intersects( $0, $1 ) = 't'"));

      // As in the PostGIS block, contains renders sde.ST_Within and within renders
      // sde.ST_Contains, with the operands as given.
      registerFunction(type, SpatialOperators.esriSpatialRelContains,
          new TemplatedSQL("sde.ST_Within( $0, $1 ) = 't'"));
      registerFunction(type, SpatialOperators.esriSpatialRelCrosses,
          new TemplatedSQL("sde.ST_Crosses( $0, $1 ) = 't'"));
      registerFunction(type, SpatialOperators.esriSpatialRelOverlaps,
          new TemplatedSQL("sde.ST_Overlaps( $0, $1 ) = 't'"));
      registerFunction(type, SpatialOperators.esriSpatialRelTouches,
          new TemplatedSQL("sde.ST_Touches( $0, $1 ) = 't'"));
      registerFunction(type, SpatialOperators.esriSpatialRelWithin,
          new TemplatedSQL("sde.ST_Contains( $0, $1 ) = 't'"));

      // "Standardized" relationships used in joins
      // For a left join, the spatial relationship gets reversed and then transformed
      // to the standard version; For example, "R contains L" becomes "L within R"
      // which then is transformed to "ST_CONTAINS( R.SHAPE, L.SHAPE)"
      registerFunction(type, JOIN + SpatialOperators.esriSpatialRelIntersects,
          new TemplatedSQL("sde.ST_Intersects( $0, $1 ) = 't'"));
      registerFunction(type, JOIN + SpatialOperators.esriSpatialRelContains,
          new TemplatedSQL("sde.ST_Within( $1, $0 ) = 't'"));
      registerFunction(type, JOIN + SpatialOperators.esriSpatialRelWithin,
          new TemplatedSQL("sde.ST_Contains( $1, $0 ) = 't'"));

      // Geometry Functions
      registerFunction(type, ST_XMIN, new TemplatedSQL("sde.ST_MINX( $0 )"));
      // The sde accessors use names such as ST_MINX, so the standard ST_XMIN-style keys map onto
      // them.
      registerFunction(type, ST_YMIN, new TemplatedSQL("sde.ST_MINY( $0 )"));
      registerFunction(type, ST_XMAX, new TemplatedSQL("sde.ST_MAXX( $0 )"));
      registerFunction(type, ST_YMAX, new TemplatedSQL("sde.ST_MAXY( $0 )"));
      registerFunction(type, "ST_X", new TemplatedSQL("sde.ST_X( $0 )"));
      registerFunction(type, "ST_Y", new TemplatedSQL("sde.ST_Y( $0 )"));
      registerFunction(type, "ST_ENVELOPE",
          new TemplatedSQL("sde.ST_ENVELOPE( $0 )"));
      registerFunction(type, "ST_GEOMETRYTYPE",
          new TemplatedSQL("sde.ST_GeometryType( $0 )"));
      registerFunction(type, "ST_ASBINARY",
          new TemplatedSQL("sde.ST_AsBinary( $0 )"));
      registerFunction(type, "ST_SRID", new TemplatedSQL("sde.ST_Srid( $0 )"));
      registerFunction(type, "ST_POINT",
          new TemplatedSQL("sde.ST_Point( $0, $1, $2 )"));
      // sde.ST_Buffer is given an explicit 'meter' unit, which matches the meter distances of the
      // geography-based PostGIS buffer.
      registerFunction(type, "ST_BUFFER",
          new TemplatedSQL("sde.ST_Buffer( $0, $1, 'meter')"));
      registerFunction(type, "ST_TRANSFORM",
          new TemplatedSQL("sde.ST_TRANSFORM($0, $1)"));
      registerFunction(type, ST_GEOM_FROM_WKB,
          new TemplatedSQL("sde.ST_GeomFromWKB( $0 , $1 )"));


      // Centroids for these types call ST_Centroid and ST_Envelope without a schema prefix and
      // without the geometry cast used in the default templates.
      registerFunction(type, "EnvelopeCentroid",
          new TemplatedSQL("ST_Centroid(ST_Envelope($0))"));
      registerFunction(type, "ST_Centroid",
          new TemplatedSQL("ST_Centroid($0)"));
    }
  }


  // ***************
  // Value / Literal translation functions
  // *******************
  @Override
  public Optional<SQLPart> transformLiteral(ILiteral literal) {
    // The cast template comes from the registry; the literal is bound as a ? statement parameter
    // rather than written into the SQL text.
    IFunction func = getFunction(CalculationOperators.CAST);
    SQLPart date = new ValueExpression("?", new StatementParameter(literal.getValue()));

    // Only java.sql.Date and Timestamp values get an explicit cast, giving for example (?)::date;
    // any other value returns Optional.empty().
    if (literal.getValue() instanceof java.sql.Date) {
      return Optional.of(func.translate(date, new Expression("date")));
    }

    if (literal.getValue() instanceof Timestamp) {
      return Optional.of(func.translate(date, new Expression("timestamp")));
    }

    return Optional.empty();
  }

  @Override
  public SQLPart toGeometry(IGeometryField geometryField, Geometry geometry) {
    // The geography check reads the dataType property of the field info, which must be an
    // IPropertySet or the cast throws.
    boolean isGeography = GEOGRAPHY.equals(((IPropertySet) geometryField.getFieldInfo()).getString("dataType"));
    if (geometry instanceof Envelope && isGeography) {
      double xmax = ((Envelope) geometry).getXMax();
      double xmin = ((Envelope) geometry).getXMin();
      double ymax = ((Envelope) geometry).getYMax();
      double ymin = ((Envelope) geometry).getYMin();
      // Envelopes narrower than 180 in both extents use the default conversion; an envelope from x
      // -170 to 170 is 340 wide and gets split, while x 10 to 100 with y 0 to 50 does not.
      if (xmax - xmin < 180 && ymax - ymin < 180) {
        return super.toGeometry(geometryField, geometry);
      }
      // large geography envelopes are split along the prime meridian
      IFunction geogFromWKB = getFunctionForDataType("geometry", ST_GEOM_FROM_WKB);
      IFunction split = getFunction("split geography");
      // The srid string is placed verbatim as the second WKB argument.
      String srid = ((IPropertySet) geometryField.getFieldInfo()).getString("srid");
      return split.translate(
          geogFromWKB.translate(new ValueExpression(
              "?", new StatementParameter(geometry)), new Expression(srid)));
    }
    // all other geometries use the default conversion
    return super.toGeometry(geometryField, geometry);
  }

  @Override
  public AbstractSelectQuery getTimeSeriesQuery(ITimeSeriesParameters timeSeriesInfo,
                                                IAbstractView view) {
    // Each builder receives this dialect, so its query renders with the templates registered here;
    // locate uses the generic LocateQuery, while the other builders use PostgreSQL classes.
    return new TimeSeriesQuery(this, timeSeriesInfo, view);
  }

  @Override
  public AbstractSelectQuery getBoxPlotQuery(IBoxPlotParameters boxPlotInfo,
                                             IAbstractView view) {
    return new BoxPlotQuery(this, boxPlotInfo, view);
  }

  @Override
  public AbstractSelectQuery getLocateQuery(ILocateParameters locateInfo, IAbstractView view) {
    return new LocateQuery(this, locateInfo, view);
  }

  @Override
  public AbstractSelectQuery getBufferQuery(IBufferParameters bufferInfo, IAbstractView view) {
    return new BufferQueryPostgreSQL(this, bufferInfo, view);
  }

  @Override
  public AbstractSelectQuery getFindNearestQuery(IFindNearestParameters fnInfo, IAbstractView view, IAbstractView toView) {
    return new FindNearestQueryPostgreSQL(this, fnInfo, view, toView);
  }

  @Override
  public AbstractSelectQuery getCentroidQuery(ICentroidParameters centroidInfo, IAbstractView view) {
    return new CentroidQueryPostgreSQL(this, centroidInfo, view);
  }
}
