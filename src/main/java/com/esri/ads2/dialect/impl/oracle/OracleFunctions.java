/*
 * Adapts the shared SQL dialect machinery to Oracle. registerColumnTypes maps JDBC types and
 * Oracle type names to Esri field types and marks unsupported column types. registerFunctions
 * fills the dialect's function table with SQL templates in which $0, $1 and so on stand for the
 * call's arguments. Spatial operators get two sets of templates: default ones that use Oracle SDO
 * operators, and ones keyed by the ST_GEOMETRY type name that use SDE functions. toGeometry and
 * the query factories then use this table and Oracle-specific query classes to build statements.
 */
package com.esri.ads2.dialect.impl.oracle;

import java.sql.Types;

import com.esri.ads.dialect.IPropertySet;
import com.esri.ads.dialect.StatementParameter;
import com.esri.ads.dialect.advancedCapabilities.IBoxPlotParameters;
import com.esri.ads.dialect.advancedCapabilities.ICentroidParameters;
import com.esri.ads.dialect.advancedCapabilities.IHistogramParameters;
import com.esri.ads.dialect.advancedCapabilities.ITimeSeriesParameters;
import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.featurelayer.calculation.CalculationOperators;
import com.esri.ads.dialect.featurelayer.calculation.SpatialOperators;
import com.esri.ads.dialect.featurelayer.esriStatisticType;
import com.esri.ads.dialect.functions.EscapedQualifier;
import com.esri.ads.sql.SQLPart;
import com.esri.ads.sql.ValueExpression;
import com.esri.ads2.dialect.functions.AbstractFunctionDialect;
import com.esri.ads2.dialect.functions.SeparatedFunction;
import com.esri.ads2.dialect.functions.StandardFunctions;
import com.esri.ads2.dialect.functions.SubstringFunction;
import com.esri.ads2.dialect.functions.TemplatedSQL;
import com.esri.ads2.dialect.impl.oracle.functions.Date;
import com.esri.ads2.dialect.impl.oracle.functions.DateValue;
import com.esri.ads2.dialect.impl.oracle.functions.ImportJGeometry;
import com.esri.ads2.dialect.impl.oracle.functions.Trim;
import com.esri.ads2.dialect.impl.oracle.functions.Value;
import com.esri.ads2.dialect.impl.oracle.queries.GeneratorBinsQuery;
import com.esri.ads2.dialect.impl.oracle.queries.OracleCentroidQuery;
import com.esri.ads2.dialect.impl.oracle.queries.TimeSeriesQuery;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.impl.boxplot.BoxPlotQueryBase;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;

public class OracleFunctions extends AbstractFunctionDialect {

    /**
     * Default intersects test. SDO operators return the string 'TRUE', so the template compares
     * against it rather than using the call as a boolean.
     */
    private static final String SDO_ANYITERACT_TEMPLATE = "SDO_AnyInteract($0, $1) = 'TRUE'";
    /**
     * ST_GEOMETRY intersects test. SDE predicates return 1 for true, so their templates compare
     * with 1 instead of 'TRUE'.
     */
    private static final String SDE_INTERSECTS_TEMPLATE = "SDE.ST_Intersects($0, $1) = 1";
    
