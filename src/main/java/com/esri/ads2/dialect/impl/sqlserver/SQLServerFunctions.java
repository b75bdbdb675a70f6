/*
 * Translates catalog column types and calculation, statistic and spatial operators into SQL Server
 * SQL text, registering each as a template or function object with the base dialect. Several
 * operators are registered twice: an unqualified form for geometry columns and a form keyed by a
 * type name such as GEOGRAPHY_TYPE, "geometry" or "geography". The same class builds index hint
 * clauses from an entity's index metadata, quoting names with the bracket qualifier set in
 * registerFunctions. It also hands out SQL Server query builders, each constructed with this
 * dialect so they render through these registrations.
 */
package com.esri.ads2.dialect.impl.sqlserver;

import com.esri.ads.dialect.advancedCapabilities.IBoxPlotParameters;
import com.esri.ads.dialect.advancedCapabilities.IBufferParameters;
import com.esri.ads.dialect.advancedCapabilities.IFindNearestParameters;
import com.esri.ads.dialect.advancedCapabilities.ILocateParameters;
import com.esri.ads.dialect.advancedCapabilities.ITimeSeriesParameters;
import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.calculation.CalculationOperators;
import com.esri.ads.dialect.featurelayer.calculation.SpatialOperators;
import com.esri.ads.dialect.featurelayer.esriStatisticType;
import com.esri.ads.dialect.functions.DeclareSetDeclaration;
import com.esri.ads.dialect.functions.EscapedQualifier;
import com.esri.ads.dialect.functions.QualifyFunction;
import com.esri.ads.dialect.relationalcatalog.IIndexInfo;
import com.esri.ads.dialect.relationalcatalog.esriIndexType;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.CatalogEntity;
import com.esri.ads2.CatalogField;
import com.esri.ads2.IndexInfo;
import com.esri.ads2.dialect.functions.AbstractFunctionDialect;
import com.esri.ads2.dialect.functions.SeparatedFunction;
import com.esri.ads2.dialect.functions.StandardFunctions;
import com.esri.ads2.dialect.functions.TemplatedSQL;
import com.esri.ads2.dialect.impl.sqlserver.functions.Date;
import com.esri.ads2.dialect.impl.sqlserver.functions.DateValue;
import com.esri.ads2.dialect.impl.sqlserver.functions.Trim;
import com.esri.ads2.dialect.impl.sqlserver.functions.Value;
import com.esri.ads2.dialect.impl.sqlserver.queries.BoxPlotQuery;
import com.esri.ads2.dialect.impl.sqlserver.queries.BufferQuerySQLServer;
import com.esri.ads2.dialect.impl.sqlserver.queries.FindNearestQuerySQLServer;
import com.esri.ads2.dialect.impl.sqlserver.queries.TimeSeriesQuery;
import com.esri.ads2.generators.SQLPartListGenerator;
import com.esri.ads2.generators.query.QueryOrderBy;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.impl.locate.LocateQuery;

import java.sql.Types;
import java.util.List;
import java.util.Optional;

public class SQLServerFunctions extends AbstractFunctionDialect {

    /**
     * Prefix concatenated with a spatial operator to form a separate registration key for join
     * predicates, whose templates take the two geometries in reverse order.
     */
    private static final String JOIN_FUNCTION_HEAD = "JOIN_";

    /**
     * Shared key for the unqualified WKB constructor and the "geometry" and "geography" qualified
     * ones, so all three resolve under one function name.
     */
    private static final String ST_GEOM_FROM_WKB = "ST_GeomFromWKB";

    /**
     * Type key for geography-specific templates, which use Long/Lat and convert to geometry
     * through WKB where a geometry method is needed.
     */
    static final String GEOGRAPHY_TYPE = "GEOGRAPHY";

