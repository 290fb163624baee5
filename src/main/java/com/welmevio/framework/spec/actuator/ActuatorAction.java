package com.welmevio.framework.spec.actuator;

import com.welmevio.framework.spec.Identifiable;
import com.welmevio.framework.spec.event.EventBaseType;

import java.util.Map;

import net.dramerio.util.xmap.XMLMarshallable;

public interface ActuatorAction extends Identifiable, XMLMarshallable {

	/**
	 * Executes an action
	 */
	public ActionFuture execute(ActuatorEvent event);

	/**
	 * An expected duration of a runSchedule
	 */
	public long getExpectedDuration();

	/**
	 * To stop any action that's taking too long. Some actions may not
	 * implement this.
	 */
	public void stop();

	/**
	 * Lets a map reject pairing this action with an event type it cannot handle.
	 */
	public boolean isCompatible(EventBaseType eventType);

	/**
	 * Throws ActuatorException when the action cannot run with this environment and these params.
	 */
	public void verify(Map environment, Map<String, Object> params)
			throws ActuatorException;

	public long getRunningContext(ActuatorEvent actEvent);

}
