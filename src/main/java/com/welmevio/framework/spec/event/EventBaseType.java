/*
 * A kind of event that is flagged as an error or not and has an integer ordinal.
 */
package com.welmevio.framework.spec.event;

public interface EventBaseType {

	public boolean isErrorType();

	public int getOrdinal();

}