    /**
     * Maps JDBC type codes to esri field types, and lists the columns to reject by type name or by
     * SQL type; several JDBC types share one field type, such as TINYINT and SMALLINT both
     * becoming small integers.
     */
    @Override
    public void registerColumnTypes() {

        // unsupported types

        registerUnsupportedColumn("text");
        registerUnsupportedColumn("ntext");

        // TIME columns are rejected by SQL type, while text and ntext above are rejected by
        // database type name.
        registerUnsupportedSqlType(Types.TIME);
        registerUnsupportedSqlType(Types.TIME_WITH_TIMEZONE);

        // supported types

        registerColumnType(esriFieldType.esriFieldTypeDouble, Types.BIGINT);
        registerColumnType(esriFieldType.esriFieldTypeString, Types.BINARY);
        registerColumnType(esriFieldType.esriFieldTypeString, Types.CHAR);
        // The third argument ties the VARBINARY mapping to the column's type name, so both SQL
        // Server spatial types become geometry fields.
        registerColumnType(esriFieldType.esriFieldTypeGeometry, Types.VARBINARY, "geometry");
        registerColumnType(esriFieldType.esriFieldTypeGeometry, Types.VARBINARY, "geography");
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

        // xml columns are registered without a field type
        registerColumnType(null, Types.LONGNVARCHAR, "xml");
        registerColumnType(null, Types.LONGVARCHAR, "xml");

        // timestamp/rowversion columns are registered without a field type
        registerColumnType(null, Types.BINARY, "timestamp");
    }

