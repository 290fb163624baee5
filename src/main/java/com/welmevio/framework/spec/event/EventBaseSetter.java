/*
 * Exposes a single setter for a timestamp.
 */
package com.welmevio.framework.spec.event;

public interface EventBaseSetter {

	public void setTimeStamp(long ts);

}
