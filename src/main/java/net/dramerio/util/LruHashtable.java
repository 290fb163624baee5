package net.dramerio.util;

import java.util.Map;

import org.apache.commons.collections.map.LRUMap;

/**
 * An LRU cache Hashtable implementation where Mapping Key to Value. Like a Map, it ensures the Mapping
 * will be unique per Key. 'Least Recently Used' is the algorithm to remove stuff from the cache.
 * Based on the LRUMap from Commons Collections.
 */
public class LruHashtable<K,V> extends AbstractLruHashtable<K,V> {
    protected LRUMap cache;

    /**
     * @param capacity Max amount of objects in a collection. 
     **/
    public LruHashtable(int capacity) {
    	super(capacity);
    }

    /**
     * @param capacity Max amount of objects in a collection.
     * @param defaultTTL default time to leave in the cache.
     **/
    public LruHashtable(int capacity,long defaultTTL) {
    	super(capacity, defaultTTL);
    }
    
    @Override
    protected Map<K,Item> getCache(int capacity) {
    	// The Commons Collections LRUMap holds at most capacity entries and, when full, evicts the
    	// least recently used one on put.
    	return new LRUMap(capacity);
    }

}