    /**
     * Starts from the standard function set, then registers SQL Server templates in which $0, $1
     * and $2 stand for the operator's arguments in order.
     */
    @Override
    public void registerFunctions() {

        StandardFunctions.registerStandardFunctions(this);

        registerFunction(esriStatisticType.stddev, new TemplatedSQL("STDEV ( $0 )"));

        // $0 is the datepart name and $1 the value, cast to datetime2(7) so the full
        // fractional-second precision is kept.
        registerFunction(CalculationOperators.EXTRACT,// DATEPART
                new TemplatedSQL("DATEPART( $0 , CAST($1 AS datetime2(7)) )"));

        // All three current-time forms derive from GETUTCDATE, so they return UTC; only the cast
        // differs, with DATE dropping the time and DATETIME2(0) dropping fractional seconds.
        registerFunction(CalculationOperators.CURRENT_DATE, new TemplatedSQL("CAST(GETUTCDATE() AS DATE)"));
        registerFunction(CalculationOperators.CURRENT_TIME, new TemplatedSQL("CAST(GETUTCDATE() AS DATETIME2(0))"));
        registerFunction(CalculationOperators.CURRENT_TIMESTAMP, new TemplatedSQL("CAST(GETUTCDATE() AS DATETIME)"));

        // LEN does not count trailing spaces, so 'ab  ' gives 2.
        registerFunction(CalculationOperators.CHAR_LENGTH, new TemplatedSQL("LEN( $0 )"));

        registerFunction(CalculationOperators.MOD, new TemplatedSQL("$0 % $1"));

        // ROUND with a third argument of 1 truncates instead of rounding: ROUND(2.567, 1, 1) gives
        // 2.5.
        registerFunction(CalculationOperators.TRUNCATE, new TemplatedSQL("ROUND($0, $1, 1)"));

        registerFunction(CalculationOperators.POSITION, new SeparatedFunction("CHARINDEX", ","));

        registerFunction(CalculationOperators.TRIM, new Trim());

        // The "AS" separator renders CAST(x AS type) from the two arguments.
        registerFunction(CalculationOperators.CAST, new SeparatedFunction("CAST", "AS"));

        // DATEPART(dw) depends on the session's DATEFIRST; adding @@DATEFIRST - 1 and taking mod 7
        // makes Sunday 0 through Saturday 6 under any setting. With DATEFIRST 7, Monday is dw 2,
        // giving (2+7-1)%7 = 1; with DATEFIRST 1, Sunday is dw 7, giving (7+1-1)%7 = 0.
        registerFunction(CalculationOperators.DAYOFWEEK,
                new TemplatedSQL("(DATEPART(dw, $0) + @@DATEFIRST - 1) % 7"));

        // Converting a DATETIME to DECIMAL gives days since the SQL Server base date, with the
        // time of day as a fraction; the difference $0 - $1 in days is scaled to seconds. Two
        // values 12 hours apart give 0.5 * 86400 = 43200.
        registerFunction(CalculationOperators.SECONDS_BETWEEN,
                new TemplatedSQL("((CONVERT( DECIMAL (38, 15) , CONVERT( DATETIME, $0) ) - CONVERT( DECIMAL (38, 15) , CONVERT( DATETIME, $1) ))*24*60*60)"));

        registerFunction(CalculationOperators.MINUTES_BETWEEN,
                new TemplatedSQL("((CONVERT( DECIMAL (38, 15) , CONVERT( DATETIME, $0) ) - CONVERT( DECIMAL (38, 15) , CONVERT( DATETIME, $1) ))*24*60)"));

        registerFunction(CalculationOperators.HOURS_BETWEEN,
                new TemplatedSQL("((CONVERT( DECIMAL (38, 15) , CONVERT( DATETIME, $0) ) - CONVERT( DECIMAL (38, 15) , CONVERT( DATETIME, $1) ))*24)"));

        // The day count is positive when $0 is later. The month and year forms below instead take
        // DATEDIFF in months plus a rounded difference of month fractions: from Jan 31 to Mar 15,
        // DATEDIFF gives 2, and 15/31 - 31/31 ≈ -0.52 rounds to -1, giving 1 month and 1/12.0
        // rounding to 0 years.
        registerFunction(CalculationOperators.DAYS_BETWEEN,
                new TemplatedSQL("(CONVERT( DECIMAL (38, 15) , CONVERT( DATETIME, $0) ) - CONVERT( DECIMAL (38, 15) , CONVERT( DATETIME, $1) ))"));

        // whole months between the dates, rounded by the fraction of the month elapsed
        registerFunction(CalculationOperators.MONTHS_BETWEEN,
                new TemplatedSQL("DATEDIFF( MONTH, $1, $0 ) + CAST( ROUND( DATEPART( DAY, $0 ) * 1.0 / DAY( EOMONTH( $0 ) ) - DATEPART( DAY, $1 ) * 1.0 / DAY ( EOMONTH( $1 ) ) , 0 ) AS BIGINT )"));

        // months between the dates divided by 12, rounded
        registerFunction(CalculationOperators.YEARS_BETWEEN,
                new TemplatedSQL("CAST( ROUND( ( DATEDIFF( MONTH, $1, $0 ) + CAST( ROUND( DATEPART( DAY, $0 ) * 1.0 / DAY( EOMONTH( $0 ) ) - DATEPART( DAY, $1 ) * 1.0 / DAY ( EOMONTH( $1 ) ) , 0 ) AS BIGINT ) ) / 12.0, 0) AS BIGINT )"));

        // Forcing a case-sensitive collation on $0 makes REPLACE match $1 case-sensitively even on
        // a case-insensitive column.
        registerFunction(CalculationOperators.SUBSTITUTE,
                new TemplatedSQL("REPLACE( $0 COLLATE SQL_Latin1_General_CP1_CS_AS, $1 , $2 )"));


        // Spatial Operators, spatial relationships
        registerFunction(SpatialOperators.esriSpatialRelIntersects,
                new TemplatedSQL("$0.STIntersects( $1 ) = 1"));
        // Contains is emitted as $0.STWithin($1), true when $0 lies within $1; Within further down
        // is the mirror, using STContains. Each ST method returns a bit, so comparing it to 1
        // makes it a predicate.
        registerFunction(SpatialOperators.esriSpatialRelContains,
                new TemplatedSQL("$0.STWithin( $1 ) = 1"));
        registerFunction(SpatialOperators.esriSpatialRelCrosses,
                new TemplatedSQL("$0.STCrosses( $1 ) = 1"));
        registerFunction(SpatialOperators.esriSpatialRelOverlaps,
                new TemplatedSQL("$0.STOverlaps( $1 ) = 1"));
        registerFunction(SpatialOperators.esriSpatialRelTouches,
                new TemplatedSQL("$0.STTouches( $1 ) = 1"));
        registerFunction(SpatialOperators.esriSpatialRelWithin,
                new TemplatedSQL("$0.STContains( $1 ) = 1"));


        // Technically not a Spatial Operator but behaves like one on the surface.
        registerFunction(SpatialOperators.esriSpatialRelEnvelopeIntersects,
                new TemplatedSQL("$0.STEnvelope().STIntersects( $1.STEnvelope() ) = 1"));

        // Note the use of Filter() for geography.
        registerFunction(GEOGRAPHY_TYPE, SpatialOperators.esriSpatialRelEnvelopeIntersects,
                new TemplatedSQL("$0.Filter( $1) = 1"));

        // Note the use of filter() instead of STIntersects()
        registerFunction(SpatialOperators.esriSpatialRelIndexIntersects,
                new TemplatedSQL("$0.Filter( $1 ) = 1"));

        // join specific functions, with the arguments swapped
        registerFunction(JOIN_FUNCTION_HEAD + SpatialOperators.esriSpatialRelIntersects,
                new TemplatedSQL("$1.STIntersects( $0 ) = 1"));
        // Same as the non-join Contains with the arguments swapped: $1.STWithin($0).
        registerFunction(JOIN_FUNCTION_HEAD + SpatialOperators.esriSpatialRelContains,
                new TemplatedSQL("$1.STWithin( $0 ) = 1"));
        // Join form of Within, again with $0 and $1 exchanged.
        registerFunction(JOIN_FUNCTION_HEAD + SpatialOperators.esriSpatialRelWithin,
                new TemplatedSQL("$1.STContains( $0 ) = 1"));


        // Aggregate Functions

        registerFunction(esriStatisticType.count,
                new TemplatedSQL("COUNT_BIG ( $0 )"));

        // Uses COUNT rather than the COUNT_BIG of the plain count, so the result is an int.
        registerFunction(esriStatisticType.count_distinct,new TemplatedSQL("count( distinct( $0 ))"));

        // SUM over an int column returns int and can overflow; converting to DECIMAL(38, 15) first
        // leaves 23 integer digits and 15 fractional ones.
        registerFunction(esriStatisticType.sum,
                new TemplatedSQL("SUM ( CONVERT ( DECIMAL (38, 15) , $0 ) )"));

        // AVG over an int column returns a truncated int; the decimal conversion keeps the
        // fraction, so AVG of 1 and 2 gives 1.5 rather than 1.
        registerFunction(esriStatisticType.avg,
                new TemplatedSQL("AVG ( CONVERT ( DECIMAL (38, 15) , $0 ) )"));

        // Scale 8 rather than 15 leaves 30 integer digits for very large totals.
        registerFunction(CalculationOperators.SUM_BIG,
                new TemplatedSQL("SUM ( CONVERT ( DECIMAL (38, 8) , $0 ) )"));


        // Geometry functions

        registerFunction("ST_X", new TemplatedSQL("$0.STX"));
        registerFunction("ST_Y", new TemplatedSQL("$0.STY"));

        // Geography points expose Long and Lat instead of STX and STY, so X is longitude and Y is
        // latitude.
        registerFunction(GEOGRAPHY_TYPE, "ST_X", new TemplatedSQL("$0.Long"));
        registerFunction(GEOGRAPHY_TYPE, "ST_Y", new TemplatedSQL("$0.Lat"));

        // explicitly cast geography to geometry

        registerFunction(GEOGRAPHY_TYPE, "ST_ENVELOPE",
                new TemplatedSQL("geometry::STGeomFromWKB($0.STAsBinary(), $0.STSrid).STEnvelope()"));
        // The unqualified envelope serves geometry columns; geography values are first rebuilt as
        // geometry from their WKB and SRID.
        registerFunction("ST_ENVELOPE", new TemplatedSQL("$0.STEnvelope()"));

        registerFunction("ST_GEOMETRYTYPE", new TemplatedSQL("$0.STGeometryType()"));

        registerFunction("ST_ASBINARY", new TemplatedSQL("$0.STAsBinary()"));

        registerFunction("ST_SRID", new TemplatedSQL("$0.STSrid"));

        // STPointN counts points from 1.
        registerFunction("ST_POINTN", new TemplatedSQL("$0.STPointN( $1 )"));

        // registration of WKB Function without qualifier
        registerFunction(ST_GEOM_FROM_WKB, new TemplatedSQL("STGeomFromWKB( $0 , $1 )"));

        registerFunction("ST_IsValid", new TemplatedSQL("$0.STIsValid()"));

        registerFunction("EnvelopeCentroid", new TemplatedSQL("$0.STEnvelope().STCentroid()"));

        // Same WKB round trip to geometry as the geography envelope, followed by the centroid of
        // that envelope.
        registerFunction(GEOGRAPHY_TYPE, "EnvelopeCentroid",
                new TemplatedSQL("geometry::STGeomFromWKB($0.STAsBinary(), $0.STSrid).STEnvelope().STCentroid()"));

        registerFunction("ST_Centroid", new TemplatedSQL("$0.STCentroid()"));

        // The geography centroid is likewise computed on a geometry rebuilt from WKB with the same
        // SRID.
        registerFunction(GEOGRAPHY_TYPE, "ST_Centroid",
                new TemplatedSQL("geometry::STGeomFromWKB($0.STAsBinary(), $0.STSrid).STCentroid()"));

        // construct point
        registerFunction("ST_POINT",
                new TemplatedSQL("geometry::STGeomFromText(concat('POINT(',$0,' ',$1,')'), $2)"));

        // construct geometry from WKT
        registerFunction("ST_GEOMFROMTEXT",
                new TemplatedSQL("geometry::STGeomFromText( $0, $1 )"));

        // Same DECIMAL(38, 15) precision as the sum and average aggregates.
        registerFunction("CAST_TO_DECIMAL",
                new TemplatedSQL("CONVERT( DECIMAL (38, 15) , $0 )"));

        // Queries
        registerFunction(CalculationOperators.DATEVALUE, new DateValue());

        registerFunction(CalculationOperators.DATE, new Date());

        registerFunction(CalculationOperators.VALUE, new Value());

        // Window functions
        registerFunction(CalculationOperators.WINDOW_STDDEV,
                new TemplatedSQL("STDEV ( CONVERT ( DECIMAL (38, 15) , $0 ) ) OVER ()"));
        // OVER () with an empty window computes the aggregate over the whole result and repeats it
        // on every row.
        registerFunction(CalculationOperators.WINDOW_AVG,
                new TemplatedSQL("AVG ( CONVERT ( DECIMAL (38, 15) , $0 ) ) OVER ()"));
        registerFunction(CalculationOperators.WINDOW_SUM,
                new TemplatedSQL("SUM ( CONVERT ( DECIMAL (38, 15) , $0 ) ) OVER ()"));

        // Identifiers are wrapped in brackets, with "]" escaped as "]]"
        setQualifyFunction(new EscapedQualifier("[", "]", "]", "]]"));

        // Registering WKB Function with qualifier

        registerFunction("geometry", ST_GEOM_FROM_WKB,
                new TemplatedSQL("geometry::STGeomFromWKB( $0 , $1 ).MakeValid()"));

        // Unlike the geometry form above, the geography WKB constructor does not call MakeValid.
        registerFunction("geography", ST_GEOM_FROM_WKB,
                new TemplatedSQL("geography::STGeomFromWKB( $0 , $1 )"));

        setDeclaration(new DeclareSetDeclaration());
    }

