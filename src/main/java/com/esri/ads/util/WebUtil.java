package com.esri.ads.util;

/**
 * Helpers for request values.
 */
public class WebUtil
{
	private WebUtil()
	{
	}

	/**
	 * True when <code>s</code> is null, empty or only white space.
	 */
	public static boolean isBlank(String s)
	{
		return s == null || s.trim().isEmpty();
	}
}
