/*
 * Maps keys to values, each entry with its own lifetime in nanoseconds, in one open-addressing
 * table with linear probing. The table length is maxCapacity rounded up to a power of two.
 * Parallel arrays hold each slot's key, its value and a {start, ttl} pair. An entry is live while
 * ttl is nonzero and System.nanoTime() minus start is at most ttl. Expired entries stay in the
 * table, and are counted in size, until a lookup, an iteration, a key-set count or the sweep after
 * an insert meets them; removal then shifts later chain members back so that probing never stops
 * early at a hole.
 */
package com.welmevio.util.collections;

import com.welmevio.util.AssertUtil;
import com.welmevio.util.ByteUtil;
import com.welmevio.util.hashing.HashUtil;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import net.dramerio.util.CacheException;
import net.dramerio.util.StringUtil;
import net.dramerio.util.ValueCache;

import org.agrona.BitUtil;

public class Z0ValueExpireCache<K,V> implements ValueCache<K, V>{
	public static final int DEFAULT_INITIAL_CAPACITY = 1024;
	
	/**
	 * Counts occupied slots, including expired entries not yet removed, so it can be larger than
	 * the number of live entries.
	 */
	private int size = 0;
	private Object[] keys;
	private Object[] values;
	/**
	 * Per slot, [0] is the System.nanoTime() of the last write and [1] the lifetime; clear()
	 * leaves these as they are, and every reader checks the slot's key first.
	 */
	private long[][] ts;
	
	private final long defTTLNs;
	
	/**
	 * One shared instance: each KeySet.iterator() call resets and returns it, so starting a new
	 * iteration restarts any iteration in progress.
	 */
	private final Z0ValueExpireCache<K,V>.KeyIterator<K> keyIterator;
	/**
	 * Size at which put sweeps for an expired entry and above which putIfAbsent fails early; the
	 * table can be longer, e.g. 1000 gives 1024 slots.
	 */
	private final int maxCapacity;
	private Z0ValueExpireCache<K,V>.KeySet keySet;
	public Z0ValueExpireCache(long ttlNs) {
		this(DEFAULT_INITIAL_CAPACITY,ttlNs);
	}
	
	public Z0ValueExpireCache(int maxCapacity,long ttlNs) {
		// Rounds up so that hash & (length - 1) picks a slot, e.g. 1000 becomes 1024 and 1024
		// stays 1024.
		int capacity  = BitUtil.findNextPositivePowerOfTwo(maxCapacity);
		keys = new Object[capacity];
		values = new Object[capacity];
		ts = new long[capacity][2];
		this.defTTLNs = ttlNs;
		this.maxCapacity = maxCapacity;
		keyIterator = new KeyIterator<K>();
		keySet = new KeySet();
	}
	
	@Override
	public int size() {
		return size;
	}
	@Override
	public boolean isEmpty() {
		return size == 0;
	}
	
	/**
	 * Compares byte arrays by content, because arrays have identity equals; the type of the first
	 * argument decides which comparison runs.
	 */
	private boolean equals(Object o1,Object o2){
		if (o1 instanceof byte[]){
			return ByteUtil.isEquals((byte[])o1, (byte[])o2);
		}
		return o1.equals(o2);
	}
	
	/**
	 * Wraps past the last slot, e.g. with mask 15 next(15) is 0.
	 */
	private static int next(int index, int mask){
		return (index + 1) & mask;
	}
	
	@Override
	public boolean containsKey(Object key){
		return getIndex(key) != -1;
	}
	
	/**
	 * The first matching key ends the probe: if it has expired, it is removed with compaction and
	 * -1 is returned, so a plain read can lower size and move other entries.
	 */
	private int getIndex(Object key){
		
		Object[] keys = this.keys;
		long[][] ts = this.ts;
		int mask = keys.length - 1;
		int index = (int)(HashUtil.hash(key) & mask);
		final int start = index;
		
		while (keys[index] != null) {
			if (equals(keys[index],key)) {
				if (ts[index][1] != 0 &&  (System.nanoTime() - ts[index][0]) <= ts[index][1]){
					return index;
				} else {
					removeEntry(index, true);
					return -1;
				}
			}
			index = next(index, mask);
			if (index == start) { // back at the start: a full table holds no such key
				break;
			}
		}
		return -1;
	}
	
