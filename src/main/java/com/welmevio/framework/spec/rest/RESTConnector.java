/*
 * Defines a protocol-bound entry point that turns an operation, a resource path, content and
 * parameters into a Representation, reporting failures as RESTException.
 */
package com.welmevio.framework.spec.rest;

import java.util.Map;

public interface RESTConnector{
	
	public static final String CTX_CONNECTOR				= "CTX_CONNECTOR";
	public static final String CTX_REQUEST_ID			= "CTX_REQUEST_ID";
	
	public RESTProtocol getProtocol();
	
	public Representation handle(RESTService.Operation op,String resource,Object content, Map<String, Object> parameters) throws RESTException;
	
}
