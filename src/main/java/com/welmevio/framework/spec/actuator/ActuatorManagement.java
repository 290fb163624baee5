package com.welmevio.framework.spec.actuator;

import java.util.Collection;
import java.util.Set;

/**
 * Holds ActuatorMaps, which are looked up by the ids that getIds returns.
 */
public interface ActuatorManagement {

	public String add(ActuatorMap map);

	public Set<String> getIds();

	public ActuatorMap getForId(String id);

	/**
	 * Stop ALL the actions that may be running
	 */
	public void stopAll();

	public Collection<String> getAvailableActions();

}
