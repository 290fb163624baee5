/*
 * Names a transfer scheme such as http, ftp or smtp and carries a mutable map of named parameters;
 * toString yields the scheme. The three constants are shared instances, so a parameter put on one
 * of them is seen by every user of that constant until reset clears it.
 */
package com.welmevio.framework.spec.rest;

import java.util.HashMap;
import java.util.Map;

public final class RESTProtocol {
	
	public static final RESTProtocol	HTTP					= new RESTProtocol("http");
	public static final RESTProtocol	FTP						= new RESTProtocol("ftp");
	public static final RESTProtocol	SMTP					= new RESTProtocol("smtp");
	
	public static final String			HTTP_CONTENT_TYPE	 	= "HTTP_CONTENT_TYPE";
	public static final String			HTTP_HEADER		 		= "HTTP_HEADER";	
	
	private String 			scheme 			= "";
	private Map<String, Object> params 	= new HashMap<String, Object>();
	
	
	public RESTProtocol(String scheme){
		this.scheme = scheme;
	}
	
	public String getScheme(){
		return scheme;
	}
	
	public Object get(String key){
		return params.get(key);
	}

	/**
	 * Returns the value previously stored under the key, or null if there was none.
	 */
	public Object put(String key,Object value){
		return params.put(key, value);
	}
	
	public String toString(){
		return getScheme();
	}
	
	public void reset() {
		params.clear();
	}
}
