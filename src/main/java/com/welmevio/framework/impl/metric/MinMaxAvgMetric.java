/*
 * Feeds every measure into one MeasureStats accumulator. Each getMetrics call copies the
 * accumulator's count, min, max, average and deviation into the metric map.
 */
package com.welmevio.framework.impl.metric;

import com.welmevio.framework.spec.metric.Metric;
import com.welmevio.util.math.MeasureStats;

import java.util.Map;

/**
 * Metric that calculates min/max/average.
 * 
 */
public class MinMaxAvgMetric extends MetricSupport {

	private MeasureStats m = MeasureStats.getStats();

	MinMaxAvgMetric(String id, boolean singleThreaded) {
		super(id, MetricType.MinMaxAvg, singleThreaded);
	}

	@Override
	public void record(long measure) {
		m.addMeasure(measure);
	}

	@Override
	public void record(double measure) {
		m.addMeasure(measure);
	}

	/**
	 * All five entries are read fresh from the accumulator, so the map reflects only the measures
	 * recorded before this call.
	 */
	@Override
	public Map<MetricValue, Number> getMetrics() {
		metrics.put(MetricValue.TotalSamples, m.getSamples());
		metrics.put(MetricValue.MinValue, m.getMin());
		metrics.put(MetricValue.MaxValue, m.getMax());
		metrics.put(MetricValue.AvgValue, m.getAvg());
		metrics.put(MetricValue.STdDeviation, m.getDeviation());
		return (super.getMetrics());
	}

	/**
	 * Clears the accumulator, but the map keeps stale values until getMetrics runs again.
	 */
	@Override
	public void reset() {
		m.clear();
	}

	public String toString() {
		return ("[" + getID() + "] Min/Max/Avg " + m.getMin() + "," + m.getMax() + "," + m.getAvg());
	}
}
