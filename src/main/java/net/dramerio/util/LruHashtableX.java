package net.dramerio.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An LRU cache Hashtable implementation where Mapping Key to Value. Like a Map, it ensures the Mapping
 * will be unique per Key. 'Least Recently Used' is the algorithm to remove stuff from the cache.
 * Based on an access-ordered LinkedHashMap.
 */
public class LruHashtableX<K,V> extends AbstractLruHashtable<K,V>
{
    /**
     * @param capacity Max amount of objects in a collection. 
     **/
    public LruHashtableX(int capacity) {
    	super(capacity);
    }

    /**
     * @param capacity Max amount of objects in a collection.
     * @param defaultTTL default time to leave in the cache.
     **/
    public LruHashtableX(int capacity,long defaultTTL) {
    	super(capacity, defaultTTL);
    }
    
    @Override
	protected Map<K,Item> getCache(int capacity) {
        return new Cache<K,Item>(capacity);
    } 
    
	/**
	 * Access-ordered LinkedHashMap: get and put move an entry to the end, so the eldest entry is
	 * the least recently used.
	 */
	private static class Cache<KX,VX> extends LinkedHashMap<KX,VX> {

		private static final long serialVersionUID = 1L;
		private final int capacity;
		
        public Cache(int capacity) {
        	// a load factor above 1 keeps the table from resizing before it holds capacity + 1 entries
            super(capacity + 1, 1.1f, true);
            this.capacity = capacity;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<KX,VX> eldest) {
            // Checked after each insert, so the size never stays above capacity. Example: with
            // capacity 2, putting a and b, reading a, then putting c evicts b.
            return size() > capacity;
        }		
	}

}
