/*
 * Parses day intervals from JSON, either an array of start/end objects or one object, and checks
 * which times of day match. Both bounds count as inside: 22:00 matches 18:00-22:00, 22:01 does
 * not. A missing end or an end before its start is rejected.
 */
package com.welmevio.util.time;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalTime;

import net.dramerio.serializable.InvalidFormatException;

import org.junit.jupiter.api.Test;

/** L14 day intervals. */
class DayIntervalsTest {

	@Test
	void intervalsFromJsonMatchTimes() throws Exception {
		DayIntervals d = DayIntervals.fromJSON("[{\"start\":\"07:00\",\"end\":\"10:00\"},{\"start\":\"18:00\",\"end\":\"22:00\"}]".toCharArray());
		assertTrue(d.matches(LocalTime.of(22, 0)));
		assertTrue(d.matches(LocalTime.of(8, 30)));
		assertFalse(d.matches(LocalTime.of(22, 1)));
		assertTrue(DayIntervals.fromJSON("{\"start\":\"00:00\",\"end\":\"05:00\"}".toCharArray()).matches(LocalTime.of(3, 0)));
	}

	@Test
	void badDefinitionsAreRejected() {
		// A missing end is a format error, a different exception type from the range error below.
		assertThrows(InvalidFormatException.class, () -> DayIntervals.fromJSON("{\"start\":\"07:00\"}".toCharArray()));
		assertThrows(IllegalArgumentException.class, () -> DayIntervals.fromJSON("{\"start\":\"10:00\",\"end\":\"07:00\"}".toCharArray()));
	}
}
