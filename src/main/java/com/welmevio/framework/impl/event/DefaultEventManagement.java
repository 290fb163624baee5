/*
 * Routes typed events to listeners, each optionally guarded by a condition, with listeners and
 * event classes read from configuration in onInit. On a single core, queueEvent dispatches in the
 * caller's thread unless the caller passes the always-async marker. Otherwise events go into a
 * bounded multi-producer, multi-consumer queue that a lazily started dispatcher thread drains in
 * batches, woken by either a ReentrantLock condition or the queue's own monitor. Dispatch reads a
 * volatile snapshot map that is rebuilt after every listener change. A cron callback logs
 * throughput, listener timing and queue depth.
 */
package com.welmevio.framework.impl.event;

import com.welmevio.framework.spec.event.EventBase;
import com.welmevio.framework.spec.event.EventBaseType;
import com.welmevio.framework.spec.event.EventListener;
import com.welmevio.framework.spec.event.EventManagement;
import com.welmevio.framework.spec.event.SystemEvent;
import com.welmevio.framework.spec.template.TemplateInstance;
import com.welmevio.framework.spec.template.TemplateUtil;
import com.welmevio.settings.Mechanical;
import com.welmevio.util.ByteUtil;
import com.welmevio.util.ConditionUtil;
import com.welmevio.util.EventUtil;
import com.welmevio.util.LogUtil;
import com.welmevio.util.MathUtil;
import com.welmevio.util.ThroughputX;
import com.welmevio.util.Tuple;
import com.welmevio.util.math.MeasureStats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.dramerio.framework.condition.Condition;
import net.dramerio.framework.service.ServiceManager;
import net.dramerio.util.ClassFactoryUtil;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.InitializableBase;
import net.dramerio.util.cron.CronHandler;
import net.dramerio.util.log.ClassLog;

import org.jctools.queues.MpmcArrayQueue;

/**
 * Routes events to listeners by type. On a single core the caller's thread does the dispatch.
 * Otherwise events go into a bounded multi-producer, multi-consumer queue that one dispatcher
 * thread drains (producers poll it too when it is full). A cron callback logs throughput and
 * timing stats.
 */
public class DefaultEventManagement extends InitializableBase implements EventManagement, net.dramerio.util.cron.CronCallback{

	private static final ClassLog log = ClassLog.getClassLog("[EVENT_MANAGEMENT]");

	/**
	 * Read once at class load from the global configuration, default false; it chooses whether
	 * producers and the dispatcher signal through queueLock/empty or through wait/notify on
	 * asynchQueue, and both sides must use the same mechanism.
	 */
	private static final boolean USE_JUC_LOCK = ConfigurationHelper.getGlobal().getBooleanX("com.welmevio.event.UseJUCLock", "com.welmevio.event.UseJUCLock", false);
	
	/**
	 * Holds the registrations per type as plain ArrayLists that addListener and removeListener
	 * change in place; dispatch never reads these lists directly, only the copies in
	 * dispatchCache.
	 */
	private Map<EventBaseType, List<Tuple<EventListener, Condition>>> listeners = new ConcurrentHashMap<EventBaseType, List<Tuple<EventListener, Condition>>>();
	/**
	 * Every listener passed to addListener, including those registered with a null type;
	 * shutdown() walks this set.
	 */
	private java.util.Set<EventListener> listenersSet = new HashSet<EventListener>();

	private Queue<EventBase> asynchQueue;
	private int sleepPeriod;

	private Map<String, AtomicInteger> asynchQueuesSize = new HashMap<String, AtomicInteger>();

	private java.util.concurrent.locks.Lock queueLock = new java.util.concurrent.locks.ReentrantLock();
	private java.util.concurrent.locks.Condition empty = queueLock.newCondition();

