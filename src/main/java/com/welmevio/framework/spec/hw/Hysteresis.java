package com.welmevio.framework.spec.hw;

import net.dramerio.util.xmap.XMLMarshallable;

/**
 * This interface provides an abstraction for hysteresis.<br>
 * An hysteresis is a mechanism that holds the states of a sensor. The
 * implementations of this interface must hold a state of the device and they
 * must notify the change of state to all their registered listeners.<br>
 * A hysteresis defines the range of normal operation for a sensor, it does so
 * using the high limit and low limit values. The normal range goes from
 * low_limit to high_limit values. It also defines a set of states that the
 * sensor/object being measured can be in depending of the measures received: <br>
 * <ul>
 * <li>BELOW: To indicate that the sensor is below the normal range.
 * <li>IN_RANGE: To indicate that the sensor is in a normal/in range state.
 * <li>ABOVE: To indicate that the sensor is above the normal range.
 * </ul>
 *  An implementation of the abstraction has to keep a state, at start the state
 * is NOT_INITED, every time a measure is received the implementation must calculate
 * and set the new status. Changes of states must be notified to all the
 * listeners that are registered with it.
 */
public interface Hysteresis extends XMLMarshallable{

	/**
	 * NOT_INITED is the start state; the first measure moves it to one of the other three.
	 */
	public static enum State {
		NOT_INITED, BELOW_RANGE, IN_RANGE, ABOVE_RANGE
	};

	public interface HysteresisListener {
		public void onStateChange(HysteresisStateEvent event);
	}

	/**
	 * Carries one notification; old and new state can be equal when an implementation resends an
	 * unchanged state.
	 */
	public interface HysteresisStateEvent {
		public Hysteresis getHysteresis();

		public State getOldState();

		public State getNewState();
	}

	public String getId();

	/**
	 * Returns the hysteresis lower level, count with this value has a min
	 * possible measure value with an IN_RANGE state.
	 */
	public double getLowLevel();

	/**
	 * Returns the hysteresis high level, count with this value has a max
	 * possible measure value with an IN_RANGE state.
	 */
	public double getHighLevel();

	public State getState();

	/**
	 * Feeds one sample; the implementation derives the new state from it and notifies listeners.
	 */
	public void measure(double m);

	public void synch();

	public void registerListener(HysteresisListener l);

	/**
	 * Returns whether the listener had been registered.
	 */
	public boolean removeListener(HysteresisListener l);

}
