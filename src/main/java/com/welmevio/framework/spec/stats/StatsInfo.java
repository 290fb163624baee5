package com.welmevio.framework.spec.stats;

/**
 * Implemented by components that report their statistics as plain text.
 */
public interface StatsInfo {

	/**
	 * Answers the statistics information.
	 *
	 * @return a String containing the statistics information.
	 */
	public abstract String getStatsInfo();

}
