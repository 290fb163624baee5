package com.welmevio.util;

import java.io.PrintStream;

import jdk.internal.vm.annotation.Contended;

/*
 * This class is not threadsafe.
 */
@Contended
public class ThroughputX {
	
	
	
	/*
	 * Time window of this Throughput. This is the amount of time that the class is going to hold
	 * the hits. For instance, if this window time is ten seconds, this class is going to count
	 * all the hits for the last 10 secs. 
	 */
	private  long windowTime;
	
	/*
	 * Minimum time between two recounts of the hits in the window
	 */
	private  long resolution;
	
	
	/*
	 * Accumulator
	 */
	private  long counter=0;
	
	private long total=0;
	
	private long lastChecked=-1;
	
	private CyclicArrayLong array;

	
	
	private ThroughputX(int windowTimeMs, int resolutionMs, int maxThroughputSec){
		
		if(windowTimeMs<1)
			throw new IllegalArgumentException("WRONGWINDOWTIME_"+windowTimeMs);
		
		if(resolutionMs<1)
			throw new IllegalArgumentException("WRONGRESOLUTION_"+resolutionMs);
		
		
		// Both are stored in nanoseconds to match System.nanoTime differences. Multiplying by a
		// long literal avoids int overflow.
		this.windowTime = windowTimeMs * 1000000L;
		this.resolution = resolutionMs * 1000000L;
		// One slot per hit allowed in a window. For example, 1000 ms at 500 per second gives 500
		// slots. The product is int arithmetic, truncated by /1000.
		this.array = new CyclicArrayLong(windowTimeMs * maxThroughputSec/1000);

	};
	
	/**
	 * Creates a throughput meter
	 * @param windowTimeMs
	 * @param resolutionMs
	 * @param maxThroughputSec
	 * @return
	 */
	public static ThroughputX getThroughput(int windowTimeMs, int resolutionMs, int maxThroughputSec){
		return new ThroughputX(windowTimeMs, resolutionMs, maxThroughputSec);
	}
	
	
	public static ThroughputX getThroughput(int windowTimeMs){
		// The defaults are 500 ms resolution and 1000 hits per second.
		return new ThroughputX(windowTimeMs, 500, 1000);
	}

	public long getTimeWindowNs() {
	    return this.windowTime;
    }

	public void clear() {
		this.array.clear();
		this.total = 0;
		this.lastChecked = -1;
	}

	public void hit(){
		this.total++;
		this.array.add(System.nanoTime());
	}
	
	public void hit(int load) {
		// Each hit gets its own timestamp. A load of zero or less records nothing.
		while (load-- > 0) {
			hit();
		}
	}

	/**
	 * Returns the total of this throughput
	 * @return
	 */
	public long getTotal(){
		//never will be a negative throughput
		return this.total & Long.MAX_VALUE;
	}
	
	
	public double getThroughput(){
						
		final long now = System.nanoTime();
		
		// Recounts at most once per resolution period. In between, the cached counter is reused.
		if(now-this.lastChecked>this.resolution){
			this.check(now);
		}
		
		// Hits per second. For example, 500 hits in a 2000 ms window give 250.0.
		return (double)this.counter/(this.windowTime/1000000000.0);
	}
	/*
	 * Recounts the hits that fall within the time window
	 */
	private void check(final long now){
		
		this.counter = 0;
	
		int n = Math.min(this.array.getMaxSize(), this.array.getSize());
		for(int i=0;i<n;i++){
			
			long l = this.array.get(-i);
			
			// Stops at the first empty (0) or out-of-window slot, so this relies on visiting
			// timestamps from newest to oldest.
			if(l==0 || now-l>this.windowTime) break;
				
			this.counter++;
		}
		
		this.lastChecked = System.nanoTime();
	}
	

	public static void main(String[] args) {


	try{
		
		long l = Long.MAX_VALUE;
		
		System.out.println("last positive: " + l);

		System.out.println("last positive: " + ++l);

		System.out.println("last positive: " + (l++ & Long.MAX_VALUE));

		System.out.println("last positive: " + (l++ & Long.MAX_VALUE));

		ThroughputX t = ThroughputX.getThroughput(1000, 20,500);
				
		for(int i=0;i<1000;i++) {
			
			t.hit();
			Thread.sleep(5);
			System.out.println(t.getThroughput() + " " + t.total);
			
		}
		for(int i=0;i<1000;i++) {
			Thread.sleep(5);
			System.out.println(t.getThroughput() + " " + t.total);
			
		}

		
	}catch(Exception e){
		e.printStackTrace();
	}

	}
	

}
