/*
 * Defines a service bound to a context path that handles one of four operations for a request and
 * returns a Representation.
 */
package com.welmevio.framework.spec.rest;

import java.util.Map;

public interface RESTService {
	
	public enum Operation{
		READ, UPDATE, CREATE, DELETE
	}

	public Representation 	handle(Operation op, Request request, Map<String, Object> params) throws RESTException;
	
	public String 			getContextPath();	

}
