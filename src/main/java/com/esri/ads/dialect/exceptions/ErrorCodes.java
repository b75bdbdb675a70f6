package com.esri.ads.dialect.exceptions;

/**
 * Error numbers; values below 1000 are offset by the log codes.
 */
public enum ErrorCodes
{
	GENERIC_EXCEPTION_CODE(500),
	DB_INVALID_CREDENTIALS(501),
	DB_INVALID_HOST(502),
	DB_INVALID_DATABASE_NAME(503),
	DB_GENERIC_ERROR(504),
	DB_INVALID_DB_RELEASE(505),
	DB_GEODATABASE_DETECTED(506),
	ADS_SQL_QUERY_TIMEOUT(507);

	private final int value;

	private ErrorCodes(int value)
	{
		this.value = value;
	}

	public int value()
	{
		return value;
	}
}
