package com.esri.ads.dialect.exceptions;

import com.esri.ads.dialect.logging.ADSLogCode;
import com.esri.ads2.logging.MessageCodes;

/**
 * Unchecked exception carrying a log code and its details.
 */
public class ADSException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	private final ADSLogCode code;
	private final String[] details;

	public ADSException()
	{
		this((String) null);
	}

	/**
	 * A plain message is a general error, so that every ADSException has a log code.
	 */
	public ADSException(String message)
	{
		this(MessageCodes.GENERAL_ERROR, message);
	}

	public ADSException(ADSLogCode code, String... details)
	{
		this(code, null, details);
	}

	public ADSException(ADSLogCode code, Throwable cause, String... details)
	{
		super(cause);
		this.code = code;
		this.details = details;
	}

	public ADSLogCode getLogCode()
	{
		return code;
	}

	/**
	 * The message of the log code filled with the details or, without details, the cause's message.
	 */
	@Override
	public String getMessage()
	{
		final boolean none = details == null || details.length == 0;
		code.setDetails(none && getCause() != null ? new String[] { getCause().getMessage() } : details);
		return code.message();
	}
}
