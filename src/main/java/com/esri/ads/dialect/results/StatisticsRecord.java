package com.esri.ads.dialect.results;

/**
 * Summary statistics of a field.
 */
public record StatisticsRecord(double min, double max, double sum, double avg, double stddev)
{
}