	/**
	 * Maps an event interface to the concrete class that createEvent instantiates; filled from the
	 * "events" configuration entries.
	 */
	private Map<Class, Class> classMap = new HashMap<Class, Class>();
	/**
	 * Maps each event type constant to the name of its enum class, in insertion order;
	 * createCacheEntries builds entries only for types listed here.
	 */
	private Map<EventBaseType, String> types = new LinkedHashMap<EventBaseType, String>();

	/**
	 * Counts events dropped from the full queue; the drop step in queueEvent explains how it
	 * grows.
	 */
	private AtomicLong lostEvents = new AtomicLong(0);
	private int maxQueueSize;
	
	// Run setting and properties
	protected boolean debug;
	protected boolean verbose;

	private EventDispatcher dispatcher = null;
	private int dispatcherSleepTime;
	private MeasureStats stats = MeasureStats.getStats();
	private long startTime;

	/**
	 * Sum, in milliseconds, of the time for each listener call including its condition check;
	 * divided by the dispatcher's run time to give the logged work load.
	 */
	private long totalProcessed = 0;
	private ThroughputX inThroughput = ThroughputX.getThroughput(20000);
	private CronHandler cronHandler;

	@Override
	public void onInit(){
		super.onInit();

		ConfigurationHelper ch = getConfigurationHelper();

		// Rounded up to a power of two for the array-backed queue, so the default 1000 becomes a
		// capacity of 1024.
		maxQueueSize = org.agrona.BitUtil.findNextPositivePowerOfTwo(ch.getInt("maxQueueSize",1000));
		// The dispatcher sleeps this many milliseconds before each drain, so events are handled in
		// batches rather than one by one.
		sleepPeriod = ch.getInt("writePeriod",50);

		asynchQueue =  new MpmcArrayQueue<EventBase>(maxQueueSize); // Multiple producer, Multiple Consumer - Array backed

		dispatcherSleepTime = ch.getInt("dispatcherSleepTime",50);

		debug = ch.getBoolean("debug",false);
		verbose = ch.getBoolean("verbose",false);


		// The same list may be read under any of the four alternative key pairs.
		List<Map> l = ch.getList(new String[]{"listeners","xlisteners", "ylisteners", "zlisteners"}, new String[]{"listener","xlistener", "ylistener", "zlistener"});
		// Look for listeners
		if (l!=null){
			for (Map m : l){
				try{
					EventListener listener = null;

					// First trying instance, then class
					if (m.containsKey("instanceId")){
						Object tmp = ClassFactoryUtil.getRunningInstance( (String)m.get("instanceId") );
						if (tmp!=null && tmp instanceof EventListener){
							listener = (EventListener)tmp;
						}else{
							if (tmp!=null){
								log.warn("Listener object defined by instanceId["+m.get("instanceId")+"] is not valid object: "+tmp.getClass().getName() );
								log.warn("Listener object loading reverted back to class or serviceId definition");
							}
						}
					}

					if (listener==null){
						try{
							if (m.containsKey("class")){
								listener = (EventListener)net.dramerio.util.ClassFactoryManager.getGlobal().getInstance(m);
							}else if (m.containsKey("serviceId")){

								listener = (EventListener)ServiceManager.getGlobal().getService( (String)m.get("serviceId") );
							}else{
								log.warn("Unable to define listener from map: "+m);
								continue;
							}
						}catch(Exception e){
							log.error("Unable to instantiate listener: "+m, e);
							continue;
						}
					}

					if (listener==null){
						continue;
					}

					// Required: a comma-separated list of enum class names whose constants this
					// listener is registered for.
					if (m.get("eventTypeClass")==null){
						log.warn("Event type classes not found for class: "+m.get("class") );
						continue;
					}
					
					// If the condition cannot be built, c stays null and the listener receives
					// every matching event unguarded.
					Condition c = null;
					if (m.containsKey("condition")){

						try{
							c = (Condition)net.dramerio.util.ClassFactoryManager.getGlobal().getInstance( (Map)m.get("condition") );
						}catch(Exception e){
							log.info("Unable to instantiate condition object: "+e.getMessage(), e);
						}
					}

					// A type passes when it is not blocked and allowedMessages is null or lists
					// it. For example, allowed "A,B" with blocked "B" registers only A.
					List<String> blockedMessages = java.util.Collections.EMPTY_LIST;
					List<String> allowedMessages = null;

					Object tmp = m.get("blockedMessages");

					if (tmp instanceof String){
						String s = (String)tmp;

						blockedMessages = net.dramerio.util.StringUtil.toList(s, ",");
					}

					tmp = m.get("allowedMessages");

					if (tmp instanceof String){
						String s = (String)tmp;

						allowedMessages = net.dramerio.util.StringUtil.toList(s, ",");
					}

					List<String> typeClazzes = net.dramerio.util.StringUtil.toList( (String)m.get("eventTypeClass"), ",");

					for (String typeClazz : typeClazzes){
						// An unknown class name throws to the outer catch, which skips the
						// remaining type classes of this entry.
						Class typeCl = Class.forName(typeClazz);

						if (!typeCl.isEnum()){
							log.warn("Invalid type for enum: "+typeCl.getName());
							continue;
						}

						for (Object obj : typeCl.getEnumConstants()){
							EventBaseType et = (EventBaseType)obj;

							if (!blockedMessages.contains(et.toString()) &&  // Do not contain
									(allowedMessages==null || (allowedMessages !=null && allowedMessages.contains(et.toString()))) ){ // Or if allowedMessages is not null, contains
								addListener(listener, et, c);
							}
						}
					}
				}catch(Exception e){
					log.error("DefaultEventManagement.onInit() error adding listener for class: " +m.get("class")+". Error message: "+e.getMessage(), e);
				}
			}
		}


		l = ch.getList(new String[]{"events","xevents", "yevents", "zevents"}, new String[]{"event","xevent", "yevent", "zevent"});

		if (l!=null){
			for (Map m : l){
				String clazz = null;
				String implClazz = null;
				String typeEnum = null;

				try{
					clazz = (String)m.get("class");
					implClazz = (String)m.get("implClass");
					typeEnum = (String)m.get("typeEnum");

					// Any missing key or class aborts the whole entry, so classMap gets the
					// mapping only when all three classes load.
					Class cl = Class.forName(clazz);
					Class implCl = Class.forName(implClazz);
					Class typeCl = Class.forName(typeEnum);

					if (!typeCl.isEnum()){
						log.warn("Invalid type for enum: "+typeCl.getName());
					}else{
						for (Object obj : typeCl.getEnumConstants()){
							EventBaseType et = (EventBaseType)obj;

							// If several entries list the same enum, the first one read keeps its
							// name.
							if (!types.containsKey(et)){
								types.put(et, typeEnum);
							}
						}
					}
					classMap.put(cl,implCl);
				}catch(Exception e){
					log.error("DefaultEventManagement.onInit() error adding event class for: " +clazz+". Error message: "+e.getMessage(), e);
				}
			}
		}

		// Required here because the addListener calls above ran while types was still empty, so
		// their cache rebuilds produced no entries.
		createCacheEntries();

		String cronSpec = ch.getStringX( "cronSpec", "com.welmevio.stats.CronSpec", "0 0,3,6,9,12,15,18,21 * * *");
		
		// Registers the stats callback only once, and only when the specification is not empty.
		if ( !net.dramerio.util.ObjectHelper.isVoid(cronSpec) && cronHandler==null){
			cronHandler = net.dramerio.util.cron.CronManager.getGlobal().addSpecification(cronSpec, this);
		}
	}

