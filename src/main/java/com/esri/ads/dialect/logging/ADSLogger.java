/*
 * Wraps one java.util.logging Logger. The debug method checks the FINE level before it builds the
 * message, so a disabled debug call never formats its arguments.
 */
package com.esri.ads.dialect.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger over java.util.logging; debug is FINE. Messages use {} placeholders filled in order.
 */
public class ADSLogger
{
	private final Logger logger;

	/**
	 * Package-private: code outside this package gets loggers through ADSLoggerFactory.getLogger.
	 */
	ADSLogger(Logger logger)
	{
		this.logger = logger;
	}

	public boolean isDebugEnabled()
	{
		return logger.isLoggable(Level.FINE);
	}

	public void debug(String format, Object... args)
	{
		if (isDebugEnabled())
		{
			logger.fine(format(format, args));
		}
	}

	/**
	 * Each argument fills the next {} in turn. Extra arguments are dropped and extra placeholders
	 * stay as written: format("a {} b {}", 1) gives "a 1 b {}", and format("{}", 1, 2) gives "1".
	 */
	private static String format(String format, Object... args)
	{
		StringBuilder sb = new StringBuilder();
		int start = 0;
		for (Object arg : args)
		{
			int at = format.indexOf("{}", start);
			if (at < 0)
			{
				break;
			}
			sb.append(format, start, at).append(arg);
			// Skip the two characters of the placeholder just filled, so the next search starts
			// after it.
			start = at + 2;
		}
		return sb.append(format.substring(start)).toString();
	}
}
