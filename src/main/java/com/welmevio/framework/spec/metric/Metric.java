package com.welmevio.framework.spec.metric;

import java.util.Map;

/**
 * A metric records long or double samples and reports its current measurements as a map keyed by
 * MetricValue.
 */
public interface Metric
{
	/**
	 * Chosen when registering a metric, and returned by getType.
	 */
	public enum MetricType {
		Counter,
		MinMaxAvg,
		Throughput,
		Percentile
	}

	/**
	 * Keys of the map returned by getMetrics.
	 */
	public enum MetricValue {
		TotalSamples,
		TotalTime,
		MinValue,
		MaxValue,
		AvgValue,
		STdDeviation,
		Throughput,
		Percentile,
		Percentile_50,
		Percentile_90,
		Percentile_99,
		Percentile_99_9,
		Percentile_99_99,
		Percentile_99_999,
	}
	
	/**
	 * The id of this metric.
	 * 
	 * @return the ID for this metric.
	 */
	public String getID();
	
	/**
	 * The type of metric.
	 * 
	 * @return the metric type.
	 */
	public MetricType getType();
	
	/**
	 * Records a new measurement.
	 * 
	 * @param value measurement value.
	 */
	public void record(long value);

	/**
	 * Records a new measurement.
	 * 
	 * @param value measurement value.
	 */
	public void record(double value);
	
	/**
	 * Resets the metric to initial state.
	 */
	public void reset();
	
	/**
	 * 
	 * @return the current measurements.
	 */
	public Map<MetricValue,Number> getMetrics();
}
