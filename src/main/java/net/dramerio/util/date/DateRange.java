/*
 * Pair of non-null dates with two membership tests, one excluding both end points and one
 * including them; a null date is never in range.
 */
package net.dramerio.util.date;

import java.util.Date;

public class DateRange {

	private Date from;
	private Date to;
	
	public DateRange(Date from, Date to) {
		if(from == null || to == null) throw new IllegalArgumentException();
		
		this.from = from;
		this.to = to;
	}
	
	public boolean isInRange(Date d) {
		// Compares epoch milliseconds, so a date equal to from or to is outside here but inside
		// for isInRangeIncluding.
		if(d != null) return (d.getTime() > from.getTime() && d.getTime() < to.getTime());
		else return false;
	}
	
	public boolean isInRangeIncluding(Date d) {
		if(d != null) return (d.getTime() >= from.getTime() && d.getTime() <= to.getTime());
		else return false;
	}
	
	public Date getFrom() {
		return from;
	}
	
	public Date getTo() {
		return to;
	}
}
