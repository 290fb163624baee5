package com.welmevio.util;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Counts hits in a sliding time window: each hit's nanoTime timestamp goes into q, and check
 * removes entries older than windowTime, decrementing counter for each one removed.
 */
public class Throughput {

	private long windowTime;
	private long resolution;
    private long counter = 0;
    private long total = 0;
    /**
     * Time of the last pruning pass; pruning is skipped until more than resolution has passed
     * since it.
     */
    private long lastChecked = -1;
    private Queue<Long> q = new ConcurrentLinkedQueue<Long>(); 
    
    /**
     * Both durations must be at least 1 ms; multiplying by 1,000,000 turns 1000 ms into
     * 1,000,000,000 ns.
     */
    private Throughput(long windowTimeMs, long resolutionMs){
    	if (windowTimeMs<1){
    		throw new IllegalArgumentException("WRONGWINDOWTIME_"+windowTimeMs);
    	}
    	if (resolutionMs<1){
    		throw new IllegalArgumentException("WRONGRESOLUTION_"+resolutionMs);
    	}
    	// stored in nanoseconds
    	this.windowTime = windowTimeMs*1000000;
    	this.resolution = resolutionMs*1000000;
    }
    
    public static Throughput getThroughput(long windowTimeMs, long resolutionMs){
    	return new Throughput(windowTimeMs, resolutionMs);
    }
    public static Throughput getThroughput(long windowTimeMs){
    	return new Throughput(windowTimeMs, 100);
    }
    public void clear(){
        q.clear();
        counter = 0;
        total = 0;
        check(System.currentTimeMillis());
    }
    public void hit(){
    	counter++;
    	// total is reset only by clear, so it counts every hit since creation or the last clear.
    	total++;
        long now = System.nanoTime();
        q.add(now);
        // Pruning runs at most once per resolution period, so counter can still include hits up to
        // one resolution older than the window.
        if (now-lastChecked>resolution){
        	check(now);
        }
    }
    public void hit(int load){
    	while (load-- > 0){
    		hit();
    	}
    }
    public long getTotal(){
    	return total;
    }
    public double getThroughput(){
        long now = System.nanoTime();
        if (now-lastChecked>resolution){
        	check(now);
        }
        // Hits per second: 200 hits in a 1000 ms window give 200 / 1.0 = 200.0.
        return (double)counter/(windowTime/1000000000.0);
    }
    private void check(long now){ 
    	
    	Long i = null;
    	
        // Timestamps are queued in order, so stopping at the first in-window entry leaves only
        // in-window ones.
        while ((i = q.peek()) != null && (now - i) > windowTime) {
        	q.poll();
            counter--;
        }
        lastChecked = System.nanoTime();
    }
    
    public static void main(String[] args){
		try {
			// Hits about every 5 ms for 1000 rounds, then keeps only reading as the hits fall out
			// of the 1 s window.
			Throughput t = getThroughput(1000, 20);
	    	for (int i=0; i<1000; i++){
	    		t.hit();
	    		Thread.sleep(5);
	    		System.out.println(t.getThroughput()+" "+t.counter);
	    	}
	    	for (int i=0; i<1000; i++){
	    		Thread.sleep(5);
	    		System.out.println(t.getThroughput()+" "+t.counter);
	    	}
		} catch (Exception e) {
			e.printStackTrace();
		}

    }

}
