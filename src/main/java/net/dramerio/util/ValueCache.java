package net.dramerio.util;

import java.util.Map;

/**
 * Conceptual interface for a cache of values attached to a key,
 * where each value has its own time to live.
 * @param <K> key type
 * @param <V> value type
 */
public interface ValueCache<K,V> extends Map<K,V> {
    /**
     * To be used when putValue method is called to indicate that object put
     * should not remain on cache.
     * Will be treated normally and have priority over other objects whenever space is required.
     * ( Will be considered as eq to DEFAULT + time eq 0 )
     */
    public static final long EXPIRE_IF_SPACE_REQUIRED=0;    
    
    /**
     * Sets an object into the pool.
     * @param key Key to access the value
     * @param value Value to store
     * @param timeToLive Expected time to live for this object
     * @throws CacheException thrown when something went wrong while inserting object into cache
     */
    public V put(K key,V value,long timeToLive) throws CacheException;
    
    /**
     * Adds the object only while key is not found in mapping
     * @param key Key to access the value
     * @param value Value to store
     * @param timeToLive Expected time to live for this object
     * @return the previous value, or null if there was none
     * @throws CacheException thrown when something went wrong while inserting object into cache
     */
    public V putIfAbsent(K key,V value,long timeToLive) throws CacheException;
    
    /**
     * Gets default lifeTime for inmemory added elements
     * @return long of time representing time to live for in-memory added elements
     */
    public long getDefaultLife();
    
    /**
     * Gets lifetime in cache of a given value
     * @param kv Key of the value whose lifetime is requested
     * @return long time to live for requested key
     */
    public long getLife(K kv);    
    
}
