package com.esri.ads.sql;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.StatementParameter;
import com.esri.ads.sql.format.SQLFormatter;
import com.esri.ads.sql.format.SimpleSQLFormatter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * A SQL expression comprised of one or more expressions. The object is
 * initially empty and is built through successive calls to the
 * <code>append</code> methods.
 */
public class CompoundExpression implements SQLPart
{
	/**
	 * Appended parts are flattened first; a list passed to the constructor is kept as given.
	 */
	private List<SQLPart> parts;

	public CompoundExpression()
	{
		parts = new LinkedList<>();
	}

	/**
	 * The list is used directly, so appends here change the caller's list, and an unmodifiable
	 * list makes append throw.
	 */
	public CompoundExpression(List<SQLPart> sqlParts)
	{
		parts = sqlParts;
	}

	/**
	 * Adds the keyword to the expression. The string itself is also treated as
	 * an expression nugget, which allows for further appends of parameter
	 * substitutions.
	 *
	 * @param keyword The SQL construct.
	 */
	public CompoundExpression(SQL keyword)
	{
		parts = new LinkedList<>();
		append(keyword);
	}

	/**
	 * Appends the second segment to the expression.
	 *
	 * @param sqlPart The second segment.
	 */
	public CompoundExpression(SQLPart sqlPart)
	{
		parts = new LinkedList<>();
		append(sqlPart);
	}

	/**
	 * Adds the "As" keyword and sqlPart to the expression. A convenience
	 * wrapper around {@code
	 * expression.append(SQL.AS).append(sqlPart);}
	 *
	 * @param sqlPart The second segment.
	 * @return This expression with "As" and the sqlPart appended.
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
	 * Adds the keyword to the expression. The string itself is also treated as
	 * an expression nugget, which allows for further appends of parameter
	 * substitutions.
	 *
	 * @param keyword The SQL construct to add.
	 * @return This expression with the text appended.
	 */
	@Override
	public SQLPart append(SQL keyword)
	{
		if (keyword != null)
		{
			// A null keyword is skipped.
			parts.add(new Expression(keyword));
		}
		return this;
	}

	/**
	 * Concatenates the raw SQL.
	 *
	 * @param rawSQL The raw SQL to concatenate
	 * @return This expression with the raw SQL appended
	 */
	@Override
	public SQLPart append(String rawSQL)
	{
		// Null and empty strings are skipped, so no blank fragment reaches the formatter.
		if (StringUtils.isNotEmpty(rawSQL))
		{
			parts.add(new Expression(rawSQL));
		}
		return this;
	}

	/**
	 * Appends a second segment to the expression.
	 *
	 * @param part The second segment to append
	 * @return This expression with the second segment appended
	 */
	@Override
	public SQLPart append(SQLPart part)
	{
		if (part != null)
			parts.addAll(part.toSQLPartList());
		return this;
	}

	/**
	 * Appends a keyword to the expression if the expression is not empty. This
	 * is most often used for keywords which should be listed between
	 * expressions. For example, to apply a conditional expression to a group of
	 * expressions the code might be expressions.append(SQL.WHERE)
	 *
	 * @param keyword The keyword to append
	 * @return This expression with the keyword appended
	 */
	public SQLPart appendIfEmpty(SQL keyword)
	{
		// Despite the name, the keyword is added only when the expression already has parts; an
		// empty expression stays empty.
		if (keyword != null && !parts.isEmpty())
		{
			parts.add(new Expression(keyword));
		}
		return this;
	}

	@Override
	public String SQL()
	{
		return SQL(new SimpleSQLFormatter());
	}

	@Override
	public String SQL(SQLFormatter formatter)
	{
		return formatter.format(toSQLPartList());
	}

	@Override
	public List<StatementParameter> parameters()
	{
		// Collected in part order, which must match the order of the placeholders in the rendered
		// text.
		List<StatementParameter> list = new ArrayList<StatementParameter>();
		for (SQLPart part : parts)
		{
			list.addAll(part.parameters());
		}
		return list;
	}

