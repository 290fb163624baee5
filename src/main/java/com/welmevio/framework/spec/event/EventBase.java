package com.welmevio.framework.spec.event;

import com.welmevio.util.pool.Poolable;

import net.dramerio.util.xmap.XMLMarshallable;

/**
 * 
 * This is a generic event which all event classes have to implement. A
 * Management class should be responsible handling these events and the
 * possible ways to notify all the listeners, or filters.
 * 
 */
public interface EventBase extends XMLMarshallable, Poolable<EventBase> {
	public static final String CANNOT_PARSE_TYPE = "CANNOT_PARSE_TYPE";

	public EventBaseType getType();

	public String getContextId();

	/**
	 * Events are mutable and poolable, so the same instance may be queued again, as EventManager
	 * does with its timer events.
	 */
	public void setType(EventBaseType type);

	public void setContextId(String contextId);

	public Object getSource();

	public long getTimeStamp();

}
