/*
 * Response with status "ERROR" whose msg starts with the Error name. It may be followed by a
 * caller message and, for exceptions that are Propagable and ask to propagate, by the root-cause
 * message and a stack trace. getError falls back to NONE when no error is set.
 */
package com.welmevio.framework.spec.rest.msg;

import com.welmevio.util.Propagable;

import net.dramerio.util.ExceptionUtil;

public class RESTErrorMessage extends RESTResponseMessage {
	
	public enum Error {
		INTERNAL_ERROR, 
		RF_ERROR, 
		OP_ERROR,
		UNKNOWN_OPERATION,
		OPERATION_NOT_EXECUTED,
		NO_CONTEXT_FOUND,
		UNKNOWN_DEVICE,
		COMMUNICATIONS_ERROR,
		PARAMETER_ERROR,
		NO_RUNTIME_OBJECT_FOUND,
		INVALID_TARGET,
		INVALID_REQUEST,
		INVALID_PARAMS,
		UPDATE_FAILED,
		INVALID_USER, 
		CONFIGURATION_ERROR,
		NONE, 
		NO_OBJECT_FOUND, 
		NO_CONF_OBJECT_FOUND, 
		NO_SPECIFIABLE_OBJECT
	};
	
	private String stackTrace = "";
	private Error error = null;
	
	public RESTErrorMessage(String op,Error error) {
		this(op,error,"");
	}

	public RESTErrorMessage(String op,Error error, Throwable e){
		this(op,error,e.getMessage(), e);		
	}

	/**
	 * Example: OP_ERROR with msg "bad id" and a non-propagating exception gives "OP_ERROR: bad
	 * id". A propagating exception adds ": ", the root-cause message, a line separator and the
	 * stack text, and also fills stackTrace. A null e leaves only "OP_ERROR".
	 */
	public RESTErrorMessage(String op,Error error, String msg, Throwable e){
		setStatus("ERROR");
		setOp(op);
		boolean propagate = (e instanceof Propagable) ? ((Propagable)e).propagate() : false;
		this.error = error;
		String s = error.toString();
		if (e!=null){
			if (propagate){
				s += ": "+msg + ": " + ExceptionUtil.getRootCause(e).getMessage() + System.getProperty("line.separator") + ExceptionUtil.stackToString(e);
			} else {
				s += ": "+msg;
			}
		}
		this.setMsg(s);
		if (e instanceof Propagable){
			if (((Propagable)e).propagate()){
				this.setStackTrace(ExceptionUtil.stack2string(e));
			}
		}
	}
	
	/**
	 * A null msg yields just the error name, for example "INVALID_PARAMS".
	 */
	public RESTErrorMessage(String op,Error error,String msg) {
		setStatus("ERROR");
		setOp(op);
		this.error = error;
		String s = error.toString();
		if (msg!=null){
			s += ": "+msg;
		}
		this.setMsg(s);
	}
	
	public void setStackTrace(String stackTrace){
		this.stackTrace = stackTrace;
	}
	
	public String getStackTrace(){
		return stackTrace;
	}
	
	public Error getError(){
		// Returns NONE rather than null while no error has been set.
		return error!=null ? error : Error.NONE;
	}

	
	

	
}
