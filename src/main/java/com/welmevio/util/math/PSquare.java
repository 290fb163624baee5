package com.welmevio.util.math;

import org.apache.commons.math3.stat.descriptive.rank.PSquarePercentile;

/**
 * Running estimate of one percentile with the P-square algorithm (Jain and Chlamtac), which keeps
 * five markers instead of the samples. p is a fraction, 0.5 for the median, 0.99 for the 99th
 * percentile; commons-math3 takes it as a percentage.
 */
public class PSquare {

	private final PSquarePercentile percentile;

	public PSquare(float p) {
		percentile = new PSquarePercentile(p * 100d);
	}

	public void accept(float value) {
		percentile.increment(value);
	}

	/**
	 * NaN until a value has been accepted.
	 */
	public double getPValue() {
		return percentile.getResult();
	}

	public void clear() {
		percentile.clear();
	}
}
