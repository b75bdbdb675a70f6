package com.esri.ads.dialect.logging;

/**
 * A numbered log message.
 */
public interface ILogCode
{
	String message();
}
