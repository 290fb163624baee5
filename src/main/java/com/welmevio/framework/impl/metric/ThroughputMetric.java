/*
 * Counts hits in a ThroughputX built with the argument 10000 and reports its total and throughput.
 * Every method does its work only when singleThreaded is true, the mode BasicMetricsManagement
 * always uses.
 */
package com.welmevio.framework.impl.metric;

import com.welmevio.framework.spec.metric.Metric;
import com.welmevio.util.ThroughputX;

import java.util.Map;

/**
 * Throughput metric implementation.
 * 
 */
public class ThroughputMetric extends MetricSupport {

	private ThroughputX mLockFree = ThroughputX.getThroughput(10000);

	ThroughputMetric(String id, boolean singleThreaded) {
		super(id, MetricType.Throughput, singleThreaded);
	}

	@Override
	public void record(long measure) {
		if (singleThreaded) {
			// The measure is cast to int, so values beyond the int range wrap.
			mLockFree.hit((int) measure);
		} else {
			throw new RuntimeException("NOT_IMPLEMENTED");
		}
	}

	@Override
	public void record(double measure) {
		if (singleThreaded) {
			// Doubles are truncated toward zero by the int cast: recording 2.9 hits with 2.
			mLockFree.hit((int) measure);
		} else {
			throw new RuntimeException("NOT_IMPLEMENTED");
		}
	}

	/**
	 * Both entries are read fresh from the ThroughputX on each call. The returned read-only view
	 * is backed by the shared map.
	 */
	@Override
	public Map<MetricValue, Number> getMetrics() {
		if (singleThreaded) {
			metrics.put(MetricValue.TotalSamples, mLockFree.getTotal());
			metrics.put(MetricValue.Throughput, mLockFree.getThroughput());
			return (super.getMetrics());
		} else {
			throw new RuntimeException("NOT_IMPLEMENTED");
		}
	}

	/**
	 * Clears the ThroughputX, but the map entries keep their old values until getMetrics runs
	 * again.
	 */
	@Override
	public void reset() {
		if (singleThreaded) {
			mLockFree.clear();
		} else {
			throw new RuntimeException("NOT_IMPLEMENTED");
		}
	}

	public String toString() {
		if (singleThreaded) {
			return ("[" + getID() + "] Total/Throughput " + mLockFree.getTotal() + "," + mLockFree.getThroughput());
		} else {
			throw new RuntimeException("NOT_IMPLEMENTED");
		}
	}

}
