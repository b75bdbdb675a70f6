package com.esri.ads.dialect.functions;

import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;

/**
 * Function interface which qualifies the input with SQL constructs. Typically
 * used for schemas and table names (object_name)
 *
 */
public interface QualifyFunction
{
	/**
	 * Qualifies the <code>expr</code> with SQL constructs, producing an
	 * <code>Expression</code>.
	 *
	 * @param expr <code>SQLPart</code> to be qualified.
	 * @return <code>Expression</code> which qualifies <code>expr</code>
	 */
	public Expression qualify(SQLPart expr);

	/**
	 * Qualifies <code>expr</code> with SQL constructs, producing an
	 * <code>Expression</code>.
	 *
	 * @param expr Expression to be qualified.
	 * @return <code>Expression</code> which qualifies <code>expr</code>
	 */
	public Expression qualify(String expr);
}
