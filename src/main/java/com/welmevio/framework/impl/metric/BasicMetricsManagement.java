/*
 * Keeps a registry of metrics keyed by id, building a counter, min/max/avg, throughput or
 * percentile metric from the requested type and returning that same instance on later lookups. The
 * two-argument methods delegate to the four-argument ones with no params. registerMetric rejects a
 * null type or an id already present, while registerOrOpenMetric looks the id up first and creates
 * the metric only when it is absent. Register, lookup and delete synchronize on this instance, and
 * every metric built here runs in single-threaded mode.
 */
package com.welmevio.framework.impl.metric;

import com.welmevio.framework.spec.metric.Metric;
import com.welmevio.framework.spec.metric.MetricsManagement;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Default metrics managment implementation.
 * 
 */
public class BasicMetricsManagement implements MetricsManagement {

	/** Registered metrics. */
	Map<String, Metric> metrics = new HashMap<String, Metric>();


	@Override
	public Metric registerMetric(String id, Metric.MetricType type) {
		// Metrics are always built lock free (singleThreaded); this last argument is isHistory.
		return (registerMetric(id, type, null, true));
	}

	@Override
	public Metric registerOrOpenMetric(String id, Metric.MetricType type) {
		return (registerOrOpenMetric(id, type, null, true));
	}
	
	/**
	 * The type check runs before the duplicate check, so a null type with a taken id still fails
	 * with NULL_TYPE. Only the percentile branch reads params.
	 */
	@Override
	public synchronized Metric registerMetric(String id, Metric.MetricType type, Map<String, ?> params, boolean isHistory) throws IllegalArgumentException {
		if (type == null) {
			throw new IllegalArgumentException("NULL_TYPE");
		} else if (metrics.containsKey(id)) {
			throw new IllegalArgumentException("DUPLICATE_KEY " + id);
		} else {
			Metric m = null;
			if (Metric.MetricType.Counter == type) {
				m = new CounterMetric(id, true);
			} else if (Metric.MetricType.MinMaxAvg == type) {
				m = new MinMaxAvgMetric(id, true);
			} else if (Metric.MetricType.Throughput == type) {
				m = new ThroughputMetric(id, true);
			} else if (Metric.MetricType.Percentile == type) {
				m = new PercentileMetric(id, params, true);
			} else {
				throw new IllegalArgumentException("UNKNOWN_TYPE " + type);
			}
			// The map is written only after construction succeeds, so a constructor that throws
			// leaves no entry behind.
			metrics.put(id, m);
			return (m);
		}
	}

	/**
	 * This method and registerMetric share one reentrant monitor, so lookup and creation are
	 * atomic: two threads opening the same id get one instance and never DUPLICATE_KEY. An
	 * existing metric is returned even when its type differs from the one requested.
	 */
	@Override
	public synchronized Metric registerOrOpenMetric(String id, Metric.MetricType type, Map<String, ?> params, boolean isHistory) {
		Metric m = getById(id);
		if (m == null) {
			m = registerMetric(id, type, params, isHistory);
		}
		return (m);
	}

	@Override
	public synchronized Metric getById(String id) {
		return (metrics.get(id));
	}

	@Override
	public Set<String> getIds() {
		// Returns a read-only view of the live key set, so later registrations and deletions show
		// through it.
		return (Collections.unmodifiableSet(metrics.keySet()));
	}

	@Override
	public synchronized void deleteMetric(String id) {
		metrics.remove(id);
	}

}
