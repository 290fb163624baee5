/*
 * Holds at most capacity entries keyed by long timestamps in a TreeMap whose comparator sets
 * ascending or descending order. When the map is full, a put of a new key first evicts the last
 * key in that order, so a descending map drops its smallest key. The smallest key ever put and its
 * value are kept apart and served as index 0. Other indexes count back from the end of the key
 * order.
 */
package com.welmevio.util;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class LimitedTsMap<V> extends TreeMap<Long, V> {
    private int capacity;
    /**
     * Starts at Long.MAX_VALUE so the first put always sets it; neither field changes when entries
     * are removed or evicted.
     */
    private long index0;
    private V index0Value;
    
    public static class TSComparator implements Comparator<Long> {
	private boolean ascending;
	public TSComparator(boolean ascending) {
	    this.ascending = ascending;
	}
	@Override
	public int compare(Long l1, Long l2) {
	    int ret = l1.compareTo(l2);
	    return (ascending?ret:-ret);
	}
    }
    
    public LimitedTsMap(int capacity, boolean asc) {
	this(capacity, new TSComparator(asc));
    }

    public LimitedTsMap(int capacity, Comparator<Long> comparator) {
	super(comparator);
	this.index0 = Long.MAX_VALUE;
	this.index0Value = null;
	this.capacity = capacity;
    }
    
    public V getByIndex(int index) {
	if (index == 0) {
	    return index0Value;
	}
	if (index >= size()) {
	    throw new IllegalArgumentException("INDEX_TOO_HIGH["+index+"] size is: "+size());
	}
	Iterator<Long> ks = keySet().iterator();
	// Turns the index into a count of keys to skip from the start. Example: with size 5, index 2
	// skips 2 keys and returns the third, which is the third from the end.
	index = size() - 1 - index;
	while (index > 0) {
	    ks.next();
	    index--;
	}
	return get(ks.next());
    }
    
    @Override
    public V put(Long key, V value) {
	if (size() >= capacity && !containsKey(key)) {
	    remove(lastKey());
	}
	if (key < index0) {
	    index0Value = value;
	    index0 = key;
	}
	return super.put(key, value);
    }
    
    @Override
    public void putAll(Map<? extends Long,? extends V> m) {
	for (Long k : m.keySet()) {
	    put(k, m.get(k));
	}
    }
    
    public static void main(String[] args) {
	try {
	LimitedTsMap<Object> lmap = new LimitedTsMap<Object>(1000, false);
	long now = System.currentTimeMillis();
	long lastTs = 0L;
	int index = 0;
	for (int i = 0; i < 30000; i++) {
	    lastTs = System.currentTimeMillis();
	    lmap.put(lastTs, index++);
	    Thread.sleep(1L);
	    lmap.getByIndex(i>=1000?999:i);
	}
	System.out.println("Synchronized versions spent: "+(System.currentTimeMillis()-now));
	System.out.println("Last ts: "+lastTs);
	System.out.println("size: "+lmap.size());
	System.out.println("first: "+lmap.firstKey());
	System.out.println("keyset: "+lmap.keySet());
	System.out.println("index 0: "+lmap.getByIndex(0));
	System.out.println("index 255: "+lmap.getByIndex(255));
	try {
	    System.out.println("index 256: "+lmap.getByIndex(256));
	} catch (IllegalArgumentException e) {
	    System.out.println("IllegalArgumentException caught OK.");
	}
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }
    
}
