package com.welmevio.framework.spec.actuator;

/**
 * Condition finishing based on actions
 * 
 */

public interface ActuatorActionCondition {

}
