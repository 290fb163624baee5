/*
 * Drives the global "temp" hysteresis with measurements and checks the state changes its listeners
 * see. Each transition is reported once, a value leaving the range is not acted on until it has
 * stayed out for some time, and low and high levels applied through fromXMap move the range. Both
 * tests use the same global instance, so state from one can carry into the other.
 */
package com.welmevio.impl.hw.hys;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welmevio.framework.spec.hw.Hysteresis;
import com.welmevio.framework.spec.hw.HysteresisManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TimeBasedHysteresisTest
{
	@Test
	void listenersGetEachChangeOnce() throws Exception
	{
		Hysteresis h = HysteresisManager.getGlobal().getHysteresis("temp");
		List<String> got = new ArrayList<>();
		h.registerListener(e -> got.add(e.getOldState() + ">" + e.getNewState()));
		h.measure(5);
		h.measure(20);
		// The IN_RANGE event is expected only after 20 is measured again following this pause, so
		// entering the range also takes time.
		Thread.sleep(150);
		h.measure(20);
		h.measure(40); // out of range for less than the out-time: still in range, nothing re-sent
		assertEquals(List.of("NOT_INITED>BELOW_RANGE", "BELOW_RANGE>IN_RANGE"), got);
		assertEquals(Hysteresis.State.IN_RANGE, h.getState());
	}

	@Test
	void newLevelsFromXMapMoveTheRange() throws Exception
	{
		Hysteresis h = HysteresisManager.getGlobal().getHysteresis("temp");
		Map m = h.toXMap();
		// Levels are put into the map as strings; 40 is then below the new low level of 50.
		m.put("lowLevel", "50");
		m.put("highLevel", "60");
		h.fromXMap(m);
		h.measure(40);
		assertEquals(Hysteresis.State.BELOW_RANGE, h.getState());
	}
}