    /**
     * Declares the unsupported Oracle column types and SQL types first, then maps each remaining
     * JDBC type to an Esri field type. Some mappings are narrowed by an Oracle type name.
     */
    @Override
    public void registerColumnTypes() {

        // These are registered by Oracle type name, so they match on the declared column type
        // rather than on a JDBC code.
        registerUnsupportedColumn("BLOB");
        registerUnsupportedColumn("CLOB");
        registerUnsupportedColumn("LONG");
        registerUnsupportedColumn("LONG RAW");
        registerUnsupportedColumn("SDO_TOPO_GEOMETRY");
        registerUnsupportedColumn("SDO_GEORASTER");
        registerUnsupportedColumn("BFILE");
        registerUnsupportedColumn("INTERVAL");
        registerUnsupportedColumn("TIMESTAMP WITH TIME ZONE");
        registerUnsupportedColumn("TIMESTAMP WITH LOCAL TIME ZONE");
        registerUnsupportedColumn("RAW");
        registerUnsupportedColumn("XML");
        // Unlike the names above, this is excluded by JDBC type code.
        registerUnsupportedSqlType(Types.TIMESTAMP_WITH_TIMEZONE);

        // install general column types
        registerColumnType(esriFieldType.esriFieldTypeDouble, Types.BIGINT);
        // BINARY and CHAR are both read as strings here.
        registerColumnType(esriFieldType.esriFieldTypeString, Types.BINARY);
        registerColumnType(esriFieldType.esriFieldTypeString, Types.CHAR);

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
        // The same Date/TIMESTAMP pair is registered again with explicit precisions, so
        // TIMESTAMP(3) and TIMESTAMP(6) columns also map to Date.
        registerColumnType(esriFieldType.esriFieldTypeDate, Types.TIMESTAMP,
                "TIMESTAMP(3)");
        registerColumnType(esriFieldType.esriFieldTypeDate, Types.TIMESTAMP,
                "TIMESTAMP(6)");
        registerColumnType(esriFieldType.esriFieldTypeSmallInteger, Types.TINYINT);
        registerColumnType(esriFieldType.esriFieldTypeString, Types.VARCHAR);

        // MDSYS geometry, register it as a type, it's OracleTypes class name
        registerColumnType(esriFieldType.esriFieldTypeGeometry, Types.STRUCT, OracleTypes.MDSYS_SDO_GEOMETRY_TYPE);
        // Both the MDSYS-qualified and the PUBLIC name of SDO_GEOMETRY are registered, because
        // either may be reported as the STRUCT's type name.
        registerColumnType(esriFieldType.esriFieldTypeGeometry, Types.STRUCT, OracleTypes.PUBLIC_SDO_GEOMETRY_TYPE);
        // ESRI Oracle geometry is just a struct
        registerColumnType(esriFieldType.esriFieldTypeGeometry, Types.STRUCT, OracleTypes.ST_GEOMETRY_TYPE);

        // These three entries pair a JDBC type and a type name with no Esri field type.
        registerColumnType(null, Types.LONGNVARCHAR, "xml");
        registerColumnType(null, Types.LONGVARCHAR, "xml");
        registerColumnType(null, Types.BINARY, "timestamp");
    }

