/*
 * Typed getters sit beside the raw get for reading entries stored with set; keySet lists the keys.
 */
package com.esri.ads.dialect;

import java.util.Set;

/**
 * A string-keyed property bag.
 */
public interface IPropertySet
{
	void set(String key, Object value);

	Object get(String key);

	String getString(String key);

	Boolean getBoolean(String key);

	Integer getInteger(String key);

	Double getDouble(String key);

	Set<String> keySet();
}
