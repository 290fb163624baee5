package com.welmevio.framework.spec.actuator;

import com.welmevio.framework.spec.event.EventBaseType;

import java.util.Map;

import net.dramerio.util.xmap.XMLMarshallable;

/**
 * 
 * 
 *         Each ActuatorMap has an event type and an associated action.
 * 
 */
public interface ActuatorMap extends XMLMarshallable {

	public EventBaseType getEventType();

	public ActuatorAction getAction();

	/**
	 * Is this map following all the compatibility rules?
	 */
	public boolean isCompatible();

	/**
	 * Throws ActuatorException when this event-to-action pairing cannot run with the given
	 * environment and params.
	 */
	public void verify(Map environment, Map<String, Object> params)
			throws ActuatorException;

}
