package com.welmevio.framework.spec.metric;

import java.util.Map;
import java.util.Set;

import com.welmevio.framework.spec.metric.Metric.MetricType;

/**
 * Registry of metrics keyed by string id. The instance comes from
 * MetricsManager.getGlobal().getManagement(). Its implementation class is read from the
 * MetricsManagement configuration key and defaults to BasicMetricsManagement. The two-argument
 * register methods take neither params nor a history flag.
 */
public interface MetricsManagement 
{
	/**
	 * Registers a new metric.
	 * 
	 * @param id Id of the metric to register.
	 * @param type The {@link MetricType} of the the metric.
	 * @return The created metric
	 */
	public Metric registerMetric(String id, MetricType type);

	/**
	 * Opens a previously created metric.
	 * 
	 * @param id Id of the metric to open.
	 * @param type The {@link MetricType} of the the metric.
	 * @return The opened metric
	 */
	public Metric registerOrOpenMetric(String id, MetricType type);

	/**
	 * Registers a new metric.
	 * 
	 * @param id Id of the metric to register.
	 * @param type The {@link MetricType} of the the metric.
	 * @param params Parameters of the metric
	 * @param isHistory flag to indicate whether the metric should maintain
	 * a historical set of measurements.
	 * @return The created metric
	 */
	public Metric registerMetric(String id, MetricType type, Map<String,?> params, boolean isHistory);

	/**
	 * Opens a previously created metric.
	 * 
	 * @param id Id of the metric to register.
	 * @param type The {@link MetricType} of the the metric.
	 * @param params Parameters of the metric
	 * @param isHistory flag to indicate whether the metric should maintain
	 * a historical set of measurements.
	 * @return The opened metric
	 */
	public Metric registerOrOpenMetric(String id, MetricType type, Map<String,?> params, boolean isHistory);

	/**
	 * Deletes a metric.
	 * 
	 * @param id the metric id to be deleted.
	 */
	public void deleteMetric(String id);

	/**
	 * Retrieves a metric by id.
	 * 
	 * @param id Metric id to be retrieved.
	 * @return The metric.
	 */
	public Metric getById(String id);

	/**
	 * 
	 * @return the metric ids currently registered.
	 */
	public Set<String> getIds();
}
