/*
 * Carries a cause, a message or a DataLogger.Error code. Only the Error constructor sets the code,
 * so getLoggerError returns null for exceptions built the other two ways.
 */
package com.welmevio.framework.spec;

public class DataLoggerException extends Exception {
	private static final long serialVersionUID = 1L;

	private DataLogger.Error error;
	
	public DataLoggerException(Exception e) {
		super(e);
	}
	
	public DataLoggerException(String msg) {
		super(msg);
	}

	public DataLoggerException(DataLogger.Error error) {
		this.error = error;
	}
	
	/**
	 * Retrieves the logger error.
	 * 
	 * @return the logger error.
	 */
	public DataLogger.Error getLoggerError() {
		return error;
	}
}
