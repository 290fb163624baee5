package net.dramerio.util.cron.DummyCron;

import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import net.dramerio.util.cron.CronHandler;
import net.dramerio.util.cron.util.CronUtil;

/**
 * Cron timer specifications.
 *
 * A Vixie cron timer specification consists of five space separated
 * parts specifying minutes, hour, day of month, month of year and
 * day of week for matching a time. Each part of the match may be a
 * comma separated lists of numbers or ranges, or a `*' for
 * matching any value.  Ranges consist of two numbers separated by a
 * dash that is inclusive of the specified end points.
 */
public class CronSpecification implements CronHandler {
    /**
     * Returned by getObject. DummyCron stores the CronCallback here.
     */
    private Object   event;

    /**
     * Minutes
     * (0 <= minute[i] <= 59)
     */
    private int minute[];

    /**
     * Hours
     * (0 <= hour[i] <= 23)
     */
    private int hour[];

    /**
     * Days of month
     * (1 <= dayOfMonth[i] <= 31)
     */
    private int dayOfMonth[];

    /**
     * Months of year
     * (1 <= monthOfYear[i] <= 12)
     */
    private int monthOfYear[];

    /**
     * Days of week
     * (0 <= dayOfWeek[i] <= 6)
     * (0 = Sunday)
     */
    private int dayOfWeek[];

    /**
     * true if the day of week field should be ignored
     * (for example, this field is ignored if all values in the
     * field are present). Defaults to false.
     */
    private boolean ignoreDayOfWeek = false;
    /**
     * Only the string constructor sets this. After the five-field constructor, getSpecification
     * returns null.
     */
    private String specification;
 
    /**
     * Create a CronSpecification containing the timing specification 
     * <b>specs</b> and associate it with the object <b>event</b>.
     *
     * @param specs  the timing specification for this event
     * @param eventObject   the object that is to be supplied to the caller
     * @exception CronException
     *	      if any of the timing fields are malformed.
     */
    public CronSpecification(String specs, Object eventObject) 
    	throws CronException {
        this.specification=specs;
    	ignoreDayOfWeek = false;
		this.event = eventObject;
		new StringTokenizer(specs);
		// parseSpec must return at least five fields, in the order minute, hour, day of month,
		// month, day of week.
		String ss[] = CronUtil.parseSpec(specs);
		String _minute=ss[0]; 
		String _hour=ss[1];
		String _day=ss[2];
		String _month=ss[3]; 
		String _dayoweek=ss[4];
		initSpec(_minute,_hour,_day,_month,_dayoweek);
    }
    
    /**
     * Create a CronSpecification containing the timing specification 
     * <b>specs</b> and associate it with the object <b>event</b>.
     *
     * @param _minute  the timing specification for the minutes of this event
     * @param _hour  the timing specification for the hours of this event
     * @param _dayOfMonth  the timing specification for the days of the month of this event
     * @param _monthOfYear  the timing specification for the month number of this event
     * @param _dayOfWeek the timing specification for the day of the week of this event
     * @param eventObject   the object that is to be supplied to the caller
     * @exception CronException
     *	      if any of the timing fields are malformed.
     */
    public CronSpecification(String _minute,String _hour,String _dayOfMonth,String _monthOfYear,String _dayOfWeek,	Object eventObject) 
    		throws CronException {
    	ignoreDayOfWeek = false;
		this.event = eventObject;
		initSpec(_minute,_hour,_dayOfMonth,_monthOfYear,_dayOfWeek);
    }

    /**
     * Query this object to see if it matches a specific time.
     *
     * @param calendar  the time to check
     * @return 	    true if <code>calendar</code> matches, false otherwise.
     */
    public boolean match(Calendar calendar) {
    	if ( todayMatch(calendar) ) {
	        // HOUR runs from 0 to 11, so 12 is added for PM. For example, 3 PM gives 15 and noon
	        // (HOUR 0, PM) gives 12.
	        int currentHour = calendar.get(Calendar.HOUR);
	        if (calendar.get(Calendar.AM_PM) == Calendar.PM)
	            currentHour += 12;
	        return findValue(currentHour,this.hour) && findValue(calendar.get(Calendar.MINUTE),this.minute);
    	}
    	return false;
    }

