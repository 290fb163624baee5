package com.welmevio.util;

import net.dramerio.serializable.InvalidFormatException;

/**
 * Marshalling and unmarshalling JSON support
 */
public interface JSONMarshallable {

	public String toJSON();

	/**
	 * Implementations signal text they cannot parse with InvalidFormatException.
	 */
	public void fromJSON(String s) throws InvalidFormatException;

}
