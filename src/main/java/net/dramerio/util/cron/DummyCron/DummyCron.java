/*
 * Runs scheduled callbacks: a timer thread blocks in DummyCronList until specifications match,
 * then hands each matching callback to a cached thread pool. Some specs bypass the list: "start"
 * calls at once, "stop" queues the callback for stop(), and "@N" gets its own thread calling every
 * N ms. Every invocation goes through doCall, which uses an optional CronCaller instead of the
 * callback itself. onInit must run before specifications are added, since it replaces the list,
 * and start() must have run for stop() to run the stop callbacks.
 */
package net.dramerio.util.cron.DummyCron;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.InitializableBase;
import net.dramerio.util.cron.Cron;
import net.dramerio.util.cron.CronCallback;
import net.dramerio.util.cron.CronCaller;
import net.dramerio.util.cron.CronHandler;
import net.dramerio.util.cron.util.VirtualCronHandler;
import net.dramerio.util.log.Log;

import org.agrona.collections.LongHashSet;

// Cron thread waits on the specification list for matching specifications
// and hands their callbacks over to an executor.
public class DummyCron extends InitializableBase implements Runnable,Cron {

    private	DummyCronList	cr_;			// specification list
    private Thread      	th_;            // passes msgs from specs to pool
    private boolean 		shouldcontinue;
    /**
     * Callbacks registered with "stop"; stop() runs them only if the timer thread had been
     * started.
     */
    private List	shutdownlist = new ArrayList();
    private List	privatethreads = new ArrayList();
    private CronCaller  	cc;
    /**
     * Cached pool, so a slow callback never holds up the timer thread, which only submits and
     * moves on.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Runnables of the latest round of fired callbacks. The array doubles when a round fires
     * more callbacks than it holds.
     */
    private Executable[] executables = new Executable[16];
    
    // create the Cron: a pool of callback runnables along
    // with the cron system date-time timer.
    public  	DummyCron()	{
        // The "precision" setting, one minute by default, sets the list's check interval and the
        // stop timeout; onInit builds the list again once the settings are there.
        long hi = getPrecision();
        cr_     = new DummyCronList(hi);
        for ( int i=0 ; i < executables.length ; ++i ) {
        	executables[i] = new Executable();
        }
    }

	@Override
	public void onInit() {
		super.onInit();
		// Replaces the list built in the constructor, so any specification added before this call
		// is lost.
		cr_ = new DummyCronList(getPrecision());
	}

	private long getPrecision() {
		ConfigurationHelper ch = getConfigurationHelper();
        return ch.getLong("precision", DummyCronList.ONE_MINUTE);
	}

    public  synchronized void	start()  	{
    	ConfigurationHelper ch = getConfigurationHelper();
    	// With "enabled" false no thread starts and isRunning stays false.
    	boolean enabled = ch.getBoolean("enabled", true);
    	if ( !enabled )
    		return;
        if(th_!=null)       {
        	Log.warn("Cron already running. Stack trace follows",new Exception("StartCronStackTrace"));
        	return;
        }
        th_   = new Thread(this);
        th_.setName("Acme.CronThread");
        shouldcontinue	= true;
        th_.start();
    }
    
    
    public synchronized boolean isRunning() {
    	return th_ != null;
    }

    // stops the timer thread, runs the stop callbacks
    // and stops the private threads.
    public synchronized void  stop()         {
    	shouldcontinue = false;
        if(th_!=null)       {
        	try {
        		// Interrupting wakes the thread from its sleep in DummyCronList.nextObjects, which
        		// ends run through InterruptedException.
        		th_.interrupt();                
        		th_.join(getPrecision() * 2);  // two precision periods to respond
        		if( th_.isAlive()) {             
        			System.out.println("Cron thread did not respond, stopping..");
        			th_.stop();
        		}
        	} catch(Exception exx) { exx.printStackTrace(); }
        	executeShutdownCallbacks();
        	stopPrivateThreads();
        }
        // Cleared even when no thread existed, so a later start() can create a new one.
        th_=null;
    }