	private void removeEntry(int index,boolean compactChain) {
		keys[index] = null;
		values[index] = null;
		if (compactChain){
			compactChain(index);
		}
		size--;
	}
	@Override
	public boolean containsValue(Object value) {
		boolean found = false;
		if (null != value){
			for (int i = 0;i < values.length;i++){
				// The key check skips empty slots; an expired value that matches is skipped but
				// not removed.
				if (null != keys[i] && equals(value,values[i]) && ts[i][1] != 0 && (System.nanoTime() - ts[i][0]) <= ts[i][1]){
					found = true;
					break;
				}
			}
		}
		return found;
	}
	
	@Override
	public V get(Object key) {
		int index =  getIndex(key);
		return index == -1 ? null : (V)values[index];
	}
	
	@Override
	public V put(K key, V value) {
		return put(key, value,defTTLNs);
	}
	
	@Override
	public long getLife(K key) {
		int index =  getIndex(key);
		// Computes now - (start + ttl), which is negative while the entry lives: for a 10 s ttl
		// started 3 s ago the result is -7 s. An absent or expired key gives -1.
		return index == -1 ? -1 : (System.nanoTime() - (ts[index][0] + ts[index][1]));
	}
	
	@Override
	public V putIfAbsent(K key, V value) {
		return putIfAbsent(key,value,defTTLNs);
	}
	
	/**
	 * Makes no expiry check, so an expired value that is still stored is returned and removed like
	 * a live one.
	 */
	@Override
	public V remove(Object key) {
		final Object[] keys = this.keys;
		final int mask = keys.length - 1;
		int index = (int)(HashUtil.hash(key) & mask);
		final int start = index;

		while (keys[index] != null){
			if (equals(keys[index],key)) {
				keys[index] = null;
				final V obj = (V)values[index];
				values[index] = null;
				// The slot is cleared before compaction, so that later chain members can move into
				// it and stay reachable from their home slots.
				compactChain(index);
				size--;
				return obj;
			}
			index = next(index, mask);
			if (index == start) { // back at the start: a full table holds no such key
				break;
			}
		}
		return null;
	}
	
