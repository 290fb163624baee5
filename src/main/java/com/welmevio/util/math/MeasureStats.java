/*
 * Keeps running statistics over a stream of double measures. addMeasure folds each value into min,
 * max, count, sum and, when enabled, a sum of squares. The getters then derive min, max, average
 * and population standard deviation from those totals when called. Instances come only from the
 * static factories, and getStats() turns the sum of squares on.
 */
package com.welmevio.util.math;

import com.welmevio.util.MathUtil;

public class MeasureStats {

	/**
	 * Infinite starting bounds mean the first measure replaces both; getMin and getMax turn a
	 * bound that is still infinite into NaN.
	 */
	private double min = Double.POSITIVE_INFINITY;
	private double max = Double.NEGATIVE_INFINITY;
	private long samples = 0;
	private double total = 0;
	private double sumOfSquares = 0;
	private boolean useStdDev;
	
	private MeasureStats(boolean useStdDev) {
		this.useStdDev = useStdDev;
	}
	
	public static MeasureStats getStats() {
		return new MeasureStats(true);
	}
	
	public static MeasureStats getStats(boolean useStdDev) {
		return new MeasureStats(useStdDev);
	}
	
	public synchronized void addMeasure(double m) {
		if( m > max ) {
			max = m;
		}
		if( m < min ) {
			min = m;
		}
		// Rejects a measure that would push total past Double.MAX_VALUE, before samples, total or
		// the sum of squares change.
		if( (Double.MAX_VALUE - total) < m ) {
			throw new RuntimeException("MEASURE_STATS_DATA_OVERFLOW");
		}		
		samples++;
		total += m;
		if( useStdDev ) {
			sumOfSquares += (m*m);
		}
	}
	
	public double getMin() {
		return Double.isInfinite(min) ? Double.NaN : min;
	}

	public double getMax() {
		return Double.isInfinite(max) ? Double.NaN : max;
	}

	public double getAvg() {
		// With zero samples this is 0/0, giving NaN.
		return total/samples;
	}

	public double getTotal() {
		return total;
	}

	public long getSamples() {
		return samples;
	}
	
	public double getDeviation() {
      // Population standard deviation from the running sums, e.g. measures 1 and 3:
      // (1/2)*sqrt(2*10 - 16) = 1. With useStdDev false the sum of squares stays 0, so any nonzero
      // total gives the square root of a negative number, which is NaN.
      return 1/(double)samples * Math.sqrt(samples*sumOfSquares - Math.pow(total, 2));
	}
	
	/**
	 * Clear all data.
	 */
	public synchronized void clear() {
		min = Double.POSITIVE_INFINITY;
		max = Double.NEGATIVE_INFINITY;
		samples = 0;
		total = 0;
		sumOfSquares = 0;
	}
	
	@Override
	public String toString() {
		return "[Min,Max,Avg,StdDev]=[" + getMin() + "," + getMax() + "," + MathUtil.roundFourDecimals(getAvg()) + "," + MathUtil.roundFourDecimals(getDeviation()) + "] samples: " + getSamples();	
	}
	
	public static void main(String[] args) {
		try {
			
			System.out.println("5>Double.NEGATIVE_INFINITY? "+(5>Double.NEGATIVE_INFINITY));
			System.out.println("-5>Double.NEGATIVE_INFINITY? "+(-5>Double.NEGATIVE_INFINITY));
			System.out.println(Double.MIN_VALUE < Double.POSITIVE_INFINITY);
			double max = Double.NEGATIVE_INFINITY;
			if( -5 > max ) {
				System.out.println(-5>Double.NEGATIVE_INFINITY);
			} else {
				System.out.println("fffffffff");
			}
			
			MeasureStats m = MeasureStats.getStats();
			long now = System.nanoTime();
			m.addMeasure(129);
			m.addMeasure(129);
			m.addMeasure(129);
			m.addMeasure(200);
			m.addMeasure(129);
			m.addMeasure(129);
			
			System.out.println("TOTAL(true) " + (System.nanoTime()-now));
			System.out.println(m.getAvg());
			System.out.println(m.getDeviation());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