    /**
     * Registers the standard functions first and then the Oracle templates. Spatial templates are
     * registered through the two helper methods. The identifier qualifier is set last.
     */
    @Override
    public void registerFunctions() {
        StandardFunctions.registerStandardFunctions(this);

        // TO_TIMESTAMP wraps the source argument, so EXTRACT always works on a timestamp, which
        // can supply fields such as HOUR.
        registerFunction(CalculationOperators.EXTRACT, new TemplatedSQL("EXTRACT ( $0 FROM TO_TIMESTAMP( $1 ))"));
        // sys_extract_utc converts the session timestamp to UTC, and TRUNC drops the time, leaving
        // UTC midnight of the current day.
        registerFunction(CalculationOperators.CURRENT_DATE, new TemplatedSQL("TRUNC(sys_extract_utc(SYSTIMESTAMP))"));
        // Casting to TIMESTAMP(0) keeps the UTC date and time but drops fractional seconds.
        registerFunction(CalculationOperators.CURRENT_TIME, new TemplatedSQL("CAST(sys_extract_utc(SYSTIMESTAMP) AS TIMESTAMP(0))"));
        registerFunction(CalculationOperators.CURRENT_TIMESTAMP, new TemplatedSQL("sys_extract_utc(SYSTIMESTAMP)"));
        registerFunction(CalculationOperators.CHAR_LENGTH, new TemplatedSQL("LENGTH( $0 )"));
        registerFunction(CalculationOperators.MOD, new TemplatedSQL("MOD($0 , $1)"));
        // Oracle LN is the natural log.
        registerFunction(CalculationOperators.LOG, new TemplatedSQL(" LN ( $0 )"));
        // Oracle LOG takes the base first, so LOG(10, 1000) gives 3.
        registerFunction(CalculationOperators.LOG10, new TemplatedSQL(" LOG ( 10, $0 )"));
        registerFunction(CalculationOperators.TRUNCATE, new TemplatedSQL("TRUNC($0, $1)"));
        registerFunction(CalculationOperators.POSITION, new SeparatedFunction("INSTR", ",", true));
        registerFunction(CalculationOperators.TRIM, new Trim());
        registerFunction(CalculationOperators.CAST, new SeparatedFunction("CAST", "AS"));
        registerFunction(CalculationOperators.SUBSTRING, new SubstringFunction("SUBSTR"));
        // Sample variance, which divides by n-1.
        registerFunction(esriStatisticType.var, new TemplatedSQL("VAR_SAMP( $0 )"));
        // Sums each field of the timestamp difference in seconds. For a difference of 1 day 2 h 3
        // min 4 s: 86400 + 7200 + 180 + 4 = 93784.
        registerFunction(CalculationOperators.SECONDS_BETWEEN, new TemplatedSQL("EXTRACT ( DAY FROM ( TO_TIMESTAMP( $0 ) - TO_TIMESTAMP( $1 ) ) ) * 86400.0 + " +
                                                                                "EXTRACT ( HOUR FROM ( TO_TIMESTAMP( $0 ) - TO_TIMESTAMP( $1 ) ) ) * 3600.0 + " +
                                                                                "EXTRACT ( MINUTE FROM ( TO_TIMESTAMP( $0 ) - TO_TIMESTAMP( $1 ) ) ) * 60.0 + " +
                                                                                "EXTRACT ( SECOND FROM ( TO_TIMESTAMP( $0 ) - TO_TIMESTAMP( $1 ) ) )"));
        // The same field sum expressed in minutes. For 1 day 2 h 3 min 4 s: 1440 + 120 + 3 + 4/60
        // ≈ 1563.067.
        registerFunction(CalculationOperators.MINUTES_BETWEEN, new TemplatedSQL("EXTRACT ( DAY FROM ( TO_TIMESTAMP( $0 ) - TO_TIMESTAMP( $1 ) ) ) * 1440.0 + " +
                                                                                "EXTRACT ( HOUR FROM ( TO_TIMESTAMP( $0 ) - TO_TIMESTAMP( $1 ) ) ) * 60.0 + " +
                                                                                "EXTRACT ( MINUTE FROM ( TO_TIMESTAMP( $0 ) - TO_TIMESTAMP( $1 ) ) ) + " +
                                                                                "EXTRACT ( SECOND FROM ( TO_TIMESTAMP( $0 ) - TO_TIMESTAMP( $1 ) ) ) / 60.0"));
        // No seconds term here, so seconds are ignored. For 1 day 2 h 3 min 4 s: 24 + 2 + 3/60 =
        // 26.05.
        registerFunction(CalculationOperators.HOURS_BETWEEN, new TemplatedSQL("EXTRACT ( DAY FROM ( TO_TIMESTAMP( $0 ) - TO_TIMESTAMP( $1 ) ) ) * 24.0 + " +
                                                                              "EXTRACT ( HOUR FROM ( TO_TIMESTAMP( $0 ) - TO_TIMESTAMP( $1 ) ) ) + " +
                                                                              "EXTRACT ( MINUTE FROM ( TO_TIMESTAMP( $0 ) - TO_TIMESTAMP( $1 ) ) ) / 60.0"));
        // Subtracting two Oracle DATEs yields days, with any time of day as a fraction. For
        // example, 12:00 minus 00:00 on the same day gives 0.5.
        registerFunction(CalculationOperators.DAYS_BETWEEN, new TemplatedSQL("( CAST($0 AS DATE) - CAST($1 AS DATE) )"));
        registerFunction(CalculationOperators.MONTHS_BETWEEN, new TemplatedSQL("MONTHS_BETWEEN ( $0, $1 )"));
        // Only the DAY field is used, so hours and smaller units are dropped. For example, 730
        // days 23 h gives 2.0.
        registerFunction(CalculationOperators.YEARS_BETWEEN, new TemplatedSQL("EXTRACT ( DAY FROM ( TO_TIMESTAMP( $0 ) - TO_TIMESTAMP( $1 ) ) ) / 365.0"));
        registerFunction(CalculationOperators.SUBSTITUTE, new TemplatedSQL("REPLACE ( $0 , $1 , $2 )"));
        // TO_CHAR with 'D' yields the day number 1–7, which follows the session's territory
        // setting. The -1 shifts it to 0–6.
        registerFunction(CalculationOperators.DAYOFWEEK, new TemplatedSQL("( TO_CHAR ( $0, 'D') - 1 )"));
        // OVER () computes a single sample standard deviation across the whole result set and
        // repeats it on every row.
        registerFunction(CalculationOperators.WINDOW_STDDEV, new TemplatedSQL("STDDEV_SAMP ( $0 ) OVER ()"));

        /** Spatial Functions - SDO_GEOMETRY */
        registerSDOGeometryFunctions();
        /** Spatial Functions - ST_GEOMETRY */
        registerSTGeometryFunctions();

        // Precision 38 with scale 15 leaves 23 digits before the decimal point.
        registerFunction("CAST_TO_DECIMAL", new TemplatedSQL("CAST ( $0 AS DECIMAL (38, 15) )"));
        registerFunction("CEILING", new TemplatedSQL("CEIL ( $0 )"));

        // register specialize template for date
        registerFunction(CalculationOperators.DATEVALUE, new DateValue());
        // Date, DateValue and Value are Oracle-specific function classes rather than templates.
        registerFunction(CalculationOperators.DATE, new Date());
        registerFunction(CalculationOperators.VALUE, new Value());
        
        // Function and identifier names get wrapped in double quotes, which Oracle treats as
        // case-sensitive quoted identifiers.
        setQualifyFunction( new EscapedQualifier("\"", "\"", "", ""));
    }

    
    /**
     * Default spatial templates, used for SDO_GEOMETRY columns. For ST_GEOMETRY columns,
     * registerSTGeometryFunctions adds entries for most of these names under that type.
     */
    private void registerSDOGeometryFunctions() {
        registerFunction(SpatialOperators.esriSpatialRelIntersects, new TemplatedSQL(SDO_ANYITERACT_TEMPLATE));
        // For Contains and Within the SDO operator tests the converse relation: Contains emits
        // SDO_Inside($0, $1) and Within emits SDO_Contains($0, $1). The JOIN_ entries below do not
        // swap them.
        registerFunction(SpatialOperators.esriSpatialRelContains, new TemplatedSQL("SDO_Inside($0, $1) = 'TRUE'"));
        registerFunction(SpatialOperators.esriSpatialRelCrosses, new TemplatedSQL("SDO_Crosses($0, $1) = 'TRUE'"));
        registerFunction(SpatialOperators.esriSpatialRelOverlaps, new TemplatedSQL("SDO_Overlaps($0, $1) = 'TRUE'"));
        registerFunction(SpatialOperators.esriSpatialRelTouches, new TemplatedSQL("SDO_Touch($0, $1) = 'TRUE'"));
        registerFunction(SpatialOperators.esriSpatialRelWithin, new TemplatedSQL("SDO_Contains($0, $1) = 'TRUE'"));
        // Envelope and index intersects both use SDO_Filter, which checks only bounding rectangles
        // through the spatial index, with no exact geometry test.
        registerFunction(SpatialOperators.esriSpatialRelEnvelopeIntersects, new TemplatedSQL("SDO_Filter($0, $1) = 'TRUE'"));
        registerFunction(SpatialOperators.esriSpatialRelIndexIntersects, new TemplatedSQL("SDO_Filter($0, $1) = 'TRUE'"));

        // Join keys are built from the enum constant's name with a "JOIN_" prefix.
        registerFunction("JOIN_" + SpatialOperators.esriSpatialRelIntersects.name(), new TemplatedSQL("SDO_AnyInteract($0, $1) = 'TRUE'"));
        registerFunction("JOIN_" + SpatialOperators.esriSpatialRelWithin.name(), new TemplatedSQL("SDO_INSIDE($0, $1) = 'TRUE'"));
        registerFunction("JOIN_" + SpatialOperators.esriSpatialRelContains.name(), new TemplatedSQL("SDO_Contains($0, $1) = 'TRUE'"));

        // ST functions (the first parameter of st_x/st_y/SDO_MIN_MBR_ORDINATE is the geometry column, and the second one is defining dimension)
        registerFunction("ST_X", new TemplatedSQL("SDO_GEOM.sdo_min_mbr_ordinate($0, 1)"));
        // The minimum ordinate along dimension 2 is y. For a point, the minimum equals its own
        // coordinate.
        registerFunction("ST_Y", new TemplatedSQL("SDO_GEOM.sdo_min_mbr_ordinate($0, 2)"));
        registerFunction("SDO_MIN_MBR_ORDINATE", new TemplatedSQL("SDO_GEOM.sdo_min_mbr_ordinate($0, $1)"));
        // This form takes two arguments, whereas the ST_GEOMETRY version takes only the geometry.
        registerFunction("ST_ENVELOPE", new TemplatedSQL("SDO_MBR ($0,$1)"));
    
        /* get geometry type by querying against the gtype column*/
        registerFunction("ST_GEOMETRYTYPE", new TemplatedSQL("SDO_GTYPE()"));
        /* use the orign binary data to convert into byte array when exporting.*/
        registerFunction("ST_ASBINARY", new TemplatedSQL("$0"));
        // This template, like ST_GEOMETRYTYPE, has no placeholder, so no call arguments are
        // inserted into the SQL.
        registerFunction("ST_SRID", new TemplatedSQL("SDO_SRID()"));

        // sdo_geometry(2003, 26720, null, sdo_elem_info_array(1, 1003, 3), sdo_ordinate_array(-10, 39, -9, 40))
        registerFunction("SDO_GEOMETRY", new TemplatedSQL("SDO_GEOMETRY"));
        // WKB import is handled by the ImportJGeometry class rather than by a template.
        registerFunction("ST_GeomFromWKB", new ImportJGeometry());

        // the question marks are bound as statement parameters
        registerFunction("EnvelopeCentroid", new TemplatedSQL("SDO_GEOM.SDO_CENTROID(SDO_GEOM.SDO_MBR($0,?), ?)"));
        // One ? is bound here, against two in EnvelopeCentroid. The ST_GEOMETRY versions bind
        // none, so parameter counts differ by column type.
        registerFunction("ST_Centroid", new TemplatedSQL("SDO_GEOM.SDO_CENTROID($0, ?)"));

        // SDO_AGGR_MBR returns one aggregate geometry. The ST_GEOMETRY version returns four
        // aliased numeric columns instead.
        registerFunction("AGG_ENV", new TemplatedSQL("SDO_AGGR_MBR($0)"));
    }
    
