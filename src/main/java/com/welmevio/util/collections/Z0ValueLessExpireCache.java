/*
 * Keeps a set of keys, each with its own lifetime in nanoseconds, in an open-addressing table with
 * linear probing and a parallel {start, ttl} array. A key counts as present while its ttl is
 * nonzero and the time since start is within it. Instances come from Builder. Once size passes
 * loadFactor times the table length, an insert makes removeExpired rebuild the table without
 * expired keys, doubling it when fewer than two thirds had expired, up to maxCapacity, where the
 * set is cleared or an exception is thrown. contains prunes an expired key it finds, and remove
 * uses backward-shift compaction.
 */
package com.welmevio.util.collections;

import com.welmevio.util.AssertUtil;
import com.welmevio.util.ByteUtil;
import com.welmevio.util.MathUtil;
import com.welmevio.util.hashing.HashUtil;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import net.dramerio.util.CacheException;
import net.dramerio.util.DateUtil;

import org.agrona.BitUtil;

/**
 * ValueLess expire cache
 *
 */
public class Z0ValueLessExpireCache<K> {
	
	public static final int DEFAULT_INITIAL_CAPACITY = 1024;
	public static final int DEFAULT_MAX_CAPACITY = 16384;
	public static final float DEFAULT_LOAD_FACTOR = 0.5f;
	public static final long DEFAULT_TTL_NS = TimeUnit.SECONDS.toNanos(60);
	
	/**
	 * Counts stored keys, expired ones included until they are pruned or dropped by a rehash.
	 */
	private int size;
	private Object[] keys;
	private long[][] ts;
	
	private final long defTTLNs;
	
	/**
	 * Table length times loadFactor, e.g. 1024 * 0.5 = 512; each rehash recomputes it.
	 */
	private int resizeThreshold;
	private final float loadFactor;
	/**
	 * Compared with the table length, not with size.
	 */
	private int maxCapacity;
	/**
	 * When set, reaching maxCapacity empties the set instead of throwing IllegalStateException.
	 */
	private boolean clearOnMaxCapacity;
	
	private Z0ValueLessExpireCache(int startCapacity,int maxCapacity,boolean clearOnMaxCapacity,
			long ttlNs,float loadFactor) {
		AssertUtil.assertGreaterThan(ttlNs, -1L);
		
		this.size = 0;
		// Rounded up to a power of two so that hash & (length - 1) selects a slot.
		int capacity  = BitUtil.findNextPositivePowerOfTwo(startCapacity);
		this.resizeThreshold = (int)((capacity) * loadFactor);
		this.keys = new Object[capacity];
		this.ts = new long[capacity][2];
		Arrays.fill(keys,null);
		this.defTTLNs = ttlNs;
		this.loadFactor = loadFactor;
		this.maxCapacity = maxCapacity;
		this.clearOnMaxCapacity = clearOnMaxCapacity;
		
		System.out.println("Z0ValueLessExpireCache() startCapacity["+capacity+"]" + " maxCapacity["+maxCapacity+
				"] clearOnMaxCapacity["+clearOnMaxCapacity+"]"+" ttlNs["+ttlNs+"]"+" LoadFactor["+loadFactor+"]");
	}
	

	public static class Builder<K> {
		
	
		private int initialCapacity = DEFAULT_INITIAL_CAPACITY;
		private int maxCapacity = DEFAULT_MAX_CAPACITY;
		private boolean clearOnMaxCapacity;
		
		private long ttlNs = DEFAULT_TTL_NS;
		private float loadFactor = DEFAULT_LOAD_FACTOR;
		
		public Z0ValueLessExpireCache<K> build(){
			return new Z0ValueLessExpireCache<K>(initialCapacity, maxCapacity, clearOnMaxCapacity, ttlNs, loadFactor);
		}

		public Builder<K> withInitialCapacity(int startCapacity) {
			this.initialCapacity = MathUtil.limit(startCapacity,DEFAULT_INITIAL_CAPACITY, DEFAULT_MAX_CAPACITY);
			return this;
		}			
	
		public Builder<K> withMaxCapacity(int maxCapacity) {
			this.maxCapacity = MathUtil.limit(maxCapacity,DEFAULT_INITIAL_CAPACITY, DEFAULT_MAX_CAPACITY);
			return this;
		}
		
		public Builder<K> clearOnMaxCapacity(boolean clearOnMaxCapacity) {
			this.clearOnMaxCapacity = clearOnMaxCapacity;
			return this;
		}

		public Builder<K> withTTLNS(long ttlNs) {
			this.ttlNs = ttlNs;
			return this;
		}
		
		public Builder<K> withLoadFactor(float loadFactor) {
			this.loadFactor = loadFactor;
			return this;
		}
	}
	
	
	public boolean add(K key) {
		return add(key,this.defTTLNs);
	}
	
