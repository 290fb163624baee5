package com.welmevio.framework.spec;

import java.util.Set;

/**
 * Definition of allowed values for a class. The AllowedValues instance
 * contains the class and the set of IDs allowed for that class.
 */
public interface AllowedValues {
	/**
	 * Retrieves the classname that represents the set of IDs.
	 * 
	 * @return The classname that represents the set of IDs.
	 */
	public Class<? extends Identifiable> getClassname();
	
	/**
	 * Retrieves the allowed values for the class.
	 * 
	 * @return The allowed values for the class.
	 */
	public Set<String> getAllowed();
}