    /**
     * Each entry is keyed by the ST_GEOMETRY type name together with the function name. Contains
     * and Within are swapped here as in the SDO set, and the JOIN_ entries are not swapped.
     */
    private void registerSTGeometryFunctions() {
        registerFunction(OracleTypes.ST_GEOMETRY_TYPE,SpatialOperators.esriSpatialRelIntersects, new TemplatedSQL(SDE_INTERSECTS_TEMPLATE));
        registerFunction(OracleTypes.ST_GEOMETRY_TYPE,SpatialOperators.esriSpatialRelContains, new TemplatedSQL("SDE.ST_Within($0, $1) = 1"));
        registerFunction(OracleTypes.ST_GEOMETRY_TYPE,SpatialOperators.esriSpatialRelCrosses, new TemplatedSQL("SDE.ST_Crosses($0, $1) = 1"));
        registerFunction(OracleTypes.ST_GEOMETRY_TYPE,SpatialOperators.esriSpatialRelOverlaps, new TemplatedSQL("SDE.ST_Overlaps($0, $1) = 1"));
        registerFunction(OracleTypes.ST_GEOMETRY_TYPE,SpatialOperators.esriSpatialRelTouches, new TemplatedSQL("SDE.ST_Touches($0, $1) = 1"));
        registerFunction(OracleTypes.ST_GEOMETRY_TYPE,SpatialOperators.esriSpatialRelWithin, new TemplatedSQL("SDE.ST_Contains($0, $1) = 1"));
        // ST_EnvIntersects compares envelopes only, for both envelope and index intersects.
        registerFunction(OracleTypes.ST_GEOMETRY_TYPE,SpatialOperators.esriSpatialRelEnvelopeIntersects, new TemplatedSQL("SDE.ST_EnvIntersects($0, $1) = 1"));
        registerFunction(OracleTypes.ST_GEOMETRY_TYPE,SpatialOperators.esriSpatialRelIndexIntersects, new TemplatedSQL("SDE.ST_EnvIntersects($0, $1) = 1"));

        registerFunction(OracleTypes.ST_GEOMETRY_TYPE,"JOIN_" + SpatialOperators.esriSpatialRelIntersects.name(), new TemplatedSQL("SDE.ST_Intersects($0, $1) = 1"));
        registerFunction(OracleTypes.ST_GEOMETRY_TYPE,"JOIN_" + SpatialOperators.esriSpatialRelWithin.name(), new TemplatedSQL("SDE.ST_Within($0, $1) = 1"));
        registerFunction(OracleTypes.ST_GEOMETRY_TYPE,"JOIN_" + SpatialOperators.esriSpatialRelContains.name(), new TemplatedSQL("SDE.ST_Contains($0, $1) = 1"));

        registerFunction(OracleTypes.ST_GEOMETRY_TYPE,"ST_X", new TemplatedSQL("SDE.ST_X($0)"));
        registerFunction(OracleTypes.ST_GEOMETRY_TYPE,"ST_Y", new TemplatedSQL("SDE.ST_Y($0)"));
        registerFunction(OracleTypes.ST_GEOMETRY_TYPE,"ST_ENVELOPE", new TemplatedSQL("SDE.ST_Envelope($0)"));
        registerFunction(OracleTypes.ST_GEOMETRY_TYPE,"ST_GEOMETRYTYPE", new TemplatedSQL("SDE.ST_GeometryType($0)"));
        registerFunction(OracleTypes.ST_GEOMETRY_TYPE,"ST_ASBINARY", new TemplatedSQL("SDE.ST_AsBinary($0)"));

        registerFunction(OracleTypes.ST_GEOMETRY_TYPE,"ST_SRID", new TemplatedSQL("SDE.ST_SRID($0)"));

        // Unlike the SDO path, this uses a template with a second argument, $1, after the WKB.
        registerFunction(OracleTypes.ST_GEOMETRY_TYPE,"ST_GeomFromWKB", new TemplatedSQL("SDE.ST_GeomFromWKB( $0, $1 )"));

        registerFunction(OracleTypes.ST_GEOMETRY_TYPE,"EnvelopeCentroid", new TemplatedSQL("SDE.ST_Centroid(SDE.ST_Envelope($0))"));
        registerFunction(OracleTypes.ST_GEOMETRY_TYPE,"ST_Centroid", new TemplatedSQL("SDE.ST_Centroid($0)"));

        // Produces four select-list items, aliased minx, miny, maxx and maxy, so the result is
        // read column by column rather than as a single geometry.
        registerFunction(OracleTypes.ST_GEOMETRY_TYPE,"AGG_ENV", new TemplatedSQL("MIN(sde.st_minx($0)) as minx, MIN(sde.st_miny($0)) as miny, MAX(sde.st_maxx($0)) as maxx, MAX(sde.st_maxy($0)) as maxy"));

        registerFunction(OracleTypes.ST_GEOMETRY_TYPE,"ST_MINX", new TemplatedSQL("SDE.ST_MINX( $0 )"));
        registerFunction(OracleTypes.ST_GEOMETRY_TYPE,"ST_MINY", new TemplatedSQL("SDE.ST_MINY( $0 )"));
        registerFunction(OracleTypes.ST_GEOMETRY_TYPE,"ST_MAXX", new TemplatedSQL("SDE.ST_MAXX( $0 )"));
        registerFunction(OracleTypes.ST_GEOMETRY_TYPE,"ST_MAXY", new TemplatedSQL("SDE.ST_MAXY( $0 )"));
    }

