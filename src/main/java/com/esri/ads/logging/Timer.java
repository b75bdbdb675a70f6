package com.esri.ads.logging;

import java.time.Duration;
import java.time.Instant;

/**
 * A class for simple timing measurements.
 *
 */
public class Timer
{
	/**
	 * Captured once at construction. Readings use the wall clock, so a clock change between them
	 * shifts the result.
	 */
	private final Instant start = Instant.now();

	/**
	 * The number of milliseconds elapsed since construction.
	 *
	 * @return The span of time elapsed since construction
	 */
	public long durationInMillis()
	{
		Duration duration = Duration.between(start, Instant.now());
		// Truncates: 1.9 ms reports 1.
		return duration.toMillis();
	}
}
