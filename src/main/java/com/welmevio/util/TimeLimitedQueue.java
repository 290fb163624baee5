/*
 * Keeps a concurrent FIFO queue whose elements expire a set number of milliseconds after they are
 * added. Each add or offer records the element's insertion time and its allowed wait in a side map
 * keyed by the element. The retrieval methods check the head against that record, silently discard
 * expired heads, and return the first fresh one. Elements with no record are treated as never
 * expiring.
 */
package com.welmevio.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import net.dramerio.util.ConfigurationHelper;

public class TimeLimitedQueue<E> extends ConcurrentLinkedQueue<E>{

	
	/**
	 * Read once from the global configuration; when true, remove, poll and element print each
	 * discarded item.
	 */
	private static boolean debug = ConfigurationHelper.getGlobal().getBooleanX("com.welmevio.queue.Debug", "com.welmevio.queue.Debug", false);
	
	private static final long serialVersionUID = 1L;

	
	
	
	/**
	 * Equal elements share one entry, so re-adding an element overwrites its timestamp, and once
	 * one copy is taken the other has no entry and never expires.
	 */
	private Map<E, TimeLimitedQueueHolder> map = Collections.synchronizedMap(new HashMap<E,TimeLimitedQueueHolder>());
	
	private long defaultQueueMaxWaitTime;
	/**
	 * Zero or negative disables the size cap; the one-argument constructor passes -1.
	 */
	private int maxSize;
	
	public TimeLimitedQueue(long maxWaitTime) {
		this(maxWaitTime, -1);
	}
	/**
	 * Constructor
	 * @param queueMaxWaitTime in millis - time after which queued items expire
	 */
	public TimeLimitedQueue(long queueMaxWaitTime, int maxSize) {
		
		this.defaultQueueMaxWaitTime = queueMaxWaitTime;
		this.maxSize = maxSize;
		
	}
	
	public void setMaxWaitTime(long newMaxWaitTime) {
		defaultQueueMaxWaitTime = newMaxWaitTime;
	}
	
	public void setMaxSize(int newMaxSize) {
		maxSize = newMaxSize;
	}
	
	public boolean add(E e, long waitTime) {

		// At the cap, peek first drops expired heads, so a full queue of stale items can still
		// accept the new element.
		if (maxSize > 0 && size() >= maxSize) {
			peek();	
			if (size() >= maxSize)
				return false;
		}
			
		// The record is stored before the element is enqueued, so a consumer that takes it at once
		// already sees its deadline.
		map.put(e, new TimeLimitedQueueHolder(System.nanoTime(), waitTime));
		return super.offer(e);	
	}
	
	/**
	 * Adds object to queue for defaultQueueMaxWaitTime
	 */
	@Override
	public boolean add(E e) {
		return add(e, defaultQueueMaxWaitTime);
	}
	
	public boolean offer(E e, long maxWaitTime) {
		
		if (maxSize > 0 && size() >= maxSize) {
			peek();	
			if (size() >= maxSize)
				return false;
		}
		
		map.put(e, new TimeLimitedQueueHolder(System.nanoTime(), maxWaitTime));
		
		return super.offer(e);
	}

	/**
	 * Offer object to queue for defaultQueueMaxWaitTime
	 */
	@Override
	public boolean offer(E e) {
		return offer(e, defaultQueueMaxWaitTime);
	}
	
	@Override
	public E remove() {
		
		// Each pass discards one expired head; super.remove throws NoSuchElementException once the
		// queue is empty.
		for (;;) {
		E e = super.remove();

		TimeLimitedQueueHolder holder = map.get(e);
		
		if (holder == null) {
			map.remove(e);
			return e;
		}
		
		// Fresh while elapsed time is strictly less than the limit: with 100 ms (100,000,000 ns),
		// an item checked exactly 100 ms after insertion is expired.
		if (System.nanoTime() - holder.nanos < holder.maxWaitNanos) {
			map.remove(e);
			return e;
		}

		if (debug) System.out.println("TimeLimitedQueue.remove() Removed item: " + e);
		map.remove(e);
		
		}
	}

