package com.esri.ads.dialect.logging;

/**
 * A log code with details, telling which services it applies to.
 */
public interface ADSLogCode extends ILogCode
{
	/**
	 * The services a code applies to: all, feature layers only, relational catalog only, none.
	 */
	enum ServiceLogability
	{
		ALL, FL_ONLY, RCS_ONLY, NONE
	}

	void setDetails(String... details);

	ServiceLogability appliesToService();
}
