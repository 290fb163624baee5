/*
 * A collection of events of one base type that also reports the set of their event types.
 */
package com.welmevio.framework.spec.event;

import java.util.Set;

import net.dramerio.util.xmap.XMLMarshallable;

public interface MultiEventBase<T extends EventBase> extends XMLMarshallable {

	public void addEvent(T event);

	public Set<T> getEvents();

	public Set<EventBaseType> getEventTypes();

}