	@Override
	public E poll() {
		
		for (;;) {
		// On an empty queue e is null, the map holds no null key, and null is returned.
		E e = super.poll();

		TimeLimitedQueueHolder holder = map.get(e);
		
		if (holder == null) {
			map.remove(e);
			return e;
		}
		
		if (System.nanoTime() - holder.nanos < holder.maxWaitNanos) {
			map.remove(e);
			return e;
		}

		if (debug) System.out.println("TimeLimitedQueue.poll() Removed item: " + e);
		map.remove(e);
		
		// Each pass discards one expired head, until a fresh element or null is found.
		}
		
	}

	@Override
	public E element() {
		
		for (;;) {
		E e = super.element();
		
		TimeLimitedQueueHolder holder = map.get(e);

		// no expiry tracked for this item
		if (holder == null) {
			return e;
		}
		
		if (System.nanoTime() - holder.nanos < holder.maxWaitNanos) {
			return e;
		}

		// The expired head is dropped; the value super.remove returns may differ from e if another
		// thread took the head meanwhile, so its entry is removed as well.
		map.remove(e);
		if (debug) System.out.println("TimeLimitedQueue.element() Removed item: " + e);

		e = super.remove();
		map.remove(e);	

		}
	}
	
	@Override
	public E peek() {
		
		for (;;) {
		E e = super.peek();
	
		TimeLimitedQueueHolder holder = map.get(e);
		
		// no expiry tracked for this item
		if (holder == null) {
			return e;
		}
		
		if (System.nanoTime() - holder.nanos < holder.maxWaitNanos) {
			return e;
		}

		System.out.println("TimeLimitedQueue.peek() Removed item: " + e);
		map.remove(e);
		
		e = super.remove();
		map.remove(e);
		
		}
	}

	
	private static class TimeLimitedQueueHolder {
		
		long nanos;
		long maxWaitNanos;
		
		/**
		 * The limit arrives in milliseconds and is stored in nanoseconds to match System.nanoTime.
		 */
		private TimeLimitedQueueHolder(long nanos, long maxWaitMillis) {
			this.nanos = nanos;
			this.maxWaitNanos = TimeUnit.MILLISECONDS.toNanos(maxWaitMillis);
		}
	}
	
	
	/**
	 * Demo: one producer adds every millisecond while the consumer serves every 15 ms, so with a
	 * 100 ms expiry and a cap of 100 most items expire unserved.
	 */
	public static void main(String[] args) {
		
		try{
			
			String large = "ljkdf lgkjds glksdjg lksdjhgsdlfkjhgsdlkjghdfksjhgiwu4eytc98cy794827yb6ieuwyvbhe87y6hn428iv6777483dfklhjsdnlkjghdfnklghgnhujkhgdjfkhgyubweriouhgdliutyw4oiyvboiweut ybweiutbweiurvbiutw beiut yvwbeuritwreytvkwuhretviwxruyvwbiruyvbwierutw nveirutyvwbetiuwyvbektiywuieywbeituw yvbetiuwyvbetiu vwyebtvw uiey";
			
			final TimeLimitedQueue<String> q = new TimeLimitedQueue<String>(100, 100);
			
			long start = System.nanoTime();
			
			
			
			new Thread(){
				 public void run(){
					
					 int counter=0; 
					while(true){
						q.add(""+(counter++));
						try {
							Thread.sleep(1);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					 
				 }
			 }.start();
								 
			while(true){
				String tmp = null;
				System.out.println("qeue size: " + q.size());
				tmp = q.poll();
				if(tmp != null){
					try {
						System.out.println("Serving: " + tmp);
						Thread.sleep(15);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}				 
			 }
			
		}catch(Exception e){
			e.printStackTrace();
		}
		

	}

}
