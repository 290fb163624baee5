/*
 * Caps the bytes that can be read or skipped from the wrapped stream at size; past that, reads
 * report end of stream.
 */
package com.welmevio.util.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Limits the number of bytes read from an underlying input stream 
 */
public class SizeLimitedInputStream extends FilterInputStream {
	
	/**
	 * Byte limit, fixed at construction.
	 */
	private int size;
	/**
	 * Bytes read or skipped so far, checked against size.
	 */
	private int counter = 0;

	public SizeLimitedInputStream(InputStream in, int size) {
		super(in);
		this.size = size;
	}
	
	public int read() throws IOException {
		if (counter>=size) {
			return -1;
		}
		counter++;
		return in.read();
	}

	public int read(byte[] b) throws IOException {
		// Trims the request to what remains: size 10, counter 8 and a 5-byte array allow 2 bytes.
		int allowedLength = (counter+b.length)<size?b.length:( size - counter);
		if (allowedLength<=0) {
			return -1;
		}
		// the counter is advanced by read(byte[], int, int)
		return read(b, 0, allowedLength);
	}
	
	public int read(byte[] b, int off, int len) throws IOException {
		// A zero len, or a used-up limit, returns -1.
		int allowedLength = (counter+len)<size?len:( size - counter);
		if (allowedLength<=0) {
			return -1;
		}
		int read = in.read(b, off, allowedLength);
		// Math.max keeps an end-of-stream -1 from lowering the count.
		counter+=Math.max(read, 0);
		return read;
	}
	
	public long skip(long n) throws IOException {
		long allowedSkip = n;
		if (allowedSkip + counter> size) {
			allowedSkip = size - counter;
		}
		long skipped = in.skip(allowedSkip);
		counter += skipped;
		return skipped;
	}
	
	public int available() throws IOException {
		int i = in.available();
		// Never reports more than the bytes left under the limit.
		if (i+counter>size) {
			i=size - counter;
		}
		return i<0?0:i;
	}
	
	public synchronized void reset() throws IOException {
		in.reset();
		counter = 0;
	}
	
	public boolean markSupported() {
		return false;
	}
}