	/**
	 * Backward-shift deletion: walks from the hole to the next empty slot and moves an entry into
	 * the hole when its home slot is not cyclically inside (hole, index]; the slot it left becomes
	 * the new hole. E.g. with mask 7 and hole 2, an entry at 3 whose home is 2 moves to 2 and the
	 * hole becomes 3, while an entry at 4 whose home is 4 stays.
	 */
	private void compactChain(int deleteIndex){
		final Object[] keys = this.keys;
		final int mask = keys.length - 1;
		int index = deleteIndex;
		for (;;){
			index = next(index, mask);			
			if (keys[index] == null){
				return;
			}			
			int hash = (int)(HashUtil.hash(keys[index]) & mask);
			// The first term covers an entry whose probe wrapped past the table end (index below
			// its home), the second an entry whose home is at or before the hole with no wrap in
			// between.
			if ((index < hash && (hash <= deleteIndex || deleteIndex <= index)) || 
					(hash <= deleteIndex && deleteIndex <= index)) {
				keys[deleteIndex] = keys[index];
				values[deleteIndex] = values[index];
				ts[deleteIndex][0] = ts[index][0];
				ts[deleteIndex][1] = ts[index][1];
				keys[index] = null;
				values[index] = null;				
				deleteIndex = index;
			}
		}
	}
	
	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		// Each key goes through put with the default ttl; a CacheException part-way leaves the
		// keys inserted before it in place.
		for(K key:m.keySet()){
			put(key,m.get(key));
		}
	}
	
	@Override
	public void clear() {
		Arrays.fill(keys,null);
		Arrays.fill(values,null);
		size =0;
	}

	@Override
	public Set<K> keySet() {
		// Clearing the cached count makes the next size() rescan the table; the same KeySet object
		// is returned on every call.
		this.keySet.reset();
		return keySet;		
	}

	@Override
	public Collection<V> values() {
		return AssertUtil.notImplemented();
	}
	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return AssertUtil.notImplemented();
	}
	
	@Override
	public V put(K key, V value,long ttlNs) throws CacheException {
		Object[] keys = this.keys;
		long[][] ts = this.ts;
		int mask = keys.length - 1;
		int index = (int)(HashUtil.hash(key) & mask);
		int startIndex = index;
		int dead = -1;

		while (keys[index] != null){
			if (equals(keys[index],key)) {
				ts[index][0] = System.nanoTime();
				ts[index][1] = ttlNs;
				final Object old = values[index];
				values[index] = value;
				return (V)old;
			}
			if (dead == -1 && (ts[index][1] == 0 || (System.nanoTime() - ts[index][0]) > ts[index][1])){ //Dead entry: kept for the key unless found further on.
				dead = index;
			}
			index = next(index, mask);
			// Wrapped back to the start: every slot is occupied.
			if (index == startIndex){ //We have checked the whole list and it's full.
				break;
			}
		}		
		// Reusing a dead slot leaves size unchanged because the dead entry was still counted, and
		// the slot lies on the key's own probe path, so lookups find it.
		if (dead != -1){
			keys[dead] = key;
			values[dead] = value;
			ts[dead][0] = System.nanoTime();
			ts[dead][1] = ttlNs;
			return null;
		}
			
		// Index is back at startIndex with a key there only after a full wrap over occupied slots;
		// since any dead slot would have been taken above, every slot held a live entry.
		if (index == startIndex && keys[index] != null){ //Full
			throw new CacheException(); 
		} 
		
		keys[index] = key;
		values[index] = value;
		ts[index][0] = System.nanoTime();
		ts[index][1] = ttlNs;
		size++;

		// At maxCapacity, at most size slots after the new entry are scanned and the first expired
		// one is removed. With maxCapacity 16 the table has 16 slots, so a 17th distinct live key
		// throws.
		if (size >= maxCapacity){//Kick dead entries to make room for this entry.
			index = next(index, mask);
			int counter = size;
			while (counter-->0) {
				if (keys[index] != null && (ts[index][1] == 0 || (System.nanoTime() - ts[index][0]) > ts[index][1])) {
					removeEntry(index,true);
					return null;
				}
				index = next(index, mask);
			}
			return null;
		} 
		return null;
	}
	
	@Override
	public V putIfAbsent(K key, V value,long ttlNs) throws CacheException {
		// Checks only size > maxCapacity before probing; a table with no free slot is caught after
		// the probe instead.
		if (size > maxCapacity){
			throw new CacheException(); //Full
		}
		
		Object[] keys = this.keys;
		long[][] ts = this.ts;
		int mask = keys.length - 1;
		int index = (int)(HashUtil.hash(key) & mask);
		int startIndex = index;
		
		while (keys[index] != null){
			if (equals(keys[index],key)) {
				final long now = System.nanoTime();
				// An expired match is revived in place with the new value and ttl and reported as
				// absent (null), while a live match keeps its value and returns it.
				if (ts[index][1] == 0 || (now - ts[index][0]) > ts[index][1]) { //Dead entry
					ts[index][0] = now;
					ts[index][1] = ttlNs;		
					values[index] = value;
					return null;
				} else {
					return (V)values[index];
				}
			}
			index = next(index, mask);
			if (index == startIndex){ //We have checked the whole list and it's full.
				break;
			}
		}	
		
		if (index == startIndex && keys[index] != null){ //Full
			throw new CacheException(); 
		} 
		
		keys[index] = key;
		values[index] = value;
		ts[index][0] = System.nanoTime();
		ts[index][1] = ttlNs;
		size++;
		
		// Same sweep for one expired entry as in put.
		if (size >= maxCapacity){//Kick dead entries to make room for this entry.
			index = next(index, mask);
			int counter = size;
			while (counter-->0) {
				if (keys[index] != null && (ts[index][1] == 0 || (System.nanoTime() - ts[index][0]) > ts[index][1])) {
					removeEntry(index,true);
					return null;
				}
				index = next(index, mask);
			}
			return null;
		} 

		return null;
	}
	
	@Override
	public long getDefaultLife() {
		return defTTLNs;
	}

	
	/**
	 * Walks slots in index order from position + 1, skipping empty slots and removing expired
	 * entries it meets; hasNext only looks ahead, while findNext moves position onto the next live
	 * slot or throws NoSuchElementException.
	 */
	abstract class AbstractIterator <T>implements Iterator<T> {
		private int position = -1;
		
		protected AbstractIterator() {
			reset();
		}
		protected int position(){
			return position;
		}
		
		@Override
		public boolean hasNext() {
			boolean found = false;

			for (int i = position + 1;i < values.length;i++) { 
				if (null != keys[i]){
					if (ts[i][1] != 0 && (System.nanoTime() - ts[i][0]) <= ts[i][1]){
						found = true;
						break;
					} else {
						removeEntry(i, true);
						// Compaction may have moved a later entry into slot i, so slot i is
						// examined again.
						i--;
					}						
				}
			}
			return found;
		}
		
		protected void findNext(){
			boolean found = false;
			for (int i = position + 1;i < values.length;i++) {
				if (null != keys[i]){
					if (ts[i][1] != 0 && (System.nanoTime() - ts[i][0]) <= ts[i][1]){
						found = true;
						position = i;
						break;
					} else {
						removeEntry(i, true);
						i--;
					}	
				}
			}
			if (!found){
				throw new NoSuchElementException();
			}
		}
		
		@Override
		public abstract T next();
		@Override
		public void remove() {
			throw new UnsupportedOperationException("Remove not supported on Iterator");
		}
		
		void reset() {
            this.position = -1;
        }
	}
	
	public class ValueIterator<T> extends Z0ValueExpireCache<K,V>.AbstractIterator<T> {
		
		public ValueIterator() {
			super();
		}
		
		public T next() {
			findNext();
			return (T)values[position()];
		}
	}
	
	public class KeyIterator<K> extends Z0ValueExpireCache<K,V>.AbstractIterator<K> {
		
		public KeyIterator() {
			super();
		}
		
		public K next() {
			findNext();
			return (K)keys[position()];
		}
	}
	
	/**
	 * Counts live keys once, pruning expired ones, and caches the count in setSize; a later put or
	 * remove leaves that count unchanged until keySet() is called again.
	 */
	public class KeySet extends AbstractSet<K>{

		int setSize = -1;
		@Override
		public Iterator<K> iterator() {
			keyIterator.reset();
			return keyIterator;
		}
		
		public void reset(){
			this.setSize =-1;
		}
		
		@Override
		public int size() {
			if (setSize == -1){
				setSize=0;
				for (int i = 0;i < values.length;i++) {
					if (null != keys[i]){
						if (ts[i][1] != 0 && (System.nanoTime() - ts[i][0]) <= ts[i][1]) {
							setSize++;
						} else {
							removeEntry(i, true);
							// Revisits slot i, which compaction may have refilled.
							i--;
						}	
					}
				}
			}
			return setSize;
		}
	}
	/**
	 * Demonstrates expiry and the full table: a 10 ms ttl read before and after a 10 ms sleep, 100
	 * keys with a 1 s ttl counted after 1.1 s, then 200 inserts into 16-slot tables through put
	 * and putIfAbsent that end in a printed CacheException once no slot is free.
	 */
	public static void main(String[] args) {
		
		Z0ValueExpireCache<String, String> cache;
		
		try {
			
			cache = new Z0ValueExpireCache<String, String>(1024,10000000);
			
			cache.put("S1", "V1");
			
			System.out.println("S1: " +  cache.get("S1"));
			
			Thread.sleep(10);
			
			System.out.println("S1: " +  cache.get("S1"));
			
			cache = new Z0ValueExpireCache<String, String>(1024,1000000000);
			
			final int size = 100;
			final int size2 = 120;
			
			for(int i = 0;i < size; i++){
				cache.put(StringUtil.generateRandomString("0123456789", 8), "V1"+i);
			}
			
			Thread.sleep(1100);
			
			System.out.println("Size: " +  cache.keySet().size());
			
			for(int i = 0;i < size2; i++){
				cache.put(StringUtil.generateRandomString("0123456789", 8), "V1"+i);
			}
			
			System.out.println("Size2: " +  cache.keySet().size());
			
			System.out.println("Keys: " +  cache.keySet());
			
			cache = new Z0ValueExpireCache<String, String>(16,7766279631452241920L);
			try {
				for(int i = 0;i < 200; i++){
					System.out.println("Adding element " + (i+1));
					cache.put(StringUtil.generateRandomString("0123456789", 8), "V1"+i);
				}
			} catch(CacheException c){
				c.printStackTrace();
			}
			
			cache = new Z0ValueExpireCache<String, String>(16,7766279631452241920L);
			try {
				for(int i = 0;i < 200; i++){
					System.out.println("Adding element " + (i+1));
					cache.putIfAbsent(StringUtil.generateRandomString("0123456789", 8), "V1"+i);
				}
			} catch(CacheException c){
				c.printStackTrace();
			}
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}

}
