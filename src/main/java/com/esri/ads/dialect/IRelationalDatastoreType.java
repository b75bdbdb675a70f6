package com.esri.ads.dialect;

import java.util.List;

/**
 * A kind of relational data store and the dialect serving it.
 */
public interface IRelationalDatastoreType
{
	String getId();

	String getName();

	String getDialectClassName();

	String getDialectFactoryClassName();

	IPropertySet getAdminProperties();

	List<IUserDefinedParameter> getUserParameters();
}
