package com.welmevio.util;

/**
 * Implemented by services that tell whether they
 * have to be propagated.
 *
 */

public interface Propagable {
	/**
	 * Returns true when the implementing service has to be propagated.
	 */
	public boolean propagate();
}
