package com.welmevio.os.spec;

import java.util.List;

/**
 * Represents a keyboard (or mouse) key. Note that a key may represent a
 * modifier (e.g.: control, escape, etc).
 * 
 */
public interface Key {

	/**
	 * Gets the value with which this key is represented in the native API.
	 * 
	 * @return int the value
	 */
	public int getValue();

	/**
	 * Gets the keyboard modifiers for this key (if any)
	 * 
	 * @return List the modifiers
	 */
	public List<Modifier> getModifiers();

	/**
	 * Represents a keyboard modifier (e.g.: CTRL, ALT, SHIFT, etc.)
	 * 
	 */
	public static interface Modifier {

		/**
		 * Gets the name of this modifier (e.g.: control, escape, shift, etc..)
		 * 
		 * @return String this modifier's name
		 */
		public String getName();

		/**
		 * Gets the token used to represent this modifier in scripts (java
		 * scripts).
		 * 
		 * @return String the token
		 */
		public String getToken();

		/**
		 * Gets the value with which this modifier is represented in the native
		 * API.
		 * 
		 * @return int the value
		 */
		public int getCode();

	}

}
