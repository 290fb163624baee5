package com.welmevio.framework.spec;

/**
 * Identifies an object.
 *
 */
public interface Identifiable {
	/**
	 * Retrieves the identifier for this object.
	 * 
	 * @return the object identifier.
	 */
	public String getID();
}
