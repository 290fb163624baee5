package com.welmevio.serializable;

import net.dramerio.serializable.InvalidFormatException;

/**
 * An object that writes itself to, and reads itself back from, a byte array.
 */
public interface ByteArrayMarshallable {

	public byte[] toByteArray();

	public void fromByteArray(byte[] content) throws InvalidFormatException;

	/**
	 * Reads length bytes of content starting at offset.
	 */
	public void fromByteArray(byte[] content, int offset, int length) throws InvalidFormatException;
}