    private boolean todayMatch( Calendar calendar ) {
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, so 1 is added to match the 1-12 field.
        int monthOfYear = calendar.get(Calendar.MONTH) + 1;
        if (findValue(monthOfYear,this.monthOfYear) &&
    	    findValue(dayOfMonth,this.dayOfMonth)) {
	    	// When day of week lists all seven values, only month and day of month decide the day.
	    	// Otherwise day of week must match as well.
	    	if ( ignoreDayOfWeek )
	    		return true;
		    // DAY_OF_WEEK runs from 1 (Sunday) to 7. Subtracting 1 gives this field's 0 = Sunday
		    // scale.
		    int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		    return findValue(dayOfWeek,this.dayOfWeek);
    	}
    	return false;    	
    }
   

    /**
     * Linear scan for an exact value. An empty array never matches.
     */
    private boolean findValue(int number,int where[]) {
        for (int j = 0; j < where.length; j++)
	    if (number == where[j])
	        return true;
	    return false;
    }
    
    public Object getObject() {
    	return event;
    }
    


    /**
     * Initialize this instance from the five timing fields.
     *
     * @exception CronException
     *	      if a field is malformed
     */
    private final void initSpec(String _minute,String _hour,String _dayOfMonth,String _monthOfYear,String _dayOfWeek) throws CronException {
	minute = fieldValid("minute", 0, 59, _minute);
	hour = fieldValid("hour", 0, 23, _hour);
	dayOfMonth = fieldValid("dayOfMonth",1, 31, _dayOfMonth);
	monthOfYear = fieldValid("monthOfYear", 1, 12, _monthOfYear);
	dayOfWeek = fieldValid("dayOfWeek", 0, 6, _dayOfWeek);
	// Seven values means the field covers the whole week, so day of week is not checked.
	if ( dayOfWeek.length == 7 ) {
		ignoreDayOfWeek = true;
	} else {
		ignoreDayOfWeek = false;
	}
    }

    
    
    /**
     * Check field validity and return and return list of valid values
     * in the provided field. This list could be of zero length if there
     * are no valid values.
     *
     * @param fieldName the name of the field to validate
     * @param min   the field minimum value
     * @param max   the field maximum value
     * @param fieldSpec a list of comma separated numbers and ranges
     * @return An array of length zero or more containing all the
     * valid values found within <code>fieldSpec</code>.
     * @exception CronException
     *	      if any of the values that are not the character `*' in
     * 	      <code>fieldSpec</code> are out of range [<code>min</code>
     *	      - <code>max</code>] or which are malformed.
     */
    private int[] fieldValid(String fieldName, int min, int max,
			     String fieldSpec) throws CronException {
	Vector vv = new Vector();
	int nn = 0;
	int where[];
	int c;
	int t;

	int currentValue = -1;

	// '-', ',', '*' and '/' are returned as tokens so the state machine below can see them.
	StringTokenizer st1 = new StringTokenizer(fieldSpec, "-,*,/",true);
	try {
	    String tauxFix = st1.nextToken();
	    if ( tauxFix.equals("*")) {
	    	// Has the form of * or */x
	    	if ( st1.hasMoreTokens() ) {
	    		// Form */x
	    		String nt=st1.nextToken();
	    		if ( "/".equals(nt) ) {
	    			// Approximation anchored on the current minute: steps forward
	    			// up to max, then backwards down to min
	    			if ( !st1.hasMoreTokens() ) {
	    		        throw new CronException("Bad " + fieldName + " field specification");
	    			}
	    			int step = Integer.parseInt(st1.nextToken());
	    			// The anchor is the wall-clock minute at construction time, whatever field is
	    			// being parsed. For example, at minute 10 with step 15, d is 11 and the upward
	    			// run adds 12, 27, 42 and 57.
	    			int d = LocalDateTime.now().getMinute();
	    			d++;
	    			int e=d+1;
    				while(e<=max) {
    					vv.addElement(e);
    					e+=step;
    				}
    				e=d-step;
    				while( e>=min ) {
    					if ( e<=max )
    						vv.addElement(e);
    					e-=step;
    				}
    				System.out.println("Vixie-cron expressions */? are supported with a simplification. It does not ensure cron are triggered every ? time units");
	    		} else {
	    		    // A '*' followed by anything other than '/' expands to the full min-max range.
	    		    for (nn=min ; nn<=max ; nn++)
	    			    vv.addElement(new Integer(nn));    			
	    		}
	    	} else {
    		    for (nn=min ; nn<=max ; nn++)
    			    vv.addElement(new Integer(nn));    			
	    	}
	    	
	    } else {
		 try {
			 // c is the parser state: 0 expects a number, 1 follows a dash, 2 follows a number.
			 c = currentValue = 0;
		         for(;;) {
			     if (c == 0) {
	    			// previous was blank, comma or start of expression
	    			currentValue = Integer.parseInt(tauxFix);
	    			if (currentValue < min || currentValue > max)
	    		    	throw new CronException("Value " + currentValue +
	    			                            " out of range (" +
				                    min + "-" + max +
				                    ") for field " +
				                    fieldName);
	    			vv.addElement(new Integer(currentValue));
	    			c = 2; // set to after number state
				} else {
					if (c == 1) {
					    // previous was a dash
					    t = Integer.parseInt(tauxFix);
					    // A range a-b adds a+1 through b, because a was already added when it was
					    // read. For example, "3-6" adds 3, then 4, 5 and 6.
					    if (t < min ||
					        t > max)
					    	throw new CronException("Value " + t +
		  	                                    " out of range (" +
					    min + "-" + max +") for field " +
					                    fieldName);
											    for (int i=currentValue + 1; i<=t; i++)
					     vv.addElement(new Integer(i));
					    c = 2; // set to after number state
					} else if (tauxFix.equals(",")) {
					    c = 0; // set to normal state
					} else if (tauxFix.equals("-")) {
					    c = 1; // set to range state
					} else {
						throw new CronException("Bad " + fieldName + " field specification");
					}
				}
				// Running out of tokens raises NoSuchElementException, which the catch below
				// treats as the normal end of the field.
				tauxFix = st1.nextToken();	
		         }
		 } catch (NumberFormatException nfe1) {
		     // A non-numeric token where a number is expected.
		     throw new CronException("Bad " + fieldName + " field specification");
		 } catch (NoSuchElementException nsee1) {}
	    }
	} catch (NoSuchElementException nsee1) {
	    // An empty field, with no first token, is rejected here.
	    throw new CronException("Bad " + fieldName + " field specification");
	}
	where = new int [vv.size()];
	boolean justStarted = true;
	nn = 0;
	for (Enumeration e1=vv.elements();
	     e1.hasMoreElements() ; ) {
	    int n = ((Integer) e1.nextElement()).intValue();
	    if (justStarted == false && currentValue <= n)
		throw new CronException("Values " + fieldSpec +
					" not strictly increasing for field " +
					fieldName);
	    where[nn] = n;
	    currentValue = n;
	    nn++;
	}
	// Values keep the order in which they were parsed.
	return where;
    }