	/**
	 * Copies each type's listener list into a new map and then swaps it in as dispatchCache. Types
	 * missing from types, or with no listeners, get no entry, and dispatch ignores their events.
	 */
	private void createCacheEntries(){
		// Built aside and then published whole, so a dispatch running meanwhile never sees it
		// half filled.
		Map<EventBaseType, List<Tuple<EventListener, Condition>>> cache = new HashMap();

		for (EventBaseType ebt : types.keySet()){
			List<Tuple<EventListener, Condition>> tmp = new ArrayList<Tuple<EventListener, Condition>>();

			List<Tuple<EventListener, Condition>> l = listeners.get(ebt);

			if ( l!=null ){
				tmp.addAll(l);
				cache.put(ebt, tmp);
			}
		}
		dispatchCache = cache;
	}

	@Override
	public void queueEvent(EventBase event, Map<String,Object> runtimeSpecs){
		// A reference comparison: only the exact RUNTIME_ALWAYS_ASYNCH map object forces queuing
		// on a single core.
		if (Mechanical.CORES==1 && runtimeSpecs!=EventUtil.RUNTIME_ALWAYS_ASYNCH){
			try{
				processEventSynch(event);
				inThroughput.hit();
			}catch(Exception e){
				log.error("queueEvent() error handling event: "+event, e);
			}
		}else{

			try{
				// Started lazily on the first queued event. Locked, so concurrent first events
				// start only one dispatcher.
				synchronized(this){
					if (dispatcher==null){
						dispatcher = new EventDispatcher();
						dispatcher.start();
					}
				}

				// offer does not block; it returns false when the queue is at capacity.
				if (asynchQueue.offer(event)){
					// Wakes the dispatcher if it is waiting in run() on an empty queue.
					if (USE_JUC_LOCK){
						queueLock.lock();

						try{
							empty.signal();
						}finally{
							queueLock.unlock();
						}
					}else{
						synchronized(asynchQueue){
							asynchQueue.notify();
						}
					}

					inThroughput.hit();
				}else
				{
					// Full queue: the 128 oldest events are dropped to make room. lostEvents grows
					// by 128 each time (plus one per extra eviction below), even if fewer were
					// actually polled.
					log.info("Queue full["+maxQueueSize+"]. Removing oldest elements[128]");

					// Runs exactly 128 times: i is tested as 128 through 1 and decremented after
					// each test.
					for (int i=128;i-->0;){
						asynchQueue.poll(); // Fast "eviction" of first elements
					}

					// Try to push the message again. Other producers may take the freed room first,
					// so one more of the oldest is dropped each time it is still full.
					while (!asynchQueue.offer(event)){
						asynchQueue.poll();
						lostEvents.incrementAndGet();
					}
					lostEvents.addAndGet(128);

				}
			}catch(Exception e){
				log.error("queueEvent() error queuing event: "+event+". Error: "+e.getMessage());
				if ( log.isDebugEnabled() ) {
					log.debug("", e);
				}
			}
		}
	}

