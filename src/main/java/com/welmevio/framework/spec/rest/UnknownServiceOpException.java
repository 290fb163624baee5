/*
 * RESTException subtype mirroring its parent's three constructors, each forwarding its message and
 * cause unchanged.
 */
package com.welmevio.framework.spec.rest;

public class UnknownServiceOpException extends RESTException{

	private static final long serialVersionUID = 4158405956801864793L;

	public UnknownServiceOpException(){
		super();
	}
	
	public UnknownServiceOpException(String msg){
		super(msg);
	}

	public UnknownServiceOpException(String msg,Throwable t){
		super(msg,t);
	}
}
