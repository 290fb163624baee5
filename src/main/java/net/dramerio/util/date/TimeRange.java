/*
 * Time-of-day window built from two dates, ignoring their calendar day. Each end point is reduced
 * to milliseconds since local midnight using the default Calendar, and each tested date is reduced
 * the same way before comparison. The strict and inclusive checks differ only at the end points.
 */
package net.dramerio.util.date;

import java.util.Calendar;
import java.util.Date;

public class TimeRange {

	private int fromHour;
	private int fromMinutes;
	private int fromMillis;
	
	private int toHour;
	private int toMinutes;
	private int toMillis;
	
	private long from;
	private long to;
	
	private int toSeconds;
	private int fromSeconds;
	
	public TimeRange(Date from, Date to) {
		if(from == null || to == null) throw new IllegalArgumentException();
		Calendar calendar = Calendar.getInstance();
		
		calendar.setTime(from);
		fromHour = calendar.get(Calendar.HOUR_OF_DAY);
		fromMinutes = calendar.get(Calendar.MINUTE);
		fromSeconds = calendar.get(Calendar.SECOND);
		fromMillis = calendar.get(Calendar.MILLISECOND);
		
		// Milliseconds since midnight: for 08:30:00.000 this is 30*60000 + 8*3600000 = 30,600,000.
		// Because the checks need from <= value <= to, a window whose end is earlier in the day,
		// such as 22:00 to 02:00, matches no time.
		this.from =		fromMillis 
						+ fromSeconds * 1000L
						+ fromMinutes * 60L * 1000L
						+ fromHour * 60L * 60L * 1000L; 
		
		calendar.setTime(to);
		toHour = calendar.get(Calendar.HOUR_OF_DAY);
		toMinutes = calendar.get(Calendar.MINUTE);
		toSeconds = calendar.get(Calendar.SECOND);
		toMillis = calendar.get(Calendar.MILLISECOND);
		
		this.to =		toMillis 
						+ toSeconds * 1000L
						+ toMinutes * 60L * 1000L
						+ toHour * 60L * 60L * 1000L; 
	}
	
	
	public boolean isInRange(Date d) {
		if(d != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(d);
			
			// Same reduction as the constructor; the terms are summed in a different order but
			// give the same value.
			long dayMillis = calendar.get(Calendar.HOUR_OF_DAY) * 60L * 60L * 1000L;
			dayMillis += calendar.get(Calendar.SECOND) * 1000L;
			dayMillis += calendar.get(Calendar.MINUTE) * 60L * 1000L;
			dayMillis += calendar.get(Calendar.MILLISECOND);
			// Strict on both sides, so a date exactly at the start or end time counts as outside.
			return (from < dayMillis && dayMillis < to);
		}
		else {
			return false;
		}
	}
	
	public boolean isInRangeIncluding(Date d) {
		if(d != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(d);
			
			long dayMillis = calendar.get(Calendar.HOUR_OF_DAY) * 60L * 60L * 1000L;
			dayMillis += calendar.get(Calendar.SECOND) * 1000L;
			dayMillis += calendar.get(Calendar.MINUTE) * 60L * 1000L;
			dayMillis += calendar.get(Calendar.MILLISECOND);
			return (from <= dayMillis && dayMillis <= to);
		}
		else {
			return false;
		}
	}
}
