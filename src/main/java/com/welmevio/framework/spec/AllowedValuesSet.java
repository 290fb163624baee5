package com.welmevio.framework.spec;

/**
 * Contains the definitions for all allowed values.
 */
public interface AllowedValuesSet {
	/**
	 * Collects the allowed values for the given class.
	 * 
	 * @param clazz
	 * 			The class for which allowed values are required.
	 * @return The allowed values for the given class.
	 */
	public AllowedValues getAllowedObjects(Class<? extends Identifiable> clazz);
}
