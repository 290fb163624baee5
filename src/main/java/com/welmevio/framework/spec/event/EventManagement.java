/*
 * Registers listeners per event type, optionally filtered by a condition. It queues events with
 * parameters and creates events of a given class and type.
 */
package com.welmevio.framework.spec.event;

import java.util.Map;

import net.dramerio.framework.condition.Condition;

public interface EventManagement {

	public void addListener(EventListener listener, EventBaseType type);

	public void addListener(EventListener listener, EventBaseType type,
			Condition condition);

	public boolean removeListener(EventListener listener);

	public void queueEvent(EventBase eb, Map<String, Object> params);

	public EventBase createEvent(Class eventClass, EventBaseType type);

	public Map<EventBaseType, String> getAvailableEvents();

	public void shutdown();

	public static final String RT_ASYNCH_QUEUE_SIZE = "RT_ASYNCH_QUEUE_SIZE";

	/**
	 * Queue-size value meaning unbounded; -1 cannot be a real size.
	 */
	public static final int RT_ASYNCH_QUEUE_UNBOUNDED=-1;
}
