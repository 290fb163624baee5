/*
 * Response carrying an input stream and its size, with -1 meaning the size is unknown when none is
 * given. The no-argument constructor leaves the stream null and the size 0 until setInputStream is
 * called.
 */
package com.welmevio.framework.spec.rest.msg;

import java.io.InputStream;

public class RESTRawStreamResponseMessage extends RESTResponseMessage {

	public static final String TYPE = "raw";

	private InputStream is;
	private int size;

	public RESTRawStreamResponseMessage() {
	}
	
	public RESTRawStreamResponseMessage(InputStream is) {
		this(is, -1);
	}
	
	public RESTRawStreamResponseMessage(InputStream is, int size) {
		this.is = is;
		this.size = size;
	}

	public void setInputStream(InputStream is, int size){
		this.is=is;
		this.size=size;
	}
	public InputStream getStream() {
		return is;
	}
	
	public int getSize() {
		return size;
	}

}
