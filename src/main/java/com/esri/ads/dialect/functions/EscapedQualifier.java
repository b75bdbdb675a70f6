package com.esri.ads.dialect.functions;

import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;

/**
 * A qualifier which encloses the target with <code>prefix</code> and
 * <code>suffix</code>, replacing <code>escapeFrom</code> inside the target by
 * <code>escapeTo</code> first (e.g. "]" by "]]" for [name]).
 */
public class EscapedQualifier implements QualifyFunction
{
	private final String prefix;
	private final String suffix;
	private final String escapeFrom;
	private final String escapeTo;

	public EscapedQualifier(String prefix, String suffix, String escapeFrom, String escapeTo)
	{
		this.prefix = prefix;
		this.suffix = suffix;
		this.escapeFrom = escapeFrom;
		this.escapeTo = escapeTo;
	}

	@Override
	public Expression qualify(SQLPart expr)
	{
		return qualify(expr.SQL());
	}

	@Override
	public Expression qualify(String expr)
	{
		// An empty escapeFrom means nothing is escaped.
		String escaped = escapeFrom.isEmpty() ? expr : expr.replace(escapeFrom, escapeTo);
		return new Expression(prefix + escaped + suffix);
	}
}
