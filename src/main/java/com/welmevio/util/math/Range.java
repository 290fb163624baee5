/*
 * Tests whether a number lies in a closed interval. The interval is unbounded on both sides until
 * the constructor or onInit, which reads the min and max configuration keys, sets it.
 */
package com.welmevio.util.math;

import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.InitializableBase;

/**
 * Represents a range of double values.
 */
public class Range extends InitializableBase {

	private double minLimit = Double.NEGATIVE_INFINITY;
	private double maxLimit = Double.POSITIVE_INFINITY;
	
	public Range() {}
	
	public Range(double min, double max) {
		this.minLimit = min;
		this.maxLimit = max;
	}
	
	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		minLimit = ch.getDouble("min",Double.NEGATIVE_INFINITY);
		maxLimit = ch.getDouble("max",Double.POSITIVE_INFINITY);
	}
	
	public boolean contains(Number number) {
		// Both ends are inclusive, and a NaN number is never contained.
		return minLimit <= number.doubleValue() && maxLimit >= number.doubleValue();
	}
	
	public boolean contains(long number) {
		// The long is widened to double, so values beyond 2^53 may round before the comparison.
		return minLimit <= number && maxLimit >= number;
	}

}
