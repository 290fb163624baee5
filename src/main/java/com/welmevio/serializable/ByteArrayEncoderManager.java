package com.welmevio.serializable;

import com.welmevio.impl.serializable.ByteArrayBackedMap;
import com.welmevio.impl.serializable.simple.SimpleByteArrayEncoder_V1;

/**
 * Gives the encoder and the containers of each encoding version. Version "1" is
 * SimpleByteArrayEncoder_V1.
 */
public class ByteArrayEncoderManager {

	private static final ByteArrayEncoderManager global = new ByteArrayEncoderManager();

	private final ByteArrayEncoder encoderV1 = new SimpleByteArrayEncoder_V1();

	public static ByteArrayEncoderManager getGlobal() {
		return global;
	}

	/**
	 * A new empty container backed by the encoder of that version, or null for an unknown
	 * version.
	 */
	public ByteArrayContainer getNewContainer(String version) {
		if ("1".equals(version))
			return new ByteArrayBackedMap(encoderV1);
		return null;
	}
}
