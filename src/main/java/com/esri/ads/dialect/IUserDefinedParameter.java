package com.esri.ads.dialect;

/**
 * A user property a data store type accepts.
 */
public interface IUserDefinedParameter
{
	String getName();
}
