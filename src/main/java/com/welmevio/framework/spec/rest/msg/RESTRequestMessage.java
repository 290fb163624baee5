package com.welmevio.framework.spec.rest.msg;

/**
 * 
 * <h3>RESTRequestMessage</h3>
 * <p>
 * Base class for REST request messages carrying an action.
 * </p>
 * 
 */

public abstract class RESTRequestMessage extends RESTMessage {

	/**
	 * Not marshalled here; subclasses such as QueryStringMessage write it themselves.
	 */
	protected String action;

	public RESTRequestMessage() {
	}

	public RESTRequestMessage(String type) {
		super(type);
	}
	
	public void setAction(String action){
		this.action = action;
	}
	
	public String getAction(){
		return action;
	}
	
}