    /**
     * Scans every index for a single-column index on oidCatalogId; a multi-column index is skipped
     * even when its first column matches. With no break, the last match wins. Returns null when
     * nothing matches, otherwise OPTION (TABLE HINT ( [table], INDEX( [index]))), with names
     * bracketed by the qualifier registerFunctions installs, so a name a]b becomes [a]]b].
     */
    @Override
    public SQLPart generateTableHint(CatalogEntity entity, String oidCatalogId) {

        // Builds an OPTION (TABLE HINT ...) clause that forces the single-column index on the given field.

        final TemplatedSQL tsql = new TemplatedSQL("OPTION (TABLE HINT ( $0, INDEX( $1)))");

        QualifyFunction func = getQualifyFunction();

        SQLPart table = func.qualify(entity.getName());

        SQLPart indexName = null;

        for (IIndexInfo indexInfo : entity.indexInfos() ) {
            // The id list is cast element by element to String before comparison.
            if( indexInfo.getIndexFieldCatalogIds().size() == 1 &&
                    ((String) indexInfo.getIndexFieldCatalogIds().get(0)).equals(oidCatalogId)) {
                indexName = func.qualify(indexInfo.name());
            }
        }

        if( indexName != null ) { return tsql.translate( table , indexName ); }

        return null;
    }

