/*
 * An actuator event raised by the system, with types for startup, shutdown, errors and periodic
 * timers.
 */
package com.welmevio.framework.spec.event;

import com.welmevio.framework.spec.actuator.ActuatorEvent;

public interface SystemEvent extends ActuatorEvent {

	public static enum SystemEventType implements EventBaseType {

		/**
		 * Only the three error constants pass true, so isErrorType is true for them alone.
		 */
		SYSTEM_STARTING_UP(false), SYSTEM_STARTED_UP(false), SYSTEM_SHUTING_DOWN(
				false), SYSTEM_ERROR(true), SYSTEM_HW_GPIO_ERROR(true), SYSTEM_HW_OTHER_ERROR(
				true),

		// Timers associated with system
		SYSTEM_1MINUTE_TIMER(false), SYSTEM_5MINUTE_TIMER(false), SYSTEM_10MINUTE_TIMER(
				false), SYSTEM_30MINUTE_TIMER(false), SYSTEM_60MINUTE_TIMER(
				false);

		private SystemEventType(boolean isErrorType) {
			this.isErrorType = isErrorType;
		}

		private boolean isErrorType;

		@Override
		public boolean isErrorType() {
			return isErrorType;
		}

		@Override
		public int getOrdinal() {
			// The value is the declaration position, for example 6 for SYSTEM_1MINUTE_TIMER, so
			// reordering the constants changes it.
			return ordinal();
		}

	}

}
