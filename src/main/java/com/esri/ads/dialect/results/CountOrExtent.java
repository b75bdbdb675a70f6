/*
 * Carries a count, an extent or both. Each public constructor fixes the mode and leaves the part
 * it does not take as null.
 */
package com.esri.ads.dialect.results;

import com.esri.core.geometry.Envelope;

/**
 * A count, an extent or both; the mode tells which.
 */
public class CountOrExtent
{
	public enum Mode
	{
		COUNT_ONLY, EXTENT_ONLY, BOTH
	}

	public final Mode mode;
	public final Integer count;
	public final Envelope extent;

	public CountOrExtent(Integer count, Envelope extent)
	{
		this(Mode.BOTH, count, extent);
	}

	public CountOrExtent(Integer count)
	{
		this(Mode.COUNT_ONLY, count, null);
	}

	public CountOrExtent(Envelope extent)
	{
		this(Mode.EXTENT_ONLY, null, extent);
	}

	/**
	 * Shared by the three public constructors; only this one sets the mode.
	 */
	private CountOrExtent(Mode mode, Integer count, Envelope extent)
	{
		this.mode = mode;
		this.count = count;
		this.extent = extent;
	}
}