    /**
     * Fetch an Optional<SQLPart> that contains Spatial Specific Table Hints.
     *
     * Meant for JOIN type operations that require a spatial index.
     *
     * Returns Optional.empty() if none are found.
     *
     * @param entity CatalogEntity to search for the Spatial Index
     * @param field  CatalogField Object we are directly referencing with the spatial index hint.
     * @return Optional<SQLPart>
     */
    @Override
    public Optional<SQLPart> generateSpatialTableHint(IEntity entity, IField field) {

        Optional<SQLPart> retVal = Optional.empty();

        // Other IEntity or IField implementations carry no index metadata here, so they get an
        // empty result.
        if (!(entity instanceof CatalogEntity) || !(field instanceof CatalogField)) return retVal;

        CatalogEntity catalogEntity = (CatalogEntity) entity;
        CatalogField catalogField = (CatalogField) field;

        List<IIndexInfo> indexInfoList = catalogEntity.indexInfos();

        IndexInfo correctSpatialIndex = null;
        // Takes the first spatial index whose first field matches the given field, then stops.
        // This differs from the table hint above, where a later match replaces an earlier one.
        for (int i = 0; i < indexInfoList.size(); i++) {
            if (indexInfoList.get(i) instanceof IndexInfo) {
                IndexInfo indexInfo = (IndexInfo) indexInfoList.get(i);
                if (esriIndexType.SPATIAL.equals(indexInfo.getType())) {
                    if (((String) indexInfo.getIndexFieldCatalogIds().get(0))
                            .equals(catalogField.getFieldInfo().getCatalogId())) {
                        correctSpatialIndex = indexInfo;
                        break;
                    }
                }
            }
        }


        if (correctSpatialIndex != null) {
            // Produces a WITH(INDEX(...)) table hint naming only the index, not an OPTION clause
            // with the table name.
            final TemplatedSQL tsql = new TemplatedSQL("WITH(INDEX( $0 ) )");

            QualifyFunction func = getQualifyFunction();

            SQLPart indexName = func.qualify(correctSpatialIndex.name());

            retVal = Optional.of(tsql.translate(indexName));
        }

        return retVal;
    }

