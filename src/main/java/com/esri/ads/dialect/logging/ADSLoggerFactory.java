package com.esri.ads.dialect.logging;

import java.util.logging.Logger;

/**
 * Creates loggers named after their class.
 */
public class ADSLoggerFactory
{
	private ADSLoggerFactory()
	{
	}

	public static ADSLogger getLogger(Class<?> clazz)
	{
		return new ADSLogger(Logger.getLogger(clazz.getName()));
	}
}