    /**
     * Provide a string representation of this object.
     *
     * @return a string representation of this object.
     */
    public String toString() {
	StringBuffer b1;
	b1 = new StringBuffer();
	b1.append(fieldToString(minute));
	b1.append(" ");
	b1.append(fieldToString(hour));
	b1.append(" ");
	b1.append(fieldToString(dayOfMonth));
	b1.append(" ");
	b1.append(fieldToString(monthOfYear));
	b1.append(" ");
	b1.append(fieldToString(dayOfWeek));
	b1.append(" ");
	// The event text is part of the string, so DummyCronList.removeSpecification treats
	// specifications with equal fields but different events as different.
	if (event != null) 
		b1.append(event.toString());
	return b1.toString();
    }
    
    /**
     * Convert an array of values representing a cron field to a String.
     * The String will be formatted in the same fashion as the original
     * specification although `*' will be expanded to values.
     */
    private String fieldToString(int values[]) {
	// Consecutive runs of three or more values collapse to a range. For example, [1,2,3,5] gives
	// "1-3,5", [1,2] gives "1,2", and an empty array gives "".
	StringBuffer b1;
	int i, v1, v2;
	b1 = new StringBuffer();
	v1 = -1;
	boolean prevWasRange = false;

	for (i=0; i<values.length; i++) {
	    if (i == 0) {
		v1 = v2 = values[i];
		b1.append(v1);
		prevWasRange = false;
	    } else {
		v2 = values[i];
		if (v1 + 1 == v2) {
		    // A run that reaches the last value is closed here, because no later non-consecutive
		    // value will close it.
		    if (i + 1 == values.length) {
			if (prevWasRange) {
			    b1.append("-" + v2);
			    prevWasRange = false;
			} else {
			    b1.append("," + v2);
			    v1 = v2;
			}
		    } else {
			v1 = v2;
			prevWasRange = true;
		    }
		} else {
		    if (prevWasRange) {
			b1.append("-" + v1 + "," + v2);
			v1 = v2;
			prevWasRange = false;
		    } else {
			b1.append("," + v2);
			v1 = v2;
		    }
		}
	    }
	}
	return b1.toString();
    }

	@Override
	public String getSpecification() {
		return this.specification;
	}
}