	/**
	 * Builds an id such as "<class name>:<type>".
	 */
	private String getEventId(EventBase event){
		return event.getClass().getName()+":"+event.getType();
	}

	@Override
	public void addListener(EventListener listener, EventBaseType type){
		addListener(listener, type, null);
	}

	@Override
	public void addListener(EventListener listener, EventBaseType type, Condition cond){

		// A null type records the listener only for shutdown; it receives no events.
		if (type==null){
			listenersSet.add(listener);

			return;
		}

		List<Tuple<EventListener, Condition>> s = listeners.get(type);

		// Avoid duplicates
		if (s!=null){
			for (Tuple<EventListener, Condition> t : s ){
				// Compared by identity, so the same listener object is rejected for a type even
				// when it comes with a different condition; removeListener instead matches with
				// equals.
				if (listener==t.getA()){
					log.warn("Duplicated listener["+t.getA().getClass().getName()+"] for event: "+type);
					return;
				}
			}
		}

		if (s==null){
			s = new ArrayList();
			listeners.put(type, s);
		}

		s.add(new Tuple(listener, cond));
		listenersSet.add(listener);
		createCacheEntries();
	}

	@Override
	public boolean removeListener(EventListener listener){
		boolean ret = false;

		// Removes every registration of the listener under every type; returns true if at least
		// one was found.
		Iterator<EventBaseType> it = listeners.keySet().iterator();

		while(it.hasNext()){
			ListIterator<Tuple<EventListener, Condition>> li = listeners.get( it.next() ).listIterator();

			while(li.hasNext()){
				if (li.next().getA().equals(listener)){
					li.remove();
					ret = true;
				}
			}
		}

		createCacheEntries();

		return ret;
	}