	private void stopPrivateThreads() {
		Iterator it = privatethreads.iterator();
		while(it.hasNext()) {
		   CronPrivateThread cpt = (CronPrivateThread)it.next();
		   cpt.doStop();
		}
	}

	private void executeShutdownCallbacks() {
		Iterator it = shutdownlist.iterator();
		while(it.hasNext()) {
			executeShutdownCallback((CronCallback) it.next());
		}
	}

	private void executeShutdownCallback(CronCallback cc) {
		try {
			// Each stop callback gets VirtualCronHandler.STOP; an exception from one is printed
			// and the rest still run.
			doCall(cc,VirtualCronHandler.STOP);
		} catch(Exception exx) { exx.printStackTrace(); }
	}

	// Adds a specification
    synchronized public CronHandler	addSpecification(String specs, CronCallback icb){
        // "start" runs the callback on the calling thread before returning null, so nothing is
        // kept to remove later.
        if(specs.equals("start")) {
        	doCall(	icb,VirtualCronHandler.START);
            return null;
        }
        if(specs.equals("stop")) {
        	shutdownlist.add(icb);
        	return null;
        }
        // A spec such as "@5000" starts a thread calling every 5000 ms; a non-numeric suffix
        // throws NumberFormatException from the constructor, outside the try below.
        if(specs.startsWith("@")) {
        	CronPrivateThread cpt = new CronPrivateThread(specs,icb);
        	cpt.start();
        	privatethreads.add(cpt);
        	return cpt;
        }
        // A malformed cron spec makes CronSpecification throw; the exception is printed and null
        // is returned.
        try {
            CronSpecification spec = new CronSpecification(specs,icb);
            cr_.addSpecification(spec);
            return spec;
        }
        catch(Exception exx) { exx.printStackTrace(); return null;}
    }

    public synchronized List<CronHandler> addMultipleSpecification(String specs, CronCallback icb) {
    	List<CronHandler> l = new ArrayList<CronHandler>();
		// Splits on ";" only; for example "start;0 * * * *" calls the callback once and returns a
		// list of one handler, since null results are left out.
		StringTokenizer st = new StringTokenizer(specs,";");
		while(st.hasMoreTokens()) {
			String spec = st.nextToken();
			CronHandler ch = addSpecification(spec, icb);
			if ( ch != null )
				l.add(ch);
		}
		return l;
	}
    
    synchronized public void    removeSpecification(CronHandler cronspecification)   {
    	if ( cronspecification == null )
    		return;
    	// Private threads are stopped and forgotten; any other handler is taken to be a
    	// CronSpecification and removed from the list.
    	if ( cronspecification instanceof CronPrivateThread) {
    		 ((CronPrivateThread) cronspecification).doStop();
    		 privatethreads.remove(cronspecification);
    	} else
    		cr_.removeSpecification((CronSpecification)cronspecification);
    }

    // waits for events in the spec-list and calls
    // the appropriate associated callback objects.
    public void run()       {
    	// Matched minute starts and matching specs are reused across rounds; nextObjects clears
    	// both before refilling them.
    	LongHashSet  aux = new LongHashSet(16);
    	List<CronSpecification> result = new ArrayList<CronSpecification>();
        Calendar calendar = Calendar.getInstance();
        try     
	        {do	{
                cr_.nextObjects(
                		(Set) aux,
                		result,
                		calendar);				// waits for a runnable time
                // The counter restarts each round, so executables only hold the current round's
                // runnables.
                int counter = 0;
                for(int i = 0, n = result.size();i<n;i++) {
                	CronSpecification cs = result.get(i);
                	CronCallback icb = (CronCallback)cs.getObject();
	                try {
	                	// For example, a round of 20 matches grows the array from 16 to 32 when
	                	// counter reaches 16.
	                	if ( counter >= executables.length )
	                		expandExecutables();
	                	executables[counter] = new Executable();
	                	executables[counter].set( cs , icb ); 
	                	// An exception while submitting one callback is printed and the remaining
	                	// matches are still submitted.
	                	executor.execute(executables[counter++]);
	                } catch(Exception exx) { System.out.println("CronManager:"+exx); }
                }				// callback
            } while(shouldcontinue);
        } catch (InterruptedException exx) {
            // The interrupt from stop() lands here and ends the thread quietly.
            if (Log.isDebugEnabled()) {
            	Log.debug("Caught exception " + exx.getMessage());
            }
        } catch (Exception exx) {
        	System.out.println("Caught exception " + exx.getMessage());
        } catch(OutOfMemoryError ioexx) { System.exit(45); }
    }

