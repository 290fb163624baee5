package com.welmevio.serializable;

import java.io.UnsupportedEncodingException;

import net.dramerio.serializable.InvalidFormatException;

/**
 * Encodes single values into byte records (a header followed by the content) and decodes them.
 */
public interface ByteArrayEncoder {

	public String getVersion();

	public int getHeaderLength();

	/**
	 * Throws UnsupportedEncodingException for a type the encoder does not support.
	 */
	public byte[] encode(Object obj) throws UnsupportedEncodingException;

	/**
	 * Decodes content holding exactly one record.
	 */
	public Object decode(byte[] content) throws InvalidFormatException;

	/**
	 * Decodes the record starting at offset.
	 */
	public Object decode(byte[] content, int offset) throws InvalidFormatException;

	/**
	 * Copies out the whole record, header included, that starts at offset.
	 */
	public byte[] getNextObject(byte[] content, int offset) throws InvalidFormatException;
}
