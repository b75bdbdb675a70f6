/*
 * Holds one row count, boxed so that it may be null.
 */
package com.esri.ads.dialect.results;

/**
 * A row count.
 */
public class Count
{
	public final Integer count;

	public Count(Integer count)
	{
		this.count = count;
	}
}
