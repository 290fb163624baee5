/*
 * A composite action-finishing condition that holds a list of other conditions.
 */
package com.welmevio.framework.spec.actuator;

import java.util.List;

public interface ActuatorActionConditionList extends ActuatorActionCondition {

	public List<ActuatorActionCondition> getConditions();

}
