/*
 * Lets one stream be reused: setBuffer makes the whole new array readable and rewinds to the mark.
 */
package com.welmevio.util.io;

import java.io.ByteArrayInputStream;

public class MyByteArrayInputStream extends ByteArrayInputStream {

	public MyByteArrayInputStream(byte[] buf) {
		super(buf);
	}

	public void setBuffer(byte[] buff) {
		this.buf = buff;
		this.count = buf.length;
		reset();
	}
}
