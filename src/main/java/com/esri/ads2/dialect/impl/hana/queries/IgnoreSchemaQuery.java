/*
 * Supplies AbstractSelectQuery with one qualified SCHEMA_NAME column, a FROM over SYS.SCHEMAS and
 * a HAS_PRIVILEGES equality filter, each built through the dialect's qualify function. Every other
 * clause method returns null.
 */
package com.esri.ads2.dialect.impl.hana.queries;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.queries.AbstractSelectQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the schemas in SYS.SCHEMAS on which the current user has no privileges
 */
public class IgnoreSchemaQuery extends AbstractSelectQuery
{
	public IgnoreSchemaQuery( FunctionDialect dialect )
	{
		super( dialect );
	}

	@Override
	public List<SQLPart> columns() throws ADSInternalException
	{
		List<SQLPart> columns = new ArrayList<SQLPart>();
		// SCHEMA_NAME goes through qualify as an Expression, while from and where pass plain
		// strings.
		columns.add( dialect.getQualifyFunction().qualify( new Expression( "SCHEMA_NAME" ) ) );
		return columns;
	}

	@Override
	public SQLPart from() throws ADSInternalException
	{
		CompoundExpression from = new CompoundExpression();
		// The two qualified names are joined as Java strings with a period between them and
		// appended as one piece.
		from.append( dialect.getQualifyFunction().qualify( "SYS" ) + SQL.PERIOD.toString() + dialect.getQualifyFunction().qualify( "SCHEMAS" ) );
		return from;
	}

	@Override
	public SQLPart where() throws ADSInternalException
	{
		// HAS_PRIVILEGES is compared with the text literal 'FALSE', not with a boolean.
		CompoundExpression where = new CompoundExpression();
		where.append( dialect.getQualifyFunction().qualify ( "HAS_PRIVILEGES" ) ).append ( SQL.EQUAL ).append("'FALSE'");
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
		return null;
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
