package com.esri.ads.dialect.exceptions;

import com.esri.ads.dialect.logging.ADSLogCode;

/**
 * Unchecked exception carrying an optional log code and its details.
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

	public ADSException(String message)
	{
		super(message);
		code = null;
		details = null;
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
	 * The message of the log code filled with the details (or, without details, the cause's message), else the plain
	 * message.
	 */
	@Override
	public String getMessage()
	{
		if (code == null)
		{
			return super.getMessage();
		}
		final boolean none = details == null || details.length == 0;
		code.setDetails(none && getCause() != null ? new String[] { getCause().getMessage() } : details);
		return code.message();
	}
}
