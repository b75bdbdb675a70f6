package com.esri.ads.sql;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.StatementParameter;
import com.esri.ads.sql.format.SQLFormatter;

import java.util.List;

/**
 * Composeable SQL interface.
 */
public interface SQLPart
{
	/**
	 * Returns the string representation of the part.
	 *
	 * @return The string
	 */
	String SQL();

	String SQL(SQLFormatter formatter);

	List<StatementParameter> parameters();

	/**
	 * CompoundExpression appends in place and returns itself, while Expression returns a new part,
	 * so callers always use the result.
	 */
	SQLPart append(SQLPart sqlPart);

	SQLPart append(String rawSQL);

	SQLPart append(SQL keyword);

	/**
	 * Leaf parts in rendering order; formatters render this list.
	 */
	List<SQLPart> toSQLPartList();

	/**
	 * Concatenates the SQL part with the <code>as</code> delimeter.
	 *
	 * @param sqlPart The right hand side
	 * @return An SQLPart instance representing the end justified result.
	 */
	SQLPart as(SQLPart sqlPart);

	SQLPart as(String string);
}