    /**
     * Only an Envelope on a column whose dataType is not ST_GEOMETRY is built here. Every other
     * geometry, and every ST_GEOMETRY column, goes to the base class.
     */
    @Override
    public SQLPart toGeometry(IGeometryField geometryField, Geometry geometry) {
        // The column's Oracle type name and srid come from the field info's property set.
        String sqlDataType = ((IPropertySet)geometryField.getFieldInfo()).getString("dataType");
        if (geometry instanceof Envelope && !sqlDataType.equalsIgnoreCase(OracleTypes.ST_GEOMETRY_TYPE)) {
            String srid = ((IPropertySet)geometryField.getFieldInfo()).getString("srid");
            Envelope environment = (Envelope) geometry;
            // The order of parts fixes the placeholders: $0 = srid, then $1–$4 = xmin, ymin, xmax,
            // ymax. The srid is written into the SQL, while the four coordinates are bound as
            // statement parameters.
            SQLPart[] parts = new SQLPart[]{
                    new ValueExpression(srid),
                    new ValueExpression("?", new StatementParameter(environment.getXMin())),
                    new ValueExpression("?", new StatementParameter(environment.getYMin())),
                    new ValueExpression("?", new StatementParameter(environment.getXMax())),
                    new ValueExpression("?", new StatementParameter(environment.getYMax()))
            };

            // Gtype 2003 is a two-dimensional polygon, and elem info (1, 1003, 3) is Oracle's
            // optimized rectangle. Its ordinates are the lower-left and upper-right corners. For
            // example, the extent -10, 39, -9, 40 yields SDO_ORDINATE_ARRAY(?, ?, ?, ?) with those
            // four values bound in that order.
            TemplatedSQL template = new TemplatedSQL("SDO_GEOMETRY(2003, $0, NULL, SDO_ELEM_INFO_ARRAY(1, 1003, 3),"
                    + "SDO_ORDINATE_ARRAY($1, $2, $3 ,$4))");
            return template.translate(parts);
        }
        return super.toGeometry(geometryField, geometry);
    }

