package com.welmevio.framework.spec.rest;

import java.io.IOException;
import java.io.InputStream;

/**
 * Generic interface for publishing a stream 
 * on the underlying stack using a given MIME type.  
 * 
 */
public interface Response {
	
	/**
	 * Write the content present on the given input stream using a certain MIME type. 
	 * 
	 * @param mimeType the MIME type of the content which is about to be written
	 * @param content the data to write using the given MIME type
	 * @throws IOException
	 */
	public void write(String mimeType, InputStream content) throws IOException;

}
