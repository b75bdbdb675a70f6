// Stand-in (small working replacement) for the outside renderer library, written from the project's callers.
package com.esri.common.renderer.data;

public class ClassificationStatistics {
	private final double min, max, sum, avg, stddev;

	public ClassificationStatistics(double min, double max, double sum, double avg, double stddev) {
		this.min = min;
		this.max = max;
		this.sum = sum;
		this.avg = avg;
		this.stddev = stddev;
	}

	public double getMin() { return min; }
	public double getMax() { return max; }
	public double getSum() { return sum; }
	public double getAvg() { return avg; }
	public double getStddev() { return stddev; }
}
