package com.esri.ads.dialect;

/**
 * Geometry types; the names are the REST type strings.
 */
public enum esriGeometryType
{
	esriGeometryPoint,
	esriGeometryMultipoint,
	esriGeometryPolyline,
	esriGeometryPolygon;

	/**
	 * The type named <code>s</code> (ignoring case), or null for null or unknown names.
	 */
	public static esriGeometryType fromString(String s)
	{
		for (esriGeometryType type : values())
		{
			if (type.name().equalsIgnoreCase(s))
			{
				return type;
			}
		}
		return null;
	}
}
