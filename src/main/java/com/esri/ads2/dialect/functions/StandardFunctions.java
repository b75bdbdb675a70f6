/*
 * Populates a FunctionDialect with the default SQL rendering of each statistic, arithmetic,
 * string, condition and spatial operator, keyed by operator constants or plain names. Most entries
 * are TemplatedSQL patterns, where $N takes the Nth part and $args takes every part not named by
 * number. TRIM, SUBSTRING, POSITION, CAST, OID generation and CASE use dedicated IFunction classes
 * instead. Spatial operators are written as method calls on the first geometry, and keys prefixed
 * with JOIN hold forms with the arguments swapped.
 */
package com.esri.ads2.dialect.functions;

import com.esri.ads.dialect.featurelayer.calculation.CalculationOperators;
import com.esri.ads.dialect.featurelayer.calculation.ConditionOperators;
import com.esri.ads.dialect.featurelayer.calculation.OIDOperators;
import com.esri.ads.dialect.featurelayer.calculation.SpatialOperators;
import com.esri.ads.dialect.featurelayer.esriStatisticType;
import com.esri.ads.dialect.functions.FunctionDialect;

/**
 * Standard functions common for all databases.
 */
public abstract class StandardFunctions {

  /**
   * Key prefix for spatial variants whose templates call the method on the second part, passing
   * the first part as the argument; the full key is this prefix plus the operator's own key.
   */
  public static final String JOIN = "JOIN_";

  /**
   * No instances can be created, so callers use only the static registration method.
   */
  private StandardFunctions() {
  }

