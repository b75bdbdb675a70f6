package com.esri.ads.dialect;

/**
 * Creates the dialect of a service.
 */
public interface IDialectFactory
{
	IDialect createDialect(IADSService service) throws Exception;
}
