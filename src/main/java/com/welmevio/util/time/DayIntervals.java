/*
 * Holds a set of daily time windows and answers whether a LocalTime falls inside any of them. An
 * instance is built from a collection of Interval objects or from JSON text. The JSON text is
 * parsed by JSONUtil into either one Map or a List of Maps, and each map's "start" and "end"
 * strings go through LocalTime.parse. Intervals added through addInterval must have start strictly
 * before end, but fromIntervals stores its elements directly without that check. The matches
 * method is inclusive at both ends, and main runs sample checks through the collection, JSON and
 * validation paths.
 */
package com.welmevio.util.time;

import com.welmevio.util.CharArrayIterator;
import com.welmevio.util.JSONUtil;

import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.dramerio.serializable.InvalidFormatException;

/**
 * This class represents daily time intervals
 */
public final class DayIntervals {
	private static final String START = "start";
	private static final String END = "end";

	/**
	 * Kept in insertion order with no sorting or merging, so matches scans every interval in turn;
	 * overlapping intervals are harmless.
	 */
	Collection<Interval> intervals = new ArrayList<Interval>();
	
	protected DayIntervals() {}
	
	/**
	 * A null collection gives an instance that matches nothing. Elements are added without
	 * addInterval's checks, so an interval with start after end is stored and can never match, and
	 * one with start equal to end matches only that exact time.
	 */
	public static DayIntervals fromIntervals(Collection<Interval> intervals) {
		DayIntervals di = new DayIntervals();
		if(intervals != null) {
			di.intervals.addAll(intervals);
		}
		return di;
	}
	
	/**
	 * Parses a single interval object or a list of interval objects from JSON
	 */
	public static DayIntervals fromJSON(char[] json) throws InvalidFormatException,DateTimeParseException {
		DayIntervals di = new DayIntervals();		
		// Only a Map (one interval) or a List (several intervals) is accepted from the parser; any
		// other result falls through to the final exception.
		Object obj = JSONUtil.fromJSON(new CharArrayIterator(json));
		if(obj instanceof Map) {
			Map m = (Map) obj;
			if(m.containsKey(START) && m.containsKey(END)) {
				// Values are cast to String, so a non-string value raises ClassCastException.
				// LocalTime.parse accepts both "HH:mm" and "HH:mm:ss", as the samples in main
				// show. Bad text raises DateTimeParseException to the caller.
				di.addInterval(new Interval(LocalTime.parse((String)m.get(START)), LocalTime.parse((String)m.get(END))));
			} else {
				throw new InvalidFormatException("Mising start and/or end tags.");
			}
		} else if(obj instanceof List) {
			// Each list element is assumed to be a Map. An empty list yields an instance that
			// matches nothing, and the loop stops at the first entry lacking a key, discarding
			// what was built.
			List<Map> intervals = (List<Map>) obj;
			for(Map m : intervals) {
				if(m.containsKey(START) && m.containsKey(END)) {
					di.addInterval(new Interval(LocalTime.parse((String)m.get(START)), LocalTime.parse((String)m.get(END))));
				} else {
					throw new InvalidFormatException("Mising start and/or end tags.");
				}				
			}
		} else {
			// The message carries the whole input text.
			throw new InvalidFormatException("Invalid JSON format: " + new String(json));
		}
		return di;
	}
	
	/**
	 * Input counts as valid when fromJSON completes; the built instance is discarded, and the
	 * first parse or format exception is thrown.
	 */
	public static void validateJSON(char[] json) throws Exception {
		fromJSON(json);
	}
	
	public void addInterval(Interval interval) {
		if(interval == null) {
			throw new IllegalArgumentException("NULL_VALUE_NOT_ALLOWED");
		}
		// Equal and reversed bounds are both rejected. A window across midnight must therefore be
		// split in two, as the sample JSON in main does with 20:00-23:59:59 and 00:00-09:00.
		if(interval.start.compareTo(interval.end) >= 0) {
			throw new IllegalArgumentException("INTERVAL_MUST_BE_ASCENDENT");
		}
		intervals.add(interval);
	}
	
