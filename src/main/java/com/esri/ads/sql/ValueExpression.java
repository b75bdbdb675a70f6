/*
 * An Expression that decides per constructor whether a value is bound as a parameter or written
 * into the SQL text.
 */
package com.esri.ads.sql;

import com.esri.ads.dialect.StatementParameter;

import java.util.ArrayList;
import java.util.List;

public class ValueExpression extends Expression
{
	public ValueExpression()
	{
		super();
	}

	public ValueExpression(String sql)
	{
		super(sql);
	}

	/**
	 * Example: with sql "?" and Integer 5 the text becomes "5" and nothing is bound. With a String
	 * value the text stays "?" and the parameter is bound.
	 */
	public ValueExpression(String sql, StatementParameter parameter)
	{

		Object value = parameter.value;
		// This replaces the list the implicit super() created, so only the branch below fills it.
		this.parameterList = new ArrayList<StatementParameter>();
		// numeric values for a lone placeholder are inlined instead of bound
		if ("?".equals(sql) && (value instanceof Integer || value instanceof Double || value instanceof Long))
		{
			this.setSQL("" + value);
		}
		else
		{
			this.setSQL(sql);
			this.parameterList.add(parameter);
		}
	}

	/**
	 * A null list becomes empty. A non-null list is kept as given, not copied as
	 * Expression(String, List) does, so later changes to it show here.
	 */
	public ValueExpression(String sql, List<StatementParameter> parameters)
	{
		setSQL(sql);
		if (parameters == null)
		{
			parameters = new ArrayList<StatementParameter>();
		}
		this.parameterList = parameters;
	}
}