	/**
	 * Returns true when the key was new or took over an expired slot. Returns false when the key
	 * already existed, in which case its start and ttl are refreshed even if it had expired, or
	 * when all keys.length probed slots were occupied.
	 */
	public boolean add(K key,long ttlNs) {
		
		final int mask = keys.length - 1;
		final Object[] keys = this.keys;
		final long[][] ts= this.ts;
		int index = (int)(HashUtil.hash(key) & mask);
		int counter = keys.length;
		int dead = -1;
		
		// The counter bounds the probe to keys.length slots; it reaches -1 only when every probed
		// slot was occupied, which marks the table as full below.
		while (keys[index] != null && counter-- > 0){
			
			if(equals(keys[index],key)) {
				ts[index][0] = System.nanoTime(); //We update arrival time on existing values.
				ts[index][1] = ttlNs;
				return false;
			}
			
			//Dead entries are overwritten to avoid rehashing or creating too long chains; the first
			//one is kept for the key unless the key is found further on.
			if (dead == -1 && (ts[index][1] == 0 || (System.nanoTime() - ts[index][0]) > ts[index][1])) { //Dead entry
				dead = index;
			}
			index = next(index, mask);
		}
		// Taking a dead slot leaves size unchanged, because the dead key was still counted, so no
		// threshold check is needed.
		if (dead != -1){
			keys[dead] = key;
			ts[dead][0] = System.nanoTime();
			ts[dead][1] = ttlNs;
			return true;
		}
		
		if (counter < 0){ //Full
			return false;
		}

		keys[index] = key;
		ts[index][0] = System.nanoTime();
		ts[index][1] = ttlNs;
		size++;
		// E.g. with 1024 slots and load factor 0.5, the 513th stored key triggers removeExpired.
		if (size > resizeThreshold){
			removeExpired();
		}
		return true;
	}

	/**
	 * Byte arrays compare by content, and an array never equals a non-array.
	 */
	private boolean equals(Object o1,Object o2){
		if (o1 instanceof byte[]){
			if (!(o2 instanceof byte[])){
				return false;
			}
			return ByteUtil.isEquals((byte[])o1, (byte[])o2);
		}
		return o1.equals(o2);
	}
	/**
	 * Makes no expiry check, so it returns true for an expired key that is still stored.
	 */
	public boolean remove(K key) {
		final int mask = keys.length - 1;
		final Object[] keys = this.keys;
		int index = (int)(HashUtil.hash(key) & mask);
		int counter = keys.length;

		while (keys[index] != null && counter-- > 0){
			if (equals(keys[index],key)) {
				removeEntry(index,true);
				return true;
			}
			index = next(index, mask);
		}

		return false;
	}
	private static int next(int index, int mask) {
		return (index + 1) & mask;
	}
	/**
	 * Backward-shift deletion, the same as in the value cache, with only keys and timestamps
	 * moving.
	 */
	private void compactChain(int deleteIndex) {
		
		final Object[] keys = this.keys;
		final int mask = keys.length - 1;
		int index = deleteIndex;
		for (;;){
			index = next(index, mask);
			if (keys[index] == null){
				return;
			}
			
			int hash = (int)(HashUtil.hash(keys[index]) & mask);
			if ((index < hash && (hash <= deleteIndex || deleteIndex <= index)) || 
					(hash <= deleteIndex && deleteIndex <= index)) {
				keys[deleteIndex] = keys[index];
				ts[deleteIndex][0] = ts[index][0];
				ts[deleteIndex][1] = ts[index][1];
				
				keys[index] = null;
				deleteIndex = index;
			}
		}
	}
	
	public boolean addIfAbsent(K key) throws CacheException {
		return addIfAbsent(key,this.defTTLNs);
	}
	
	public boolean addIfAbsent(K key, long ttlNs) {
		return addIfAbsent(key,ttlNs,false);
	}
	
	/**
	 * Returns true when the key was absent or expired and is now stored or revived with ttlNs, and
	 * false when it is live or the table is full; updateArrival also restarts a live key's
	 * lifetime.
	 */
	public boolean addIfAbsent(K key, long ttlNs,boolean updateArrival) {

			final int mask = keys.length - 1;
			final Object[] keys = this.keys;
			final long[][] ts = this.ts;
			int index = (int)(HashUtil.hash(key) & mask);
			int counter = keys.length;

			while (keys[index] != null && counter-- > 0){
				final long now = System.nanoTime();
				if (equals(keys[index],key)) {
					// A ttl of 0 always counts as expired.
					if (ts[index][1] == 0 || (now - ts[index][0]) > ts[index][1]){
						ts[index][0] = now;
						ts[index][1] = ttlNs;
						return true;
					} else {
						if (updateArrival) {
							ts[index][0] = now;
							ts[index][1] = ttlNs;
						}
						return false;
					}

				}

				index = next(index, mask);
			}

			if (counter < 0){ //Full
				return false;
			}

			keys[index] = key;
			ts[index][0] = System.nanoTime();
			ts[index][1] = ttlNs;
			size++;
			if (size > resizeThreshold){
				removeExpired();
			}

			return true;
	}

