package com.esri.ads.dialect.results;

/**
 * A combination of values and how often it occurs.
 */
public class UniqueValueRecord
{
	private final int frequency;
	private final Object[] values;

	public UniqueValueRecord(int frequency, Object[] values)
	{
		this.frequency = frequency;
		this.values = values;
	}

	public int getFrequency()
	{
		return frequency;
	}

	public Object[] getValues()
	{
		return values;
	}
}
