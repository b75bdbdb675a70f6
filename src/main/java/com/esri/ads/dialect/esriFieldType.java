package com.esri.ads.dialect;

/**
 * Field types; the names are the REST type strings.
 */
public enum esriFieldType
{
	esriFieldTypeSmallInteger(true),
	esriFieldTypeInteger(true),
	esriFieldTypeSingle(true),
	esriFieldTypeDouble(true),
	esriFieldTypeString(false),
	esriFieldTypeDate(false),
	esriFieldTypeOID(true),
	esriFieldTypeGeometry(false),
	esriFieldTypeBigInteger(true),
	esriFieldTypeFloat(true),
	esriFieldTypeTinyInteger(true);

	private final boolean numeric;

	private esriFieldType(boolean numeric)
	{
		this.numeric = numeric;
	}

	public boolean isNumeric()
	{
		return numeric;
	}

	/**
	 * The type named <code>s</code> (ignoring case), or null for null, blank or unknown names.
	 */
	public static esriFieldType fromString(String s)
	{
		for (esriFieldType type : values())
		{
			if (type.name().equalsIgnoreCase(s))
			{
				return type;
			}
		}
		return null;
	}
}
