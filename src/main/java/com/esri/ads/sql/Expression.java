package com.esri.ads.sql;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.StatementParameter;
import com.esri.ads.sql.format.SQLFormatter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * A SQL expression, which implements the <code>SQLPart</code> interface.
 *
 */
public class Expression implements SQLPart
{
	/**
	 * The SQL text. It may contain parameter placeholders (?)
	 */
	protected String sql;

	/**
	 * List of StatementParameter objects to be bound to the parameter
	 * placeholders of the <code>sql</code> variable.
	 */
	protected List<StatementParameter> parameterList;

	/**
	 * Creates an empty SQL expression. The initially set <code>sql</code>
	 * variable is the empty string, and the <code>parameterList</code>is empty.
	 * 
	 */
	public Expression()
	{
		// sql is never null, so SQL() never returns null.
		setSQL("");
		parameterList = new ArrayList<StatementParameter>();
	}

	/**
	 * Creates an SQL expression. The initially set <code>sql</code> variable is
	 * <code>sql</code>, and the <code>parameterList</code> is empty.
	 *
	 * @param sql The SQL text. It may contain parameter placeholders (?).
	 */
	public Expression(String sql)
	{
		setSQL(sql);
		parameterList = new ArrayList<StatementParameter>();
	}

	/**
	 * Creates an SQL expression. The initially set <code>sql</code> variable is
	 * <code>keyword.toString()</code>, and the <code>parameterList</code> is
	 * empty.
	 * 
	 * @param keyword SQL keyword used as the sql text.
	 */
	public Expression(SQL keyword)
	{
		setSQL(keyword.toString());
		parameterList = new ArrayList<StatementParameter>();
	}

	/**
	 * Creates an SQL expression. The initially set <code>sql</code> variable is
	 * <code>sql</code>, and the <code>parameterList</code> is equal to
	 * <code>parameters</code>.
	 * 
	 * @param sql The SQL text. It may contain parameter placeholders (?).
	 * @param parameters The values to be bound to the placeholders within the
	 * sql text.
	 */
	public Expression(String sql, List<StatementParameter> parameters)
	{
		setSQL(sql);
		// The caller's list is copied, so later changes to it do not affect this expression.
		parameterList = new ArrayList<StatementParameter>(parameters);
	}

	/**
	 * Sets the SQL text. Any placeholders within the SQL text will be replaced
	 * by the <code>parameters</code> values when executed by a
	 * <code>PreparedStatement</code>.
	 *
	 * @param sql The SQL text; may contain parameter placeholders (?).
	 */
	public void setSQL(String sql)
	{
		// Both null and "" are stored as "".
		if (StringUtils.isNotEmpty(sql))
		{
			this.sql = sql;
		}
		else
		{
			this.sql = "";
		}
	}

	/**
	 * Returns the textual representation of this expression's SQL value. Any
	 * placeholders within the SQL text will be replaced by the
	 * <code>parameters</code> values when executed by a
	 * <code>PreparedStatement</code>.
	 * 
	 * @return The SQL text.
	 */
	@Override
	public String SQL()
	{
		return sql;
	}

	@Override
	public String SQL(SQLFormatter formatter)
	{
		// Formats a one-element list holding this expression.
		return formatter.format(toSQLPartList());
	}

	/**
	 * Returns the <code>parameterList</code> associated with this SQL
	 * Expression.
	 * 
	 * @return A list of StatementParameter objects.
	 */
	@Override
	public List<StatementParameter> parameters()
	{
		// The live list is returned, so adding to it changes the parameters of this expression.
		return parameterList;
	}

	/**
	 * Creates a CompoundExpression with the <code>sqlPart</code> added to the
	 * end of the existing expression. Convenience method for
	 * <code>new CompoundExpression(this).append(sqlPart);</code>.
	 * 
	 * @param sqlPart The SQL expression to append to this expression.
	 * @return A CompoundExpression containing this expression and the
	 * <code>sqlPart</code> expression.
	 */
	@Override
	public SQLPart append(SQLPart sqlPart)
	{
		// this is not changed. Unlike CompoundExpression.append, the result is a new
		// CompoundExpression and must be used.
		return new CompoundExpression(this).append(sqlPart);
	}

