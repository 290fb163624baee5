/*
 * Checked exception for actuator failures, carrying a message and optionally the underlying cause.
 */
package com.welmevio.framework.spec.actuator;

public class ActuatorException extends Exception {

	public ActuatorException(String msg) {
		super(msg);
	}

	public ActuatorException(String msg, Throwable cause) {
		super(msg, cause);
	}

	private static final long serialVersionUID = 1L;
}
