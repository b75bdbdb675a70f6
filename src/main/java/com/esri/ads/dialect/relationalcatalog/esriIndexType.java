package com.esri.ads.dialect.relationalcatalog;

/**
 * Kinds of index.
 */
public enum esriIndexType
{
	SPATIAL,
	ATTRIBUTE;

	/**
	 * The type named <code>s</code> (ignoring case), or null for null or unknown names.
	 */
	public static esriIndexType fromString(String s)
	{
		for (esriIndexType type : values())
		{
			if (type.name().equalsIgnoreCase(s))
			{
				return type;
			}
		}
		return null;
	}
}
