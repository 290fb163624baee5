package com.welmevio.framework.spec.actuator;

/**
 * Condition finishing based on GPIPins
 * 
 */

public interface ActuatorActionGPICondition extends ActuatorActionCondition {

	/**
	 * Together with isHigh, names the GPI line and the level that finishes the condition.
	 */
	public int getLine();

	public boolean isHigh();

}
