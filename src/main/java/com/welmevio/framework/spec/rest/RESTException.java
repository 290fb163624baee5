/*
 * Checked base exception for REST failures, with no-argument, message, and message-with-cause
 * constructors that pass straight to Exception.
 */
package com.welmevio.framework.spec.rest;

public class RESTException extends Exception{

	private static final long serialVersionUID = 4158405956801864791L;

	public RESTException(){
		super();
	}
	
	public RESTException(String msg){
		super(msg);
	}

	public RESTException(String msg,Throwable t){
		super(msg,t);
	}
}
