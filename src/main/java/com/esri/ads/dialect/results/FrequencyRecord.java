package com.esri.ads.dialect.results;

/**
 * A class break value with its count and frequency (NaN when not normalised).
 */
public class FrequencyRecord
{
	private final Number value;
	private final int count;
	private final double frequency;

	public FrequencyRecord(Number value, int count, double frequency)
	{
		this.value = value;
		this.count = count;
		this.frequency = frequency;
	}

	public Number getValue()
	{
		return value;
	}

	public int getCount()
	{
		return count;
	}

	public double getFrequency()
	{
		return frequency;
	}
}
