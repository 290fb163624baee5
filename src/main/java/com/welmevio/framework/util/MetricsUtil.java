package com.welmevio.framework.util;

import com.welmevio.framework.spec.metric.Metric;
import com.welmevio.util.MathUtil;

/**
 * This class provides methods to access metrics and perform basic operations on them.
 * 
 *
 */
public final class MetricsUtil {

	/**
	 * Records a single sample of 1. A null metric is ignored.
	 */
	public final static void hit(Metric m){
		if( m != null ){
			m.record(1L);
		}
	}
	
	public final static double getThroughput(Metric m){
		if( m != null ){
			// The metric map must hold a Number under Throughput; a missing value throws
			// NullPointerException.
			return ((Number)m.getMetrics().get(Metric.MetricValue.Throughput)).doubleValue();
		} else {
			// NaN, not 0, so that a missing metric is not confused with zero throughput.
			return Double.NaN;
		}
	}

	public final static String getThroughputRounded(Metric m){
		return MathUtil.roundTwoDecimalsToString( getThroughput(m) );
	}
	
	/**
	 * Return the number of samples (times 'recorded') for the provided Counter Metric.
	 * 
	 * @param counter
	 * @return the # of samples recorded, or 0 if the Counter is null.
	 */
	public final static long getCounter(Metric counter) {
		if( counter != null ) {
			return ((Number)counter.getMetrics().get(Metric.MetricValue.TotalSamples)).longValue();
		} else {
			// A long has no NaN, so a null counter reports 0 samples.
			return 0l;
		}
	}
	
	/**
	 * Min, max, average and standard deviation follow the same rule: NaN for a null metric,
	 * NullPointerException for a missing value.
	 */
	public final static double getMin(Metric minMaxAvg){
		if( minMaxAvg != null ){
			return ((Number)minMaxAvg.getMetrics().get(Metric.MetricValue.MinValue)).doubleValue();
		} else {
			return Double.NaN;
		}
	}
	
	public final static double getMax(Metric minMaxAvg){
		if( minMaxAvg != null ){
			return ((Number)minMaxAvg.getMetrics().get(Metric.MetricValue.MaxValue)).doubleValue();
		} else {
			return Double.NaN;
		}		
	}
	
	public final static double getAvg(Metric minMaxAvg) {
		if( minMaxAvg != null ) {
			return ((Number)minMaxAvg.getMetrics().get(Metric.MetricValue.AvgValue)).doubleValue();
		} else {
			return Double.NaN;
		}		
	}
	
	public final static double getStdDev(Metric minMaxAvg) {
		if( minMaxAvg != null ) {
			return ((Number)minMaxAvg.getMetrics().get(Metric.MetricValue.STdDeviation)).doubleValue();
		} else {
			return Double.NaN;
		}		
	}

}
