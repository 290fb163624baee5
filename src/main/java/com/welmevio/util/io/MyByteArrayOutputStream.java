/*
 * Exposes the internal array without copying; only its first size() bytes are written data.
 */
package com.welmevio.util.io;

import java.io.ByteArrayOutputStream;

public class MyByteArrayOutputStream extends ByteArrayOutputStream{

	public MyByteArrayOutputStream(int size) {
		super(size);
	}

	public byte[] getByteArrayReference() {
		return buf;
	}
	
}
