/*
 * Supplies the clauses of a one-row probe on a geometry column: its geometry type and the matching
 * spatial reference row, read from the source table left-joined to HANA's spatial reference view.
 * The constructor looks up each dialect function once and keeps it in a field. columns, from and
 * where share one QualifyUtil and the srs alias, so the column prefixes match the join alias. Rows
 * with a null geometry or SRID 0 are filtered out, and only one row is requested.
 */
package com.esri.ads2.dialect.impl.hana.queries;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.featurelayer.calculation.ConditionOperators;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.dialect.functions.QualifyFunction;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.CatalogFieldInfo;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.util.QualifyUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Used to find out the current state of the SRS
 *
 * select  (CASE ST_GEOMETRYTYPE( map.field ) WHEN 'ST_POLYGON' THEN 'POLYGON' WHEN 'ST_MULTIPOLYGON' THEN 'MULTIPOLYGON' ELSE null END ) as type,
 * srs.SRS_ID as srid, srs.ORGANIZATION as auth_name, srs.ORGANIZATION_COORDSYS_ID as auth_srid, srs.DEFINITION as srtext
 * FROM GUESTSCHEMA.TABLE1 as map
 * LEFT JOIN SYS.ST_SPATIAL_REFERENCE_SYSTEMS as srs ON map.field.ST_SRID() = srs.SRS_ID
 * WHERE map.field IS NOT NULL AND map.field.ST_SRID() != 0 limit 1
 *
 */
public final class HANAGeometryTypeSelectQuery extends AbstractSelectQuery
{
	/**
	 * srs is the alias given to the view in from() and the prefix of every SRS column in
	 * columns(), so both uses must stay the same.
	 */
	private final String SRS = "srs";
	private final String spatialRefSchema = "SYS";
	private final String spatialRefView = "ST_SPATIAL_REFERENCE_SYSTEMS";

	/**
	 * st_srid serves both the join condition in from() and the filter in where().
	 */
	final IFunction st_srid;
	final IFunction st_geometrytype;
	final IFunction is_not_null;
	final QualifyFunction qualifyFunction;
	final IFunction neq;

	final CatalogFieldInfo sourceField;
	final QualifyUtil qualifier;

	public HANAGeometryTypeSelectQuery( FunctionDialect dialect, ICatalogFieldInfo sourceField )
	{
		super( dialect );
		// The source field must be a CatalogFieldInfo, because from() reads its sqlSchema and
		// sqlTable strings. Any other ICatalogFieldInfo fails this cast.
		this.sourceField = (CatalogFieldInfo) sourceField;
		this.st_srid = dialect.getFunction( "st_srid" );
		this.st_geometrytype = dialect.getFunction( "st_geometrytype" );
		this.is_not_null = dialect.getFunction( ConditionOperators.IS_NOT_NULL );
		this.neq = dialect.getFunction( ConditionOperators.NEQ );
		this.qualifyFunction = dialect.getQualifyFunction();
		this.qualifier = new QualifyUtil( dialect );
	}

	@Override
	public List<SQLPart> columns() throws ADSInternalException
	{
		List<SQLPart> columns = new ArrayList<>();

		// The type column uses the fully qualified column, while the join and the filter use
		// catalogColumnName.
		SQLPart field = qualifier.fullColumn( sourceField );
		SQLPart caseStmt = new CompoundExpression()
				.append( st_geometrytype.translate( field ) )
				.append( SQL.AS ).append( "type" );

		columns.add( caseStmt );

		// These columns come from the joined view and are null when no view row matches the
		// geometry's SRID, because the join is a LEFT JOIN.
		columns.add( qualifier.combineWithDots( SRS, "SRS_ID" ).append( SQL.AS ).append( "srid" ) );
		columns.add( qualifier.combineWithDots( SRS, "ORGANIZATION" ).append( SQL.AS ).append( "auth_name" ) );
		columns.add( qualifier.combineWithDots( SRS, "ORGANIZATION_COORDSYS_ID" ).append( SQL.AS ).append( "auth_srid" ) );
		columns.add( qualifier.combineWithDots( SRS, "DEFINITION" ).append( SQL.AS ).append( "srtext" ) );
		return columns;
	}

	/**
	 *
	 * @return the SQLPart to for the FROM of the SELECT from the source table & schema
	 * @throws ADSInternalException
	 */
	@Override
	public SQLPart from() throws ADSInternalException
	{
		final String schema = (String) sourceField.getString( "sqlSchema" );
		final String table = (String) sourceField.getString( "sqlTable" );

		// Builds schema.table LEFT JOIN SYS.ST_SPATIAL_REFERENCE_SYSTEMS srs ON st_srid(field) =
		// srs.SRS_ID. The view name is appended as plain text, while the schema, table and alias
		// pass through the qualifier.
		SQLPart from = new CompoundExpression()
				.append( ( new Expression( qualifier.qualify( schema ).SQL() ) )
						.concat( qualifier.qualify( table ), SQL.PERIOD ) )
				.append( SQL.LEFT ).append( SQL.JOIN )
				.append( spatialRefSchema + "." + spatialRefView )
				.append( qualifier.qualify( SRS ) )
				.append( SQL.ON )
				.append( st_srid.translate( qualifier.catalogColumnName( sourceField ) ) )
				.append( SQL.EQUAL )
				.append( qualifier.combineWithDots( SRS, "SRS_ID" ) );

		return from;
	}

	@Override
	public SQLPart where() throws ADSInternalException
	{
		SQLPart field = qualifier.catalogColumnName( sourceField );

		// Drops rows whose geometry is null or whose SRID is 0, so the sampled row has a non-zero
		// SRID.
		SQLPart where = new CompoundExpression()
				.append( is_not_null.translate( field ) )
				.append( SQL.AND )
				.append( neq.translate( st_srid.translate( field ), new Expression( "0" ) ) );

		return where;
	}

	@Override
	public SQLPart having() throws ADSInternalException
	{
		return null;
	}

	@Override
	public SQLPart offset() throws ADSInternalException
	{
		return null;
	}

	@Override
	public SQLPart limit() throws ADSInternalException
	{
		// Only one row is requested; having, offset, ordering and grouping all return null.
		return new Expression( "1" );
	}

	@Override
	public List<SQLPart> orderBys() throws ADSInternalException
	{
		return null;
	}

	@Override
	public List<SQLPart> groupBys() throws ADSInternalException
	{
		return null;
	}
}