	/**
	 * Removes expired entries. If there is not enough space, increases capacity.
	 */
	private void removeExpired(){
		int total = keys.length;
		int currentSize = size;
		rehash(total);
		
		int expired = currentSize - size;
		System.out.println("Z0ValueLessExpireCache() Current size: " + currentSize + " Removed expired: " + expired);
		if (expired < currentSize * 2 / 3) { // Less than two thirds expired. Increase capacity.
			increaseCapacity();
		}
	}

	private void increaseCapacity(){
		// Compares the table length with maxCapacity, so a table at the limit either clears or
		// throws instead of growing.
		if(keys.length >= maxCapacity) {
			if (clearOnMaxCapacity){
				System.out.println("Z0ValueLessExpireCache() clearOnMaxCapacity executed, cache cleared. maxCapacity["+maxCapacity+"] Size: "+size);
				clear();
				return;
			} else {
				throw new IllegalStateException("Capacity reached maxCapacity["+maxCapacity+"] size="+size);
			}
		}

		// A shift past 2^30 gives a negative int, which is rejected.
		int newCapacity = this.keys.length << 1;
		if(newCapacity < 0){
			throw new IllegalStateException("Max capacity reached at size=" + size);
		}

		rehash(newCapacity);
	}

    /**
     * Builds new arrays of newCapacity and reinserts each live key with its start and ttl kept. An
     * expired key goes through removeEntry without compaction, which only lowers size, because the
     * old arrays are replaced afterwards.
     */
    private void rehash(int newCapacity) {
		int mask = newCapacity - 1;
		resizeThreshold = (int)((newCapacity) * loadFactor);
		int currentSize = size;
		Object[] tempKeys = new Object[newCapacity];
		long[][] tempTs = new long[newCapacity][2];
		long now = System.nanoTime();
		
		for (int i =0, total = keys.length; i < total; i++){
		
			Object	key = this.keys[i];
			long t0 =    this.ts[i][0];
			long t1 =    this.ts[i][1];
			if (key != null && t1 != 0 && (now - t0) < t1){
				int newHash;
				// Probes to the first free slot; one always exists, because live keys number at
				// most the old length and newCapacity is never smaller.
				for (newHash = (int)(HashUtil.hash(key) & mask);null != tempKeys[newHash];newHash = next(newHash,mask));
				tempKeys[newHash] = key;
				tempTs[newHash][0] = t0;
				tempTs[newHash][1] = t1;
			} else if (key != null){
				removeEntry(i,false);
			}	
		}
		
	
		keys = tempKeys;
		ts = tempTs;
		
		System.out.println("[Z0ValueLessExpireCache][" + DateUtil.toNiceDateString("yyyyMMdd.HHmmss.SSS") + "] Z0() Rehashed to "+newCapacity + " . Initial size: " + currentSize + " Final size: " + size);
    }
	
	/**
	 * An expired match is removed with compaction and reported as absent.
	 */
	public boolean contains(K key) {
		final int mask = keys.length - 1;
		final Object[] keys = this.keys;
		final long[][] ts = this.ts;
		int index = (int)(HashUtil.hash(key) & mask);
		int counter = keys.length;

		while (keys[index] != null && counter-- > 0){
			if (equals(keys[index],key)) {
				
				if (ts[index][1] != 0 && (System.nanoTime() - ts[index][0]) <= ts[index][1]){
					return true;
				} else {
					removeEntry(index,true);
				}
				return false;
			}

			index = next(index, mask);
		}
		return false;
	}
	/**
	 * Returns false for an empty slot, leaving size untouched, so dropping a slot twice cannot
	 * undercount.
	 */
	private boolean removeEntry(int index,boolean compactChain){
		if (keys[index] != null){
			keys[index] = null;
			if (compactChain){
				compactChain(index);
			}
			size--;
			return true;
		}
		return false;
	}

	public int size() {
		return size;
	}
	public boolean isEmpty() {
		return size == 0;
	}

	public int capacity() {
		// Returns half the table length, e.g. 512 for 1024 slots, which matches the threshold at
		// the default load factor of 0.5.
		return this.keys.length >>> 1;
	}
	
	/**
	 * Keeps the table length and resizeThreshold; timestamps stay, but every reader checks the key
	 * first.
	 */
	public void clear() {
		Arrays.fill(keys,null);
		size =0;
	}
	
	@Override
	public String toString() {
		return AssertUtil.notImplemented();
		
	}

	public long getDefaultLife() {
		return defTTLNs;
	}
		
}
