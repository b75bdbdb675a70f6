/*
 * Holds one value to bind to a "?" placeholder in an Expression's text.
 */
package com.esri.ads.dialect;

public class StatementParameter
{
	public Object value;

	public StatementParameter(Object value)
	{
		this.value = value;
	}
}
