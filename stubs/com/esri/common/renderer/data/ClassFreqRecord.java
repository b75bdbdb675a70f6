// Stand-in (small working replacement) for the outside renderer library, written from the project's callers.
package com.esri.common.renderer.data;

public class ClassFreqRecord {
	private final Object value;
	private final long count;
	private final double frequency;

	public ClassFreqRecord(Object value, long count, double frequency) {
		this.value = value;
		this.count = count;
		this.frequency = frequency;
	}

	public Object getValue() { return value; }
	public long getCount() { return count; }
	public double getFrequency() { return frequency; }
}
