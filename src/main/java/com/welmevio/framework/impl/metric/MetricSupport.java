package com.welmevio.framework.impl.metric;

import com.welmevio.framework.spec.metric.Metric;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Basic metric functionality.
 * 
 */
public abstract class MetricSupport implements Metric {

	/** Metric ID. */
	private final String id;

	/** Metric type. */
	private final MetricType type;

	/** Lock free implementation. */
	protected final boolean singleThreaded;

	/** Metric values. */
	protected Map<MetricValue, Number> metrics = new HashMap<MetricValue, Number>();

	/**
	 * Creates a new basic metric.
	 * 
	 * @param id
	 *            Metric ID.
	 * @param type
	 *            Metric type.
	 */
	MetricSupport(String id, MetricType type, boolean singleThreaded) {
		this.id = id;
		this.type = type;
		this.singleThreaded = singleThreaded;
	}

	@Override
	public String getID() {
		return (id);
	}

	@Override
	public MetricType getType() {
		return (type);
	}

	/**
	 * Subclasses refresh the metrics map before calling this. The view cannot be changed by
	 * callers but stays live, so a later getMetrics call changes what earlier callers hold.
	 */
	@Override
	public Map<MetricValue, Number> getMetrics() {
		return (Collections.unmodifiableMap(metrics));
	}

}
