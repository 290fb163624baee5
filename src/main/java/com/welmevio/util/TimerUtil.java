package com.welmevio.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-key waiting times for retries (back-off). Each key keeps its last time until reset.
 */
public class TimerUtil {

	public enum Type {
		/**
		 * The first call gives min; each further call doubles the last time, up to max.
		 */
		DOUBLE_TIL_MAX
	}

	private static final Map<String, Long> times = new ConcurrentHashMap<>();

	/**
	 * Forgets the key's last time, so the next getTime starts again from min.
	 */
	public static void reset(String key) {
		times.remove(key);
	}

	/**
	 * Next waiting time for the key in the caller's unit. Example with min 2000 and max 65000:
	 * 2000, 4000, 8000, ..., 64000, 65000, 65000.
	 */
	public static long getTime(String key, long min, long max, Type type) {
		return times.compute(key, (k, last) -> last == null ? min : Math.min(last * 2, max));
	}
}