  /**
   * Registers every default translation on the given dialect in one pass, and returns nothing.
   * Several keys get identical template text; for example, EQ and STR_EQ both render $0 = $1.
   */
  public static void registerStandardFunctions(FunctionDialect functionDialect) {
    //
    // Statistical operators
    //
    functionDialect.registerFunction(esriStatisticType.avg, new TemplatedSQL("AVG ( $0 )"));
    // Templates with a single placeholder use only the first part. Any further parts are dropped,
    // because a template without $args never emits unreferenced arguments.
    functionDialect.registerFunction(esriStatisticType.count, new TemplatedSQL("COUNT ( $0 )"));
    // Renders COUNT over the DISTINCT values of the first part; for example, column c gives COUNT
    // ( DISTINCT( c )).
    functionDialect.registerFunction(esriStatisticType.count_distinct, new TemplatedSQL("COUNT ( DISTINCT( $0 ))"));
    functionDialect.registerFunction(esriStatisticType.min, new TemplatedSQL("MIN ( $0 )"));
    functionDialect.registerFunction(esriStatisticType.max, new TemplatedSQL("MAX ( $0 )"));
    functionDialect.registerFunction(esriStatisticType.stddev, new TemplatedSQL("STDDEV ( $0 )"));
    functionDialect.registerFunction(esriStatisticType.var, new TemplatedSQL("VAR ( $0 )"));
    functionDialect.registerFunction(esriStatisticType.sum, new TemplatedSQL("SUM ( $0 )"));

    // SUM_BIG renders the same SUM aggregate as the sum statistic and differs only in spacing.
    functionDialect.registerFunction(CalculationOperators.SUM_BIG, new TemplatedSQL("SUM( $0 )"));

    // An empty OVER () computes the aggregate over the whole result and repeats it on every row
    // instead of collapsing rows, so these can appear beside ordinary column values.
    functionDialect.registerFunction(CalculationOperators.WINDOW_AVG, new TemplatedSQL("AVG ( $0 ) OVER ()"));
    functionDialect.registerFunction(CalculationOperators.WINDOW_MIN, new TemplatedSQL("MIN ( $0 ) OVER ()"));
    functionDialect.registerFunction(CalculationOperators.WINDOW_MAX, new TemplatedSQL("MAX ( $0 ) OVER ()"));
    functionDialect.registerFunction(CalculationOperators.WINDOW_STDDEV, new TemplatedSQL("STDDEV ( $0 ) OVER ()"));
    functionDialect.registerFunction(CalculationOperators.WINDOW_SUM, new TemplatedSQL("SUM ( $0 ) OVER ()"));
    // LAG takes two parts, the value and the ordering key: (v, t) gives LAG ( v ) OVER ( ORDER BY
    // t ), which is v from the previous row when rows are ordered by t.
    functionDialect.registerFunction(CalculationOperators.WINDOW_LAG, new TemplatedSQL("LAG ( $0 ) OVER ( ORDER BY $1 )"));

    //
    // Math operators
    //
    functionDialect.registerFunction(CalculationOperators.ABS, new TemplatedSQL("ABS ( $0 )"));
    functionDialect.registerFunction(CalculationOperators.LOG, new TemplatedSQL("LOG ( $0 )"));
    functionDialect.registerFunction(CalculationOperators.LOG10, new TemplatedSQL("LOG10 ( $0 )"));
    functionDialect.registerFunction(CalculationOperators.CEILING, new TemplatedSQL("CEILING ( $0 )"));
    functionDialect.registerFunction(CalculationOperators.FLOOR, new TemplatedSQL("FLOOR ( $0 )"));
    functionDialect.registerFunction(CalculationOperators.SIGN, new TemplatedSQL("SIGN ( $0 )"));
    functionDialect.registerFunction(CalculationOperators.UPPER, new TemplatedSQL("UPPER ( $0 )"));
    functionDialect.registerFunction(CalculationOperators.LOWER, new TemplatedSQL("LOWER ( $0 )"));
    functionDialect.registerFunction(CalculationOperators.CHAR_LENGTH, new TemplatedSQL("CHAR_LENGTH ( $0 )"));

    functionDialect.registerFunction(CalculationOperators.SIN, new TemplatedSQL("SIN ( $0 )"));
    functionDialect.registerFunction(CalculationOperators.COS, new TemplatedSQL("COS ( $0 )"));
    functionDialect.registerFunction(CalculationOperators.TAN, new TemplatedSQL("TAN ( $0 )"));
    functionDialect.registerFunction(CalculationOperators.ASIN, new TemplatedSQL("ASIN ( $0 )"));
    functionDialect.registerFunction(CalculationOperators.ACOS, new TemplatedSQL("ACOS ( $0 )"));
    functionDialect.registerFunction(CalculationOperators.ATAN, new TemplatedSQL("ATAN ( $0 )"));

    // Arithmetic templates wrap the result in parentheses so that nested calls keep their
    // grouping; for example, MULTIPLY(ADD(a, b), c) renders ( ( a + b ) * c ).
    functionDialect.registerFunction(CalculationOperators.ADD, new TemplatedSQL("( $0 + $1 )"));
    functionDialect.registerFunction(CalculationOperators.SUBTRACT, new TemplatedSQL("( $0 - $1 )"));
    functionDialect.registerFunction(CalculationOperators.MULTIPLY, new TemplatedSQL("( $0 * $1 )"));
    functionDialect.registerFunction(CalculationOperators.DIVIDE, new TemplatedSQL("( $0 / $1 )"));
    functionDialect.registerFunction(CalculationOperators.CONCAT, new TemplatedSQL("CONCAT ( $0 , $1 )"));
    // Two-argument functions take the parts in order as first and second argument, so ROUND(x, 2)
    // gives ROUND ( x , 2 ).
    functionDialect.registerFunction(CalculationOperators.MOD, new TemplatedSQL("MOD ( $0 , $1 )"));
    functionDialect.registerFunction(CalculationOperators.ROUND, new TemplatedSQL("ROUND ( $0 , $1 )"));
    functionDialect.registerFunction(CalculationOperators.POWER, new TemplatedSQL("POWER ( $0 , $1 )"));
    functionDialect.registerFunction(CalculationOperators.TRUNCATE, new TemplatedSQL("TRUNCATE ( $0 , $1 )"));

    // TRIM and SUBSTRING accept a varying number of parts, which a fixed template cannot express.
    // SUBSTRING is registered here with the comma form rather than FROM and FOR.
    functionDialect.registerFunction(CalculationOperators.TRIM, new TrimFunction());
    functionDialect.registerFunction(CalculationOperators.SUBSTRING, new SubstringFunction("SUBSTRING"));

    // These templates have no placeholders, so any parts passed to them are ignored.
    functionDialect.registerFunction(CalculationOperators.CURRENT_DATE, new TemplatedSQL("CURRENT_DATE"));
    functionDialect.registerFunction(CalculationOperators.CURRENT_TIME, new TemplatedSQL("CURRENT_TIME"));
    functionDialect.registerFunction(CalculationOperators.CURRENT_TIMESTAMP, new TemplatedSQL("CURRENT_TIMESTAMP"));

    // These render keyword-separated arguments: (x, INT) gives CAST ( x AS INT ), and (a, s) gives
    // POSITION ( a IN s ).
    functionDialect.registerFunction(CalculationOperators.POSITION, new SeparatedFunction("POSITION", "IN"));
    functionDialect.registerFunction(CalculationOperators.CAST, new SeparatedFunction("CAST", "AS"));

    functionDialect.registerFunction(CalculationOperators.NULLIF, new TemplatedSQL("NULLIF ( $0 , $1 )"));

    // Negation puts a minus directly before the first part's SQL and adds no brackets.
    functionDialect.registerFunction(CalculationOperators.NEGATION, new TemplatedSQL("-$0"));
    // This COALESCE form takes exactly two parts; a third part would be dropped.
    functionDialect.registerFunction("COALESCE", new TemplatedSQL("COALESCE ( $0 , $1 )"));

    functionDialect.registerFunction("LN", new TemplatedSQL("LN ( $0 )"));

    //
    // Conditional operators
    //
    functionDialect.registerFunction(ConditionOperators.AND, new TemplatedSQL("( $args )", " AND "));
    // AND and OR join every part through $args, using the operator as the delimiter inside one
    // pair of parentheses: (a, b, c) gives ( a AND b AND c ), and a single part gives ( a ).
    functionDialect.registerFunction(ConditionOperators.OR, new TemplatedSQL("( $args )", " OR "));
    functionDialect.registerFunction(ConditionOperators.NOT, new TemplatedSQL("NOT ( $0 )"));

    functionDialect.registerFunction(ConditionOperators.IS_NULL, new TemplatedSQL("$0 IS NULL"));
    functionDialect.registerFunction(ConditionOperators.IS_NOT_NULL, new TemplatedSQL("$0 IS NOT NULL"));
    functionDialect.registerFunction(ConditionOperators.EQ, new TemplatedSQL("$0 = $1"));
    functionDialect.registerFunction(ConditionOperators.NEQ, new TemplatedSQL("$0 <> $1"));
    functionDialect.registerFunction(ConditionOperators.LT, new TemplatedSQL("$0 < $1"));
    functionDialect.registerFunction(ConditionOperators.LTE, new TemplatedSQL("$0 <= $1"));
    functionDialect.registerFunction(ConditionOperators.GT, new TemplatedSQL("$0 > $1"));
    functionDialect.registerFunction(ConditionOperators.GTE, new TemplatedSQL("$0 >= $1"));
    functionDialect.registerFunction(ConditionOperators.LIKE, new TemplatedSQL("$0 LIKE $1"));
    // BETWEEN needs three parts: the tested value, the lower bound and the upper bound.
    functionDialect.registerFunction(ConditionOperators.BETWEEN, new TemplatedSQL("$0 BETWEEN $1 AND $2"));
    // IN names the first part as $0, which marks it as used, so only the remaining parts fill
    // $args; for example, (x, 1, 2) gives x IN ( 1 , 2 ).
    functionDialect.registerFunction(ConditionOperators.IN, new TemplatedSQL("$0 IN ( $args )", " , "));

    //string operator
    functionDialect.registerFunction(ConditionOperators.STR_EQ, new TemplatedSQL("$0 = $1"));
    functionDialect.registerFunction(ConditionOperators.STR_NEQ, new TemplatedSQL("$0 <> $1"));
    functionDialect.registerFunction(ConditionOperators.STR_IN, new TemplatedSQL("$0 IN ( $args )", " , "));
    // The string emptiness checks render the same null tests as IS_NOT_NULL and IS_NULL.
    functionDialect.registerFunction(ConditionOperators.STR_IS_NOT_EMPTY, new TemplatedSQL("$0 IS NOT NULL"));
    functionDialect.registerFunction(ConditionOperators.STR_IS_EMPTY, new TemplatedSQL("$0 IS NULL"));

    //
    // Spatial operators
    //
    functionDialect.registerFunction(SpatialOperators.esriSpatialRelIntersects, new TemplatedSQL("$0.ST_Intersects( $1 ) = 1"));
    // The Contains key renders ST_Within and the Within key renders ST_Contains; both are called
    // on the first part, with the second part as the argument.
    functionDialect.registerFunction(SpatialOperators.esriSpatialRelContains, new TemplatedSQL("$0.ST_Within( $1 ) = 1"));
    functionDialect.registerFunction(SpatialOperators.esriSpatialRelCrosses, new TemplatedSQL("$0.ST_Crosses( $1 ) = 1"));
    functionDialect.registerFunction(SpatialOperators.esriSpatialRelOverlaps, new TemplatedSQL("$0.ST_Overlaps( $1 ) = 1"));
    functionDialect.registerFunction(SpatialOperators.esriSpatialRelTouches, new TemplatedSQL("$0.ST_Touches( $1 ) = 1"));
    functionDialect.registerFunction(SpatialOperators.esriSpatialRelWithin, new TemplatedSQL("$0.ST_Contains( $1 ) = 1"));
    // Compares the minimum bounding rectangles of both geometries rather than the geometries
    // themselves.
    functionDialect.registerFunction(SpatialOperators.esriSpatialRelEnvelopeIntersects, new TemplatedSQL("$0.ST_Envelope().ST_Intersects( $1.ST_Envelope() ) = 1"));
    // Index intersection renders the same test as plain intersection.
    functionDialect.registerFunction(SpatialOperators.esriSpatialRelIndexIntersects, new TemplatedSQL("$0.ST_Intersects( $1 ) = 1"));

    // JOIN variants swap the receiver: parts (a, b) give b.ST_Intersects( a ) = 1 instead of
    // a.ST_Intersects( b ) = 1.
    functionDialect.registerFunction(StandardFunctions.JOIN + SpatialOperators.esriSpatialRelIntersects, new TemplatedSQL("$1.ST_Intersects( $0 ) = 1"));
    functionDialect.registerFunction(StandardFunctions.JOIN + SpatialOperators.esriSpatialRelContains, new TemplatedSQL("$1.ST_Within( $0 ) = 1"));
    functionDialect.registerFunction(StandardFunctions.JOIN + SpatialOperators.esriSpatialRelWithin, new TemplatedSQL("$1.ST_Contains( $0 ) = 1"));

    //
    // Spatial functions
    //
    // SQL-MM ST_X-Method
    functionDialect.registerFunction("ST_X", new TemplatedSQL("$0.ST_X()"));

    // SQL-MM ST_Y-Method
    functionDialect.registerFunction("ST_Y", new TemplatedSQL("$0.ST_Y()"));

    // Returns an envelope (Rectangle) Geometry representing the MBR (Minimum bounding rectangle) of this Geometry object.
    functionDialect.registerFunction("ST_ENVELOPE", new TemplatedSQL("$0.ST_Envelope()"));

    // SQL-MM ST_GeometryType-Method
    functionDialect.registerFunction("ST_GEOMETRYTYPE", new TemplatedSQL("$0.ST_GeometryType()"));

    // SQL-MM ST_AsBinary-Method
    functionDialect.registerFunction("ST_ASBINARY", new TemplatedSQL("$0.ST_AsBinary()"));

    // SQL-MM ST_SRID-Method
    functionDialect.registerFunction("ST_SRID", new TemplatedSQL("$0.ST_SRID()"));

    // SQL-MM ST_PointN-Method
    functionDialect.registerFunction("ST_POINTN", new TemplatedSQL("$0.ST_PointN( $1 )"));

    // create Geometry from WKB data
    functionDialect.registerFunction("ST_GeomFromWKB", new TemplatedSQL("NEW ST_Geometry( $0 , $1 )"));

    // check for invalid Geometry
    functionDialect.registerFunction("ST_IsValid", new TemplatedSQL("$0.ST_IsValid()"));

    //
    // Other spatial operations
    functionDialect.registerFunction("EnvelopeCentroid", new TemplatedSQL("$0.ST_Envelope().ST_Centroid()"));
    // Unlike EnvelopeCentroid, this takes the centroid of the geometry itself, not of its bounding
    // rectangle.
    functionDialect.registerFunction("ST_Centroid", new TemplatedSQL("$0.ST_Centroid()"));

    // Casts the first part to a decimal with precision 38 and scale 15.
    functionDialect.registerFunction("CAST_TO_DECIMAL", new TemplatedSQL("CAST ( $0 AS DECIMAL (38, 15) )"));

    // pretend than OID equals to row number
    functionDialect.registerFunction(OIDOperators.GENERATE_OID, new DefaultOIDGenerator());

    //case
    functionDialect.registerFunction(CalculationOperators.CASE, new CaseWhenStatement());
  }
}
