package com.welmevio.framework.impl.event;

import com.welmevio.framework.spec.actuator.ActuatorEvent;
import com.welmevio.framework.spec.event.SystemEvent;

/**
 * Default system event, based on EventBaseSupport.
 */
public class DefaultSystemEvent extends EventBaseSupport implements ActuatorEvent, SystemEvent{

	static{
		// Runs once when the class loads; the returned object is not kept.
		net.dramerio.util.ClassFactoryUtil.getObject("SYSTEM_EVENT");
	}

	/**
	 * No-argument constructor; the event type is set afterwards.
	 */
	public DefaultSystemEvent(){
		super( null );
	}
}
