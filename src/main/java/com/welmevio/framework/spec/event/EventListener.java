/*
 * Receives the events it is notified of and can be shut down.
 */
package com.welmevio.framework.spec.event;

public interface EventListener {

	public void notify(EventBase event);

	public void shutdown();

}
