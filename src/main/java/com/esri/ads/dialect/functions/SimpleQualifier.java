package com.esri.ads.dialect.functions;

import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;

/**
 * A qualifier which appends <code>prefix</code> and
 * <code>suffix</code> to target, denoting the argument represents an object of
 * some kind (enclosing with quotes, typically).
 */
public class SimpleQualifier implements QualifyFunction
{
	/**
	 * The string to add before the target.
	 */
	private String prefix = "";
	/**
	 * The string to add after the target.
	 */
	private String suffix = "";

	/**
	 * Constructs a simple qualifier which encloses <code>target</code> with
	 * escape sequences.
	 * @param escape The string to surround the target with
	 */
	public SimpleQualifier(String escape)
	{
		// One string on both sides: escape "\"" turns orders into "orders".
		prefix = escape;
		suffix = escape;
	}

	/**
	 * Constructs a simple qualifier which surrounds <code>target</code> with
	 * <code>before</code> and <code>after</code>.
	 * @param before Before the target
	 * @param after After the target
	 */
	public SimpleQualifier(String before, String after)
	{
		// Separate ends: "[" and "]" turn orders into [orders].
		prefix = before;
		suffix = after;
	}

	/**
	 * Qualifies {@code expr} by prepending and appending {@code prefix} and 
	 * {@code suffix}, respectively.
	 *
	 * @param expr SQLPart to qualify
	 * @return Expression representing the qualified SQLPart.
	 */
	@Override
	public Expression qualify(SQLPart expr)
	{
		// Only the rendered text is kept, so any bound parameters of expr are not carried into the
		// result.
		return qualify(expr.SQL());
	}

	/**
	 * Qualifies <code>expr</code> by prepending and appending the enclosing
	 * escape sequences.
	 *
	 * @param expr String expression to qualify
	 * @return Expression representing the qualified string.
	 */
	@Override
	public Expression qualify(String expr)
	{
		// expr is inserted as is; prefix or suffix characters inside it are not doubled, and a
		// null expr becomes the text null.
		return new Expression(prefix + expr + suffix);
	}
}
