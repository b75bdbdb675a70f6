// Stand-in (small working replacement) for the outside renderer library, written from the project's callers.
package com.esri.common.renderer.data;

public class ClassUniqueValRecord {
	private final long count;
	private final Object[] values;

	public ClassUniqueValRecord(long count, Object[] values) {
		this.count = count;
		this.values = values;
	}

	public long getCount() { return count; }
	public Object[] getValues() { return values; }
}