    @Override
    public boolean canAvoidOrderBy() {
        // Returns true regardless of the query or view.
        return true;
    }

    @Override
    public AbstractSelectQuery getTimeSeriesQuery(ITimeSeriesParameters timeSeriesInfo, IAbstractView view) {
        return new TimeSeriesQuery(this, timeSeriesInfo, view);
    }

    @Override
    public AbstractSelectQuery getBoxPlotQuery(IBoxPlotParameters boxPlotInfo, IAbstractView view) {
        // The box plot has no Oracle subclass and uses the shared base query.
        return new BoxPlotQueryBase(this, boxPlotInfo, view);
    }

    @Override
    public AbstractSelectQuery getGeneratorBinsQuery(IHistogramParameters histogramInfo) {
        return new GeneratorBinsQuery(this, histogramInfo);
    }

    /**
     * Spatial subselects are not supported by this dialect.
     * @return false
     */
    @Override
    public boolean supportsSpatialSubSelect() {
    	return false;
    }
    

    @Override
    public AbstractSelectQuery getCentroidQuery(ICentroidParameters centroidInfo, IAbstractView view) {
        // Centroid queries use the Oracle-specific class, as the time series and histogram bins
        // queries do.
        return new OracleCentroidQuery(this, centroidInfo, view);
    }
}
