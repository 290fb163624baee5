/*
 * Tests metrics from the global MetricsManager: a min/max/average metric over three samples, a
 * percentile metric over 1 to 1000, rejection of a second registration under a taken name with
 * another type, reset clearing the samples, and a throughput metric registered without history.
 */
package com.welmevio.framework.impl.metric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.welmevio.framework.spec.metric.Metric;
import com.welmevio.framework.spec.metric.Metric.MetricValue;
import com.welmevio.framework.spec.metric.MetricsManagement;
import com.welmevio.framework.spec.metric.MetricsManager;

import java.util.Map;

import org.junit.jupiter.api.Test;

class BasicMetricsManagementTest
{
	@Test
	void minMaxAvgAndPercentileValues()
	{
		MetricsManagement mm = MetricsManager.getGlobal().getManagement();
		Metric mma = mm.registerOrOpenMetric("test.latency", Metric.MetricType.MinMaxAvg);
		for (long v : new long[] { 10, 30, 20 })
			mma.record(v);
		Map<MetricValue, Number> m = mma.getMetrics();
		assertEquals(10, m.get(MetricValue.MinValue).doubleValue(), 1e-9);
		assertEquals(30, m.get(MetricValue.MaxValue).doubleValue(), 1e-9);
		// The average of 10, 30 and 20 is 60 / 3 = 20.
		assertEquals(20, m.get(MetricValue.AvgValue).doubleValue(), 1e-9);

		Metric p = mm.registerMetric("test.percentile", Metric.MetricType.Percentile, Map.of("discarded", 0), true);
		for (int i = 1; i <= 1000; i++)
			p.record((long) i);
		m = p.getMetrics();
		assertEquals(1000, m.get(MetricValue.TotalSamples).longValue());
		// The average of 1 to 1000 is 500500 / 1000 = 500.5.
		assertEquals(500.5, m.get(MetricValue.AvgValue).doubleValue(), 1e-9);
		// Percentiles are checked within 15, so a median estimate of 490 or 512 still passes.
		assertEquals(500, m.get(MetricValue.Percentile_50).doubleValue(), 15);
		assertEquals(900, m.get(MetricValue.Percentile_90).doubleValue(), 15);
		// The name is already registered as a Percentile, so asking for a Counter under it throws.
		assertThrows(IllegalArgumentException.class, () -> mm.registerMetric("test.percentile", Metric.MetricType.Counter, null, true));
		p.reset();
		assertEquals(0, p.getMetrics().get(MetricValue.TotalSamples).longValue());
	}

	@Test
	void throughputRegisteredWithoutHistoryRecords()
	{
		// Without history a single record of 5 still counts as five samples.
		Metric t = MetricsManager.getGlobal().getManagement().registerMetric("test.throughput", Metric.MetricType.Throughput, null, false);
		t.record(5);
		assertEquals(5, t.getMetrics().get(MetricValue.TotalSamples).longValue());
	}
}
