/*
 * Enumerates SQL keywords and punctuation, each carrying the exact text it renders as through
 * toString. Expression and CompoundExpression use that text when these constants are appended.
 * Static helpers surround a middle part with two constants, test whether a string matches any
 * constant's text, and hand decimal casting to the dialect's registered function.
 */
package com.esri.ads.dialect;

import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.functions.IFunction;

public enum SQL
{
	SELECT("SELECT"),
	FROM("FROM"),
	WHERE("WHERE"),
	HAVING("HAVING"),
	ORDER_BY("ORDER BY"),
	GROUP_BY("GROUP BY"),
	JOIN("JOIN"),
	AS("AS"),
	LEFT_BRACKET("("),
	RIGHT_BRACKET(")"),
	ON("ON"),
	ASTERISK("*"),
	AND("AND"),
	OR("OR"),
	IN("IN"),
	NOT("NOT"),
	COMMA(","),
	COUNT("COUNT"),
	FLOOR("FLOOR"),
	INNER("INNER"),
	OFFSET("OFFSET"),
	EQUAL("="),
	GREATER(">"),
	LESS("<"),
	MIN("MIN"),
	MAX("MAX"),
	AVG("AVG"),
	TOP("TOP"),
	PERIOD("."),
	LEFT("LEFT"),
	RIGHT("RIGHT"),
	CROSS("CROSS"),
	ROUND("ROUND"),
	FULL("FULL"),
	IS("IS"),
	INTO("INTO"),
	NULL("NULL"),
	OVER("OVER"),
	LIMIT("LIMIT"),
	CONVERT("CONVERT"),
	FOR("FOR"),
	QUALIFY("QUALIFY"),
	BETWEEN("BETWEEN"),
	DECIMAL("DECIMAL (38, 15)"),
	DECIMAL_TD("DECIMAL (38, 15)"),
	ROW_NUMBER("ROW_NUMBER()"),
	PARTITION_BY("PARTITION BY"),
	CASE("CASE"),
	WHEN("WHEN"),
	IF("IF"),
	THEN("THEN"),
	ELSE("ELSE"),
	END("END"),
	WITH("WITH"),
	UNION("UNION");

	private final String text;

	private SQL(final String text)
	{
		this.text = text;
	}

	@Override
	public String toString()
	{
		return text;
	}

	/**
	 * This is a linear, case-sensitive scan over the rendered text. "ORDER BY" returns true,
	 * "select" returns false, and null returns false because equals(null) is false.
	 */
	public static boolean isKeyword(String text)
	{
		SQL[] keywords = SQL.values();
		for (SQL keyword : keywords)
		{
			if (keyword.toString().equals(text))
				return true;
		}
		return false;
	}

	/**
	 * wrap(LEFT_BRACKET, part, RIGHT_BRACKET) yields "(", then the fragments of part, then ")". A
	 * null middle is skipped by CompoundExpression.append.
	 */
	public static SQLPart wrap(SQL lt, SQLPart middle, SQL rt)
	{
		return new CompoundExpression(lt).append(middle).append(rt);
	}

	public static SQLPart wrap(SQL lt, SQL middle, SQL rt)
	{
		return new CompoundExpression(lt).append(middle).append(rt);
	}

	/**
	 * A null or empty middle string is dropped by append(String), so the result is just the two
	 * outer constants.
	 */
	public static SQLPart wrap(SQL lt, String middle, SQL rt)
	{
		return new CompoundExpression(lt).append(middle).append(rt);
	}

	/**
	 * The cast is delegated to whatever function the dialect registered under "CAST_TO_DECIMAL".
	 */
	public static SQLPart convertToDecimal(FunctionDialect functionDialect, SQLPart sqlPart)
	{
		IFunction cast = functionDialect.getFunction("CAST_TO_DECIMAL");
		return cast.translate(sqlPart);
	}
}