    @Override
    public SQLPartListGenerator getObjectIdsOrderBy(){
        return new QueryOrderBy();
    }

    /**
     * Each query getter builds a new query object per call and passes this dialect in, so the
     * query renders through the templates registered here.
     */
    @Override
    public AbstractSelectQuery getTimeSeriesQuery(ITimeSeriesParameters timeSeriesInfo, IAbstractView view) {
        return new TimeSeriesQuery(this, timeSeriesInfo, view);
    }

    @Override
    public AbstractSelectQuery getBoxPlotQuery(IBoxPlotParameters boxPlotInfo, IAbstractView view) {
        return new BoxPlotQuery(this, boxPlotInfo, view);
    }

    @Override
    public AbstractSelectQuery getLocateQuery(ILocateParameters locateInfo, IAbstractView view) {
        return new LocateQuery(this, locateInfo, view);
    }


    @Override
    public AbstractSelectQuery getFindNearestQuery(IFindNearestParameters fnInfo, IAbstractView view, IAbstractView toView) {
        return new FindNearestQuerySQLServer(this, fnInfo, view, toView);
    }

    @Override
    public AbstractSelectQuery getBufferQuery(IBufferParameters bufferInfo, IAbstractView view) {
        return new BufferQuerySQLServer(this, bufferInfo, view);
    }

}