	/**
	 * Replaced as a whole, never changed in place, so a reader sees either the old or the new map.
	 */
	volatile Map<EventBaseType, List<Tuple<EventListener, Condition>>> dispatchCache = new HashMap();

	private void processEventSynch(EventBase event){
		// A single volatile read; every listener called for this event comes from that one
		// snapshot.
		List<Tuple<EventListener, Condition>> cacheEntry = dispatchCache.get(event.getType());

		if ( cacheEntry!=null ){
			// Listeners are called in registration order, and processEvent catches each listener's
			// exceptions, so one failure does not stop the rest.
			for (int i=0,n=cacheEntry.size(); i<n; i++){
				Tuple<EventListener, Condition> t = cacheEntry.get(i);

				if (debug){
					log.info("Dispatching event["+event.getType()+","+event.getClass().getName()+"] to listener "+t.getA().getClass().getName());
				}
				if (verbose){
					log.info("Event details: "+event );
					log.info("Listener details: "+t.getA());
				}

				processEvent(t.getA(), t.getB(), event);
			}
			return;
		}
	}

	/**
	 * Skips the listener when its condition evaluates false; if evaluating the condition throws,
	 * the error is logged and the listener is still notified.
	 */
	private void processEvent(EventListener l, Condition condition, EventBase event){
		long now = System.nanoTime();

		if (condition!=null){
			try{
				if ( !ConditionUtil.evaluateCondition(condition, event) ){

					// Logged at most once per 60000 ms for each context id.
					if (LogUtil.shouldLogWithFrequency( getClass().getName()+"CC"+event.getContextId(), 60000) ){
						log.info("Event does not meet condition. Event processing aborted");
					}
					return;
				}
			}catch(Exception e){
				log.error("DefaultEventManagement. Error processing condition["+condition+"] in listener: "+l, e);
			}
		}

		long elapsed = TimeUnit.NANOSECONDS.toMillis(System.nanoTime()-now);

		if (elapsed>100){
			log.info("processed condition on event["+event.getType()+"] at listener["+l.getClass().getSimpleName()+"] with time: "+elapsed);
		}

		try{
			l.notify(event);

			// now now holds the whole call in milliseconds, condition evaluation included.
			now  = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - now);

			// Log event that takes more than 100 miliseconds to process
			if (now>100 && LogUtil.shouldLogWithTimeFrequency( l.hashCode()+ event.getType().getOrdinal(), 60*1000*10)){ // At most once every 10 minutes per listener and type
				log.info("Processed event["+event.getType()+"] at listener["+l.getClass().getSimpleName()+"] with time: "+now);
				log.info("Event: "+event.toString());
			}

			totalProcessed += now;

			stats.addMeasure( now );

		}catch(Exception e){
			log.error("DefaultEventManagement. Error processing event["+event+"] in listener: "+l, e);
			if ( log.isDebugEnabled() ) {
				log.debug("", e);
			}
		}
	}


	/**
	 * Creates an event object of the specified type. This method is intended to
	 * be a factory method to "configure" the specific type of event to be used
	 * within the system. It will create an instance of a object based on the
	 * class and type and return it. If the class is not properly handled by this
	 * factory null is returned.
	 * 
	 * @param clazz The event class to be created.
	 * @param type The type of the event being created.
	 */
	@Override
	public EventBase createEvent(Class clazz, EventBaseType type){
		Class implClass = null;

		// An interface is resolved through classMap, an enum type class through its enclosing
		// class, and any other class is used as given. For example, passing
		// SystemEvent.SystemEventType recurses with SystemEvent and then looks up its mapped
		// implementation.
		if (clazz.isInterface()){
			implClass = classMap.get(clazz);
		}else if (clazz.isEnum()){
			return createEvent(clazz.getEnclosingClass(), type);
		}
		else{
			implClass = clazz;
		}

		if (implClass==null){
			log.warn("DefaultEventManagement. createEvent() event class not found for: "+clazz );
			return null;
		}

		try{
			// Needs an accessible no-argument constructor; any failure is logged and null is
			// returned.
			EventBase event = (EventBase)implClass.newInstance();
			event.setType( type );

			return event;
		}catch(Exception e){
			log.error("DefaultEventManagement.createEvent() error instantiating event for: "+clazz+". Error message: "+e.getMessage());
			if ( log.isDebugEnabled() ) {
				log.debug("", e);
			}
		}

		return null;
	}

	/**
	 * Returns a map with available events, where the key is the event type and
	 * the value is the name of its type enum class.
	 */
	@Override
	public Map<EventBaseType, String> getAvailableEvents(){

		// A read-only view that still reflects later changes to types.
		return java.util.Collections.unmodifiableMap(types);
	}

	/**
	 * The main consumer of asynchQueue. Producers also poll it, but only to evict when it is full.
	 */
	private class EventDispatcher extends Thread{
		/**
		 * Set by shutdown() and checked once per cycle; the interrupt sent alongside it is what
		 * wakes a sleeping or waiting dispatcher.
		 */
		private boolean shutdown = false;

		public EventDispatcher(){
			super("AdvanNet.EventDispatcher");
		}

		/**
		 * Wait for a certain period of time and dispatch events to listeners.
		 */
		 @Override
		 public void run(){
			 EventBase event = null;
			 boolean exit = false;
			 // Start of the period that the work-load percentage in callback() is measured
			 // against.
			 startTime = System.currentTimeMillis();

			 try{
				 do{
					
					
					 if (shutdown){
						 return;
					 }

					 try{
						 // An interrupt here ends the thread at once, without draining events
						 // still queued.
						 Thread.sleep(sleepPeriod);
					 }catch(InterruptedException e){
						 return; // InterruptedExceptions are used as "exit"
					 }

					 // The loop repeats the wait after wakeups that leave the queue empty.
					 while (asynchQueue.size()==0 && !exit){


						 if (USE_JUC_LOCK){
							 queueLock.lock();
							 try{
								 // Checked again under the lock, so a signal sent after the
								 // check above is not missed.
								 if (asynchQueue.size()==0){
									 empty.await(); // Wait for signal
								 }

							 }catch(InterruptedException e){
								 // Draining continues; the do-while loop ends after this batch.
								 exit = true; // Avoid reentrancy - Exit after finishing processing objects
							 }finally{
								 queueLock.unlock();
							 }
						 }else {
							 synchronized(asynchQueue){
								 try{
									 if (asynchQueue.size()==0){
										 asynchQueue.wait();
									 }
								 }catch(InterruptedException e){
									 exit = true; // Avoid reentrancy - Exit after finishing processing objects
								 }
							 }
						 }
					 }

					 try{
						 // Keeps polling until the queue is empty, including events added during
						 // the drain.
						 while ((event = asynchQueue.poll()) != null)  { // Process while event!=null
							 processEventSynch(event);
						 }
					 }catch(Exception e){
						 log.error("DefaultEventManagement.EventDispatcher() error dispatching event : "+event, e);
					 }
				 }while(!exit);
			 }catch(OutOfMemoryError e){
				log.error(e.getMessage(), e);
				System.exit(45);
			}
		 }
	}

	@Override
	public void shutdown(){
		if ( log.isDebugEnabled() ) {
			log.info("Shutting event management system...");
		}
		if (dispatcher!=null){
			// The interrupt wakes the dispatcher from its sleep or wait, and the flag stops it at
			// the top of the next cycle.
			dispatcher.shutdown = true;
			dispatcher.interrupt();
		}

		for ( EventListener l : listenersSet ){
			l.shutdown();
		}
	}

	/**
	 * The eight $ placeholders are filled in order by indexes 0 to 7 in callback().
	 */
	String templateContent = "[STATS] In events: $ ($ events/s). Listener calls: $. Min $ ms, Max $ ms, Avg: $ ms. Work load: $ %. Total queued objects: $";
	TemplateInstance<DefaultEventManagement> template = TemplateUtil.compile( templateContent );
	@Override
	public boolean callback(CronHandler handler){
		
		// For each placeholder index, the lambda writes the value as ASCII and returns the number
		// of bytes written; any other index writes '?' and returns 1.
		log.info(template, (index, exportable, os ) ->{
		    if ( index==0 ){
		        return ByteUtil.exportAsASCII( inThroughput.getTotal(), os );
		    }else
		    if ( index==1 ){
		        return ByteUtil.exportAsASCII( MathUtil.roundTwoDecimals( inThroughput.getThroughput() ), os );
		    }else
		    if ( index==2 ){
		        return ByteUtil.exportAsASCII( (int)stats.getSamples(), os );
		    }else
		    if ( index==3 ){
		        return ByteUtil.exportAsASCII( stats.getMin(), os );
		    }else
		    if ( index==4 ){
		        return ByteUtil.exportAsASCII( stats.getMax(), os );
		    }else
		    if ( index==5 ){
		        return ByteUtil.exportAsASCII( MathUtil.roundTwoDecimals( stats.getAvg() ), os );
		    }else
            if ( index==6 ){
                // Listener time divided by the dispatcher's elapsed time, times 100. For example,
                // 500 ms of listener work over 10000 ms gives 5.0.
                return ByteUtil.exportAsASCII( MathUtil.roundTwoDecimals( totalProcessed/(float)(System.currentTimeMillis()-startTime)*100 ), os );
            }else
        	if ( index==7 ){
				return ByteUtil.exportAsASCII( asynchQueue.size(), os );
			}
            
		    os.write( '?' );
		    return 1;
		},this);
		
		return true;
	}

	/**
	 * Queues one system event 100000000 times through a bare instance without onInit, then prints
	 * the elapsed time and how many events were dropped. println prints the char array as its
	 * characters and the other arrays as type and hash strings.
	 */
	public static void main(String[] args){
		byte[] bb = new byte[]{1};
		char[] cc = new char[]{'1','2'};
		short[] ss = new short[]{1};
		int[] ii = new int[]{1};
		Integer[] iii = new Integer[]{1};

		System.out.println( bb );
		System.out.println( cc );
		System.out.println( ss );
		System.out.println( ii );
		System.out.println( iii );

		try{
			DefaultEventManagement em = new DefaultEventManagement();
			em.maxQueueSize = 2048;
			em.asynchQueue = new MpmcArrayQueue<EventBase>(em.maxQueueSize); // Multiple producer, Multiple Consumer - Array backed
			em.dispatcherSleepTime = 50;
			
			long ITERATIONS = 100000000L;

			EventBase eb = new DefaultSystemEvent();
			eb.setType( SystemEvent.SystemEventType.SYSTEM_10MINUTE_TIMER );

			System.out.println("START TEST");
			long now = System.nanoTime();

			long i;
			for (i=0; i<ITERATIONS;i+=1){
				em.queueEvent(eb, null);
			}

			now = System.nanoTime()-now;

			System.out.println("TOTAL: "+i+" time: "+(now/1000000)+" ms. Time/iteration: "+(now/ITERATIONS)+" ns/cycle");
			System.out.println(" LOST "+em.lostEvents.get()+" % "+(((double)em.lostEvents.get()/ITERATIONS)*100));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
}
