/*
 * Estimates six fixed percentiles of the recorded measures, from the 50th up to the 99.999th, with
 * one P2Percentile estimator each. Alongside them it keeps a sample count and a running sum, which
 * give the average. The map constructor reads the discarded setting with ObjectHelper.getInt under
 * the key "discarded", passing DEF_DISCARDED as the default, and hands that same value to all six
 * estimators. Each record call feeds every estimator and then updates the totals, and getMetrics
 * rebuilds the map from the estimators and totals.
 */
package com.welmevio.framework.impl.metric;

import com.welmevio.framework.spec.metric.Metric;
import com.welmevio.util.P2Percentile;

import java.util.Map;

import net.dramerio.util.ObjectHelper;

/**
 * Metric to calculate percentils.
 * 
 */
public class PercentileMetric extends MetricSupport {

	/** Percentil configuration key. */
	private static final String PERCENTIL_KEY = "percentil";

	/** Number of discarded values to configure. */
	private static final String DISCARDED_KEY = "discarded";

	/** Percentil 50 configure value. */
	public static final float PERCENTIL_50 = 0.5f;

	/** Percentil 90 configure value. */
	public static final float PERCENTIL_90 = 0.90f;

	/** Percentil 99 configure value. */
	public static final float PERCENTIL_99 = 0.99f;

	/** Percentil 99.9 configure value. */
	public static final float PERCENTIL_99_9 = 0.999f;

	/** Percentil 99.99 configure value. */
	public static final float PERCENTIL_99_99 = 0.9999f;

	/** Percentil 99.999 configure value. */
	public static final float PERCENTIL_99_999 = 0.99999f;

	/** Default number of discarded values. */
	public static final int DEF_DISCARDED = 10;

	/** Calculated percentils. */
	private P2Percentile[] p;

	/** Total samples. */
	private long total = 0;

	/** Total time. */
	private double totalTime = 0;

	/**
	 * Array order is shared with getMetrics: indexes 0 to 5 map to Percentile_50 through
	 * Percentile_99_999. Adding a percentile means changing the array size, this setup and
	 * getMetrics together.
	 */
	PercentileMetric(String id, int discarded, boolean lockFree) {
		super(id, MetricType.Percentile, lockFree);
		p = new P2Percentile[6];
		// Configure percentils
		p[0] = P2Percentile.getP2Percentile(PERCENTIL_50, discarded);
		p[1] = P2Percentile.getP2Percentile(PERCENTIL_90, discarded);
		p[2] = P2Percentile.getP2Percentile(PERCENTIL_99, discarded);
		p[3] = P2Percentile.getP2Percentile(PERCENTIL_99_9, discarded);
		p[4] = P2Percentile.getP2Percentile(PERCENTIL_99_99, discarded);
		p[5] = P2Percentile.getP2Percentile(PERCENTIL_99_999, discarded);
	}

	PercentileMetric(String id, Map<String, ?> params, boolean singleThreaded) {
		this(id, ObjectHelper.getInt(DISCARDED_KEY, params, DEF_DISCARDED), singleThreaded);
	}

	@Override
	public void record(long measure) {
		for (int i = 0; i < p.length; i++) {
			p[i].hit(measure);
		}
		totalTime += measure;
		total += 1;
	}

	@Override
	public void record(double measure) {
		for (int i = 0; i < p.length; i++) {
			// The measure is narrowed to float for the estimators, keeping about seven significant
			// digits, while totalTime adds the full double.
			p[i].hit((float) measure);
		}
		totalTime += measure;
		total += 1;
	}

	@Override
	public Map<MetricValue, Number> getMetrics() {
		metrics.put(MetricValue.TotalSamples, total);
		metrics.put(MetricValue.TotalTime, totalTime);
		// The sum is a double, so the division is floating point: 300 over 4 samples gives 75.0,
		// and with no samples 0.0/0 gives NaN rather than throwing.
		metrics.put(MetricValue.AvgValue, (totalTime / total));
		metrics.put(MetricValue.Percentile_50, p[0].getPercentilValue());
		metrics.put(MetricValue.Percentile_90, p[1].getPercentilValue());
		metrics.put(MetricValue.Percentile_99, p[2].getPercentilValue());
		metrics.put(MetricValue.Percentile_99_9, p[3].getPercentilValue());
		metrics.put(MetricValue.Percentile_99_99, p[4].getPercentilValue());
		metrics.put(MetricValue.Percentile_99_999, p[5].getPercentilValue());
		return (super.getMetrics());
	}

	/**
	 * Clears all six estimators and both totals, so the average restarts from the next recorded
	 * measure.
	 */
	@Override
	public void reset() {
		for (int i = 0; i < p.length; i++) {
			p[i].clear();
		}
		total = 0;
		totalTime = 0;
	}

}