	/**
	 * Creates a CompoundExpression with an Expression containing
	 * <code>keyword</code> added to the end of the existing expression. Calls
	 * <code> return append(new Expression(keyword));</code>.
	 *
	 * @param keyword Keyword to append to this expression.
	 * @return An ordered set of expressions including this expression and a new
	 * expression containing <code>keyword</code>.
	 */
	@Override
	public SQLPart append(SQL keyword)
	{
		// A null keyword throws NullPointerException here, whereas CompoundExpression.append skips
		// it.
		Expression fragment = new Expression(keyword);
		return append(fragment);
	}

	/**
	 * Returns a list containing this expression.
	 * 
	 * @return An ordered set of expressions containing this expression.
	 */
	@Override
	public List<SQLPart> toSQLPartList()
	{
		ArrayList<SQLPart> parts = new ArrayList<SQLPart>();
		parts.add(this);
		return parts;
	}

	/**
	 * Appends sqlPart to the end of this expression, using <code>AS</code> as
	 * the delimiter. Calls <code>append(SQL.AS).append(sqlPart)</code>. .
	 * 
	 * @param sqlPart Expression to append to this expression.
	 * @return An SQL expression with <code>sqlPart</code> appended.
	 */
	@Override
	public SQLPart as(SQLPart sqlPart)
	{
		return append(SQL.AS).append(sqlPart);
	}

	@Override
	public SQLPart as(String string)
	{
		return append(SQL.AS).append(string);
	}

	/**
	 * Creates an SQL expression containing <code>rawSQL</code> and appends it to
	 * the end of this expression. Calls
	 * <code>return append(new Expression(rawSQL));</code>.
	 *
	 * @param rawSQL SQL text to append to this string.
	 * @return An expression containing this text and <code>rawSQL</code>.
	 */
	@Override
	public SQLPart append(String rawSQL)
	{
		// An empty or null rawSQL still appends an empty Expression, unlike
		// CompoundExpression.append(String), which drops it.
		Expression fragment = new Expression(rawSQL);
		return append(fragment);
	}

	/**
	 * Appends the <code>sql</code> text to this expression, using
	 * <code>delim</code> as the delimter.
	 *
	 * @param sql The SQL text to append.
	 * @param delim Delimiter between this expression and
	 * <code>sql</code>..
	 * @return This Expression containing its text, <code>delim</code>, and
	 * <code>sql</code>.
	 */
	public Expression concat(String sql, SQL delim)
	{
		// Changes this in place with no spaces added: "x" concatenated with "y" and COMMA becomes
		// "x,y". The parameter list is left as it was.
		this.sql += delim.toString() + sql;
		return this;

	}

	/**
	 * Appends the <code>expression</code> to this expression, using
	 * <code>delim</code> as the delimter.
	 *
	 * @param expression The SQL expression to append.
	 * @param delim Delimiter between this expression and
	 * <code>expression</code>..
	 * @return An Expression containing this expression, <code>delim</code>, and
	 * <code>expression</code>.
	 */
	public Expression concat(SQLPart expression, SQL delim)
	{
		// The text of expression is taken and its parameters are added after ours.
		parameterList.addAll(expression.parameters());
		return concat(expression.SQL(), delim);

	}

	@Override
	public String toString()
	{
		return SQL();
	}

	/**
	 * Compares the string representations of <code>this</code>
	 * and <code>part</code>, ignoring case.
	 * 
	 * @param part SQLPart to compare to this object.
	 * @return True if the Expressions are equal, otherwise false.
	 */
	@Override
	public boolean equals(Object part)
	{
		// Compares with sql ignoring case. A non-SQLPart argument or null is not equal.
		return part instanceof SQLPart && ((SQLPart) part).SQL().equalsIgnoreCase(sql);
	}

	@Override
	public int hashCode()
	{
		// Case-insensitive, consistent with equals.
		int hash = 0;
		for (int i = 0; i < sql.length(); i++)
		{
			hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(sql.charAt(i)));
		}
		return hash;
	}

}
