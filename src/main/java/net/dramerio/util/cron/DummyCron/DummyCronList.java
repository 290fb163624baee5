/*
 * Keeps the cron specifications and blocks the timer thread until one of them matches. nextObjects
 * wakes every resolution milliseconds and collects the start of each whole minute passed since the
 * last check. It then returns the specifications that match any of those minutes. lastTime carries
 * over between calls, so no minute is checked twice.
 */
package net.dramerio.util.cron.DummyCron;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import net.dramerio.util.cron.Cron;

/**
 * Holds the cron specifications and waits until some of them match.
 *
 * If the time goes backwards or jumps forward more than DATETIME_CHANGE,
 * the last checked time is reset to the current time.
 */
class DummyCronList {

	public static final long ONE_MINUTE = 60000;
	
	/**
	 * Default check interval, used by the no-argument constructor as in main.
	 */
	private long resolution = ONE_MINUTE / 2;		// resolution for vixie-cron
	
    private Vector specs;                     		// cron specifications

    /**
     * Milliseconds since the epoch of the latest check; starts at construction time.
     */
    private long lastTime;                           // Last time checked.

    DummyCronList(long resolution) {
        this();
		this.resolution = resolution;
    }

    public DummyCronList() {
        specs       = new Vector();
        lastTime 	= new Date().getTime();
    }
    
    /**
     * Returns the live Vector itself.
     */
    final List<CronSpecification> getSpecs() {
    	return specs;
    }
    
    // waits until at least one specification matches a minute elapsed since the last check
    public final void nextObjects(Set<Long> aux, Collection<CronSpecification> result, Calendar calendar1)
    	throws InterruptedException {
    	while (true) {
    	    long current = System.currentTimeMillis();
    	    // A clock moved backwards, or ahead by more than a week, resets the check point to
    	    // now, so the jump fires no catch-up minutes.
    	    if ( current < lastTime || (current-lastTime)>Cron.DATETIME_CHANGE ) {
				System.out.println(System.currentTimeMillis()+".Cron() Detected DateTime changed. Old time["+lastTime+"] versus current time["+current+"]");
    	    	lastTime = current;
    	    }
            long elapsed = current - lastTime;
    	    if ( elapsed >= resolution ) {
    	    	aux.clear();
    	    	result.clear();
    	    	// For example, with lastTime 10:00:40 and current 10:01:15 the loop adds only
    	    	// 10:01:00; the next round starts from 10:02:00.
    	    	long minuteStart =	leastMinute(lastTime+ONE_MINUTE);
    	    	while ( minuteStart <= current ) {
    	    		aux.add(minuteStart);
    	    		minuteStart=leastMinute(minuteStart+ONE_MINUTE);
    	    	}
    	        for(Enumeration e = specs.elements();e.hasMoreElements() ; ) {
    	            CronSpecification cronspecification = (CronSpecification)e.nextElement(); 
    	            for ( Iterator<Long> it=aux.iterator() ; it.hasNext() ; ) {
    	            	long time = it.next();
    	            	calendar1.setTimeInMillis(time);
    	            	// Each specification is added at most once per round, even if it matches
    	            	// several missed minutes.
    	            	if( cronspecification.match(calendar1) ) {
				        	result.add(cronspecification);
				        	break;    	            		
    	            	}    	            		
    	            }
    	        }
    	        lastTime=current;
    	        // With no match the loop sleeps and checks again, keeping lastTime advanced.
    	        if ( !result.isEmpty() )
    	        	return;
            }
                        
            Thread.sleep(resolution);

    	}
    }
    
    
    /**
     * Floors to a multiple of 60000 ms since the epoch; for example, 125000 becomes 120000.
     */
    private long leastMinute(long time) {
		long minutes = time/ONE_MINUTE;		
		return minutes*ONE_MINUTE;
	}

	public void addSpecification(CronSpecification cronspecification)  {
    	specs.addElement(cronspecification);
    }

	public void removeSpecification(CronSpecification cronspecification)  {
		String s = cronspecification.toString();
    	// Walks backwards so removals don't shift indices still to visit; every entry whose text,
    	// including its callback's toString, equals the given one is removed.
    	for(int i = specs.size() - 1; i >= 0; i--) {
    		CronSpecification cronspecification1 = (CronSpecification)specs.elementAt(i); 
	       	if ( s.equals(cronspecification1.toString()) )
	    		specs.removeElementAt(i);
		} 
    }

    
    
    public synchronized void removeObject(Object obj)  {
    	boolean flag=true;
    	// Removing inside the enumeration shifts later elements and can skip one, so passes repeat
    	// until one removes nothing.
    	do {
    		flag=true;
        	for(Enumeration e = specs.elements();e.hasMoreElements() ; ) {
        		CronSpecification cronspecification = (CronSpecification)e.nextElement(); 
		       	if ( cronspecification.getObject()==obj) { 
		    		specs.removeElement(cronspecification);
		    		flag=false;
		    	}
    		}
        	
        } while ( !flag );
    }

	// for testing
    public static void main(String args[]) {
    	try {
    	    Calendar calendar1 = Calendar.getInstance();
    	    Calendar calendar2 = Calendar.getInstance();
    	    long now =System.currentTimeMillis();
    	    Date d = new Date(now);
    	    calendar1.setTime(d);
    	    calendar2.setTimeInMillis(now);
    	    System.out.println("Cal1: " + calendar1);
    	    System.out.println("Cal2: " + calendar2);
    	    
    	    DummyCronList cron=new DummyCronList();
    	    
    	    CronSpecification cronspecification0 = new CronSpecification("0,10,20,30,40,50 * * * *","Tester");
    	    System.out.println("cs5=" + cronspecification0.toString());
    	    cron.addSpecification(cronspecification0);
    	    CronSpecification cronspecification5 =  new CronSpecification("23 13 1 2 *","Tester");
    	    System.out.println("cs5=" + cronspecification5.toString());
    	    cron.addSpecification(cronspecification5);
    	    CronSpecification cronspecification6 =  new CronSpecification("*/17 * * * *","Every 2 minutes");
    	    System.out.println("cs6=" + cronspecification6.toString());
    	    cron.addSpecification(cronspecification6);
    	    Set<Long> aux = new HashSet<Long>();
    	    List list = new ArrayList();
    	    Calendar calendar11 = Calendar.getInstance();
    	    // Test run: blocks on nextObjects forever and prints each round's matches until an
    	    // exception ends it.
    	    for (;;) {
    	    	cron.nextObjects(aux,list,calendar11);
    	    	System.out.println(System.currentTimeMillis() + " " + list);
    	    }
    	} 
    	catch(Exception exx) {
    		System.out.println("Caught exception " + exx.getMessage());
    		exx.printStackTrace(System.out);
    	}
    	System.out.println("\nAll done.");
    }

}
