/*
 * Wraps a request body stream and copies every byte read into an in-memory buffer. When a content
 * length is known, taken from an HTTPSession's body size at construction or set later, read()
 * stops after that many bytes and returns -1 instead of blocking on the socket.
 */
package com.welmevio.util.net.webserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class NanoHTTPDInputStream extends InputStream {

	final int BUFFER_SIZE = 4096;

	private final InputStream inData;

	private final ByteArrayOutputStream dump;

	/**
	 * Null means no limit, so read() passes every byte through until the underlying stream ends.
	 */
	private Integer contentLength;

	private int readSoFar;

	private NanoHTTPD_2_3_1.IHTTPSession session;

	public NanoHTTPDInputStream(InputStream inData, NanoHTTPD_2_3_1.IHTTPSession session) {
		this.inData = inData;
		this.session = session;
		dump = new ByteArrayOutputStream();
		if (session instanceof NanoHTTPD_2_3_1.HTTPSession) {
			// The body size is narrowed to int, so the limit is counted in the same type as
			// readSoFar.
			setContentLength((int) ((NanoHTTPD_2_3_1.HTTPSession) session).getBodySize());
		}
	}

	public InputStream getRawInputStream() {
		return this.inData;
	}

	public void setContentLength(int length) {
		this.contentLength = new Integer(length);
		// Resetting the counter makes a new length apply from the next read onward.
		this.readSoFar = 0;
	}

	@Override
	public int read() throws IOException {
		if (contentLength == null) {
			int data = inData.read();
			dump.write(data);
			return data;
		} else {
			// With a length of 3, three reads return data and the fourth returns -1 without
			// touching inData.
			if (contentLength.intValue() > readSoFar) {
				readSoFar++;
				int data = inData.read();
				dump.write(data);
				return data;
			} else
				return -1;
		}
	}

	public void finishRequest() {

	}

	@Override
	public int available() throws IOException {
		// Reports the raw stream's count, which is not capped by contentLength.
		return this.inData.available();
	}

}
