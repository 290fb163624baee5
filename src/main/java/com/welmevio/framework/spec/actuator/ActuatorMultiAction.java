/*
 * An action made up of a set of other actions.
 */
package com.welmevio.framework.spec.actuator;

import java.util.Set;

public interface ActuatorMultiAction extends ActuatorAction {

	public Set<ActuatorAction> getActions();

	public void addAction(ActuatorAction action);

}
