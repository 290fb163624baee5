/*
 * RESTException subtype with the same three constructors, each passing its arguments straight to
 * the parent.
 */
package com.welmevio.framework.spec.rest;

public class UnknownRestOpException extends RESTException{

	private static final long serialVersionUID = 4158405956801864792L;

	public UnknownRestOpException(){
		super();
	}
	
	public UnknownRestOpException(String msg){
		super(msg);
	}

	public UnknownRestOpException(String msg,Throwable t){
		super(msg,t);
	}
}
