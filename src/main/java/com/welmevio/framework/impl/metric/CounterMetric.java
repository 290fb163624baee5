/*
 * Sums every recorded measure into one long: a plain field in single-threaded mode, an AtomicLong
 * otherwise. That sum is reported under TotalSamples.
 */
package com.welmevio.framework.impl.metric;

import com.welmevio.framework.spec.metric.Metric;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Simple counter metric, just add a counter.
 * 
 */
public class CounterMetric extends MetricSupport {

	/** Synchronized counter. */
	private AtomicLong counter = new AtomicLong(0);

	/** Fast counter. */
	private long lockFreeCounter = 0;

	CounterMetric(String id, boolean singleThreaded) {
		super(id, MetricType.Counter, singleThreaded);
	}

	@Override
	public void record(long measure) {
		if (singleThreaded) {
			lockFreeCounter += measure;
		} else {
			counter.addAndGet(measure);
		}
	}

	/**
	 * In both modes the sum stays a whole number, so fractions are dropped: recording 10 and then
	 * 2.7 leaves 12.
	 */
	@Override
	public void record(double measure) {
		if (singleThreaded) {
			lockFreeCounter += measure;
		} else {
			counter.addAndGet((long) measure);
		}
	}

	/**
	 * Refreshes TotalSamples in the shared map. The returned view is backed by that map, so a
	 * later call changes what an earlier caller sees.
	 */
	@Override
	public Map<MetricValue, Number> getMetrics() {
		if (singleThreaded) {
			metrics.put(MetricValue.TotalSamples, lockFreeCounter);
		} else {
			metrics.put(MetricValue.TotalSamples, counter.get());
		}
		return (super.getMetrics());
	}

	/**
	 * Clears only the counter for the active mode. The map entry keeps its old value until the
	 * next getMetrics call.
	 */
	@Override
	public void reset() {
		if (singleThreaded) {
			lockFreeCounter = 0;
		} else {
			counter.set(0);
		}
	}

	public String toString() {
		if (singleThreaded) {
			return ("[" + getID() + "] " + lockFreeCounter);
		} else {
			return ("[" + getID() + "] " + counter.get());
		}
	}
}
