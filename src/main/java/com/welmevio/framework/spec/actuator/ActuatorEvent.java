/*
 * An event that is also Identifiable, for use by actuator actions.
 */
package com.welmevio.framework.spec.actuator;

import com.welmevio.framework.spec.Identifiable;
import com.welmevio.framework.spec.event.EventBase;

public interface ActuatorEvent extends EventBase, Identifiable {

}
