/*
 * Runs an actuator action for an event, with or without a parameter map, and returns a future for
 * the action's result.
 */
package com.welmevio.framework.spec.actuator;

import java.util.Map;

public interface ActionExecutor {
	public <V> ActionFuture<V> execute(ActuatorAction action,
			ActuatorEvent actEvent, Map<String, Object> params);

	public <V> ActionFuture<V> execute(ActuatorAction action,
			ActuatorEvent actEvent);

	public void shutdown();

	public static final String QUEUE_EVENT = "QUEUE_EVENT";
}
