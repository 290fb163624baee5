package com.welmevio.util.math;

/**
 * Interface for discrete time digital filter implementations.<br>
 * This interface specifies the signature for all filters implementation.
 */
public interface DiscreetTimeDigitalFilter {

	/**
	 * Returns the digital filter output whith the provided input.
	 * @param measure New input sample.
	 * @return The filtered value.
	 */
	public double realTimeFilter(double measure);
	
}
