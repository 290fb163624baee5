package com.welmevio.framework.spec.rest;

import com.welmevio.framework.spec.rest.msg.RESTRequestMessage;

import java.io.IOException;
import java.io.InputStream;

/**
 * A request that is able to (i) return the relative URI 
 * it is targeted at, and (ii) return an optional input stream
 * offered together with it.
 * 
 */
public interface Request {

	/**
	 * @return the relative URI this request is targeted at
	 */
	public String getContextPath();
	
	/**
	 * @return the REST message that represents this request
	 */
	public RESTRequestMessage getRequestMessage();
	
	/**
	 * @return an optional input stream offered together with this request
	 * @throws IOException
	 */
	public InputStream getInputStream() throws IOException;
	
}