	/**
	 * Flattens this list of fragments into its individual expressions.
	 *
	 * @return A list of flattened SQL fragments.
	 */
	@Override
	public List<SQLPart> toSQLPartList()
	{
		List<SQLPart> list = new ArrayList<SQLPart>();
		for (SQLPart item : parts)
		{
			list.addAll(item.toSQLPartList());
		}
		return list;
	}

	/**
	 * Returns an Expression representing this collection of fragments delimited
	 * by {@code keyword}.
	 *
	 * @param keyword A delimiter
	 * @return An expression composed of this object delimited by
	 * {@code keyword}.
	 */
	public CompoundExpression join(SQL keyword)
	{
		// Interleaves keyword between the existing parts: [a, b, c] with COMMA becomes [a, ",", b,
		// ",", c]. At least one part is required; an empty expression throws
		// IndexOutOfBoundsException.
		ArrayList<SQLPart> newFragments = new ArrayList<SQLPart>();
		int i = 0;
		for (i = 0; i < parts.size() - 1; i++)
		{
			newFragments.add(parts.get(i));
			newFragments.add(new Expression(keyword));
		}
		newFragments.add(parts.get(i));
		// parts becomes a new list, so a list handed to the constructor is no longer shared after
		// this.
		parts = newFragments;
		return this;
	}

	/**
	 * Returns true if the fragmentList is null or an empty list of fragments.
	 *
	 * @param fragmentList A list of fragment to check for emptiness
	 * @return True if empty, otherwise false
	 */
	public static boolean isEmpty(SQLPart fragmentList)
	{
		if (fragmentList == null)
			return true;

		// Counts flattened parts, so a part holding one empty Expression is not empty.
		if (fragmentList.toSQLPartList().size() == 0)
			return true;

		return false;
	}

	/**
	 * Join all of the fragments in the list with the keyword.
	 *
	 * @param list A list of fragments to join with the keyword
	 * @param keyword The keyword to delimit the list of fragments
	 * @return An SQLPart representing the list of fragments joined
	 * with the keyword string.
	 */
	public static SQLPart join(List<SQLPart> list, SQL keyword)
	{
		// Null elements are skipped but still delimited: [a, null, b] with COMMA gives parts a,
		// ",", ",", b. An empty list gives an empty expression, and a null list throws.
		SQLPart result = new CompoundExpression();
		for (int i = 0; i < list.size(); i++)
		{
			result.append(list.get(i));
			if (i < list.size() - 1)
				result.append(keyword);
		}
		return result;
	}

	/**
	 * Join all the fragments in the list with the keyword.
	 *
	 * @param list A list of fragments to join with the keyword
	 * @param keyword The keyword to delimit the list of fragments
	 * @return An SQLPart representing the list fragments joined with
	 * the keyword string.
	 */
	public static SQLPart join(List<SQLPart> list, String keyword)
	{
		SQLPart result = new CompoundExpression();
		for (int i = 0; i < list.size(); i++)
		{
			result.append(list.get(i));
			if (i < list.size() - 1)
				result.append(keyword);
		}
		return result;
	}

	/**
	 * Join all the fragments in the array with the keyword.
	 *
	 * @param parts An array of fragments to join with the keyword
	 * @param keyword The keyword to delimit the list of fragments
	 * @return An SQLPart representing the array of fragments joined
	 * with the keyword string.
	 */
	public static SQLPart join(SQLPart[] parts, SQL keyword)
	{
		SQLPart result = new CompoundExpression();
		// A null array gives an empty expression.
		if (parts != null)
		{
			for (int i = 0; i < parts.length; i++)
			{
				result.append(parts[i]);
				if (i < parts.length - 1)
					result.append(keyword);
			}
		}
		return result;
	}

	@Override
	public String toString()
	{
		return SQL();
	}

	public static SQLPart join(SQLPart left, SQLPart right)
	{
		// When left is a CompoundExpression it is changed in place and returned. When left is an
		// Expression it stays unchanged and a new CompoundExpression is returned.
		return (CompoundExpression) left.append(right);
	}

	@Override
	public boolean equals(Object part)
	{
		// Compares rendered text ignoring case. A non-SQLPart argument or null gives false.
		if (!(part instanceof SQLPart))
			return false;
		return ((SQLPart) part).SQL().equalsIgnoreCase(SQL());
	}

}