    private void expandExecutables() {
    	// Doubles the array, keeping the existing runnables and filling the new half with fresh
    	// ones.
    	Executable[] tmp = new Executable[executables.length<<1];
    	for ( int i=0 ; i < executables.length ; i++ )
        	tmp[i] = executables[i];
    	for ( int i=executables.length ; i < tmp.length ; i++ )
        	tmp[i] = new Executable();
    	executables = tmp;
	}

	/**
	 * Runnable handed to the executor; it calls doCall on a pool thread with the matched spec as
	 * handler.
	 */
	private class Executable implements Runnable {
    	
    	CronSpecification cs;
    	CronCallback icb;
    	
    	void set(CronSpecification cs, CronCallback icb) {
    		this.cs = cs;
    		this.icb = icb;
    	}
    	
		@Override
		public void run() {
			doCall(icb, cs); 
		}
    	
    }
    
    class CronPrivateThread extends Thread implements CronHandler {

    	private String specs;
    	private long delay;
		private CronCallback icb;
    	private boolean shouldstop=false;
        
    	CronPrivateThread(String specs,CronCallback icb)	{
        	this.specs	= specs;
        	String ss = specs.substring(1);
        	long lng = Long.parseLong(ss);
        	this.delay	= lng;
        	this.icb = icb;
            this.setName("Acme.CronThreadPrivate");
        }

		public void run() {    		
			try {
	    		do {
	    			// Sleeping comes before each call, so the first call comes one delay after
	    			// start and later ones come a delay plus the callback's running time apart.
	    			Thread.sleep(delay);
	    			try {
	    				doCall(icb, this);
	    			} catch(Exception exx) {
	    				if ( exx instanceof InterruptedException )
	    					throw ((InterruptedException)exx);
	    				exx.printStackTrace();
	    			}
	    		} while(!shouldstop);
			} catch (InterruptedException exx) {
	        } catch(OutOfMemoryError ioexx) { System.exit(45); }            
		}

    	public String getSpecification() {
    		return specs;
    	}
    	public void doStop() {
    		// The flag and the interrupt together end the loop whether the thread is sleeping or
    		// inside a callback; after a 2-second join it is forcibly stopped if still alive.
    		shouldstop=true;
    		interrupt();
    		try { join(2000); } catch(Exception exx) {}
    		try {
	    		if ( isAlive() )
	    			stop();
    		} catch(Exception exx) {}
    	}
    	
    }
    
	/**
	 * Returns the callback's result, which every caller in this class discards; an
	 * OutOfMemoryError exits the process with status 45.
	 */
	private boolean doCall( CronCallback icbx, CronHandler handler ) {
		try {
        if ( cc != null ) 
        	return cc.doCall(icbx, handler);
        else 
    	return icbx.callback(handler);
    } catch(OutOfMemoryError e) { System.exit(45); return false;}
	}
	
	@Override
	public CronCaller getCronCaller() {
		return cc;
	}

	@Override
	public CronCaller setCronCaller(CronCaller cc) {
		// Returns the previous caller; passing null restores direct calls.
		CronCaller oldcc = this.cc;
		this.cc = cc;
		return oldcc;
	}
    
}