	/**
	 * Checks if a given time is within any of the time intervals
	 * @param time LocalTime to be checked
	 * @return true if time belongs to any of the intervals, false otherwise
	 */
	public boolean matches(LocalTime time) {
		if(time != null) {
			for(Interval interval : intervals) {
				// Both bounds count. With 18:00-22:00, 22:00 matches and 22:01 does not. A null
				// time returns false.
				if((time.compareTo(interval.start) >= 0) && (time.compareTo(interval.end) <= 0)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Immutable pair of times that rejects null bounds; ordering is checked only by addInterval.
	 */
	public static class Interval {
		final LocalTime start;
		final LocalTime end;
		public Interval(LocalTime start, LocalTime end) {
			if(start != null && end != null) {
				this.start = start;
				this.end = end;
			} else {
				throw new IllegalArgumentException("NULL_VALUE_NOT_ALLOWED");
			}
		}
	}
		
	public static void main(String[] args) {
		try {
			Collection<Interval> intervals = new ArrayList<Interval>();
			intervals.add(new Interval(LocalTime.of(0, 0), LocalTime.of(5, 0)));
			intervals.add(new Interval(LocalTime.of(7, 0), LocalTime.of(10, 0)));
			intervals.add(new Interval(LocalTime.of(13, 0), LocalTime.of(15, 0)));
			intervals.add(new Interval(LocalTime.of(18, 0), LocalTime.of(22, 0)));
			
			DayIntervals di = DayIntervals.fromIntervals(intervals);		
			System.out.println("is within range(3:00)? "+di.matches(LocalTime.of(3, 0)));
			System.out.println("is within range(6:00)? "+di.matches(LocalTime.of(6, 0)));
			System.out.println("is within range(8:00)? "+di.matches(LocalTime.of(8, 0)));
			System.out.println("is within range(11:00)? "+di.matches(LocalTime.of(11, 0)));
			System.out.println("is within range(14:00)? "+di.matches(LocalTime.of(14, 0)));
			System.out.println("is within range(17:00)? "+di.matches(LocalTime.of(17, 0)));
			System.out.println("is within range(21:00)? "+di.matches(LocalTime.of(21, 0)));
			System.out.println("is within range(23:00)? "+di.matches(LocalTime.of(23, 0)));
			System.out.println("is within range(22:00)? "+di.matches(LocalTime.of(22, 0)));
			System.out.println("is within range(22:01)? "+di.matches(LocalTime.of(22, 1)));
			
			System.out.println("********************************");
			
			String json = "[{\"start\":\"20:00:00\",\"end\":\"23:59:59\"},{\"start\":\"00:00\",\"end\":\"09:00\"}]";
			di = DayIntervals.fromJSON(json.toCharArray());
			System.out.println("is within range(20:01)? "+di.matches(LocalTime.of(20, 1)));
			System.out.println("is within range(23:59)? "+di.matches(LocalTime.of(23, 59)));
			System.out.println("is within range(00:01)? "+di.matches(LocalTime.of(0, 1)));
			System.out.println("is within range(7:00)? "+di.matches(LocalTime.of(7, 0)));
			System.out.println("is within range(10:00)? "+di.matches(LocalTime.of(10, 0)));
			System.out.println("is within range(12:30:00)? "+di.matches(LocalTime.of(12, 30, 0)));
			System.out.println("is within range(13:01)? "+di.matches(LocalTime.of(13, 1)));
			System.out.println("is within range(14:01)? "+di.matches(LocalTime.of(14, 1)));
			System.out.println("is within range(16:01)? "+di.matches(LocalTime.of(16, 1)));
			
			System.out.println("********************************");
			
			json = "{\"start\":\"12:00:00\",\"end\":\"13:00:00\"}";
			di = DayIntervals.fromJSON(json.toCharArray());
			System.out.println("is within range(3:00)? "+di.matches(LocalTime.of(3, 0)));
			System.out.println("is within range(12:30:00)? "+di.matches(LocalTime.of(12, 30, 0)));
			System.out.println("is within range(13:01)? "+di.matches(LocalTime.of(13, 1)));
			
			/*
			 * JSON validation 
			 */
			json = "[{\"start\":\"12:00:00\",\"end\":\"13:00:00\"},{\"start\":\"14:00\",\"end\":\"15:00a\"}]";
			try {
				// The first entry parses, then "15:00a" makes LocalTime.parse throw, and the trace
				// is printed.
				DayIntervals.validateJSON(json.toCharArray());
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			json = "{\"start\":\"12:00:00\",\"end\":\"13:00:00\"},{\"start\":\"14:00\",\"end\":\"15:00a\"}";
			try {
				DayIntervals.validateJSON(json.toCharArray());
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
}
