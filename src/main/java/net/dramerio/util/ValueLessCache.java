package net.dramerio.util;

import java.util.Set;

/**
 * Cache that only keeps keys, each of them with its own time to live.
 * @param <K> key type
 */
public interface ValueLessCache<K> extends Set<K> {
    /**
     * To be used when put method is called to indicate that object put
     * should not remain on cache.
     * Will be treated normally and have priority over other objects whenever space is required.
     * ( Will be considered as eq to DEFAULT + time eq 0 )
     */
    public static final long EXPIRE_IF_SPACE_REQUIRED=0;    
    
    /**
     * Sets an object into the pool.
     * @param obj Key to be added to cache
     * @throws CacheException thrown when something went wrong while inserting object into cache or object not valid
     */
    @Override
    public boolean add(K obj) throws CacheException;        
    /**
     * Sets an object into the pool with the given life.
     * @param obj Key to be added to cache
     * @param timeToLive Expected time to live for this object
     * @throws CacheException thrown when something went wrong while inserting object into cache or object not valid
     */
    public boolean add(K obj,long timeToLive) throws CacheException;        
            
    /**
     * Tests if the value is in the cache
     * @param value Key to look for
     * @return true if the key is in the cache
     */
    @Override
    public boolean contains(Object value);
    
    /**
     * Adds the object only while key is not found in mapping
     * @param obj Key to be added to cache
     * @return true if key added to table , false if previously added also true if key invalid
     * @throws CacheException thrown when something went wrong while inserting object into cache
     */
    public boolean addIfAbsent(K obj) throws CacheException;
    /**
     * Same as addIfAbsent(K), but the key is given timeToLive when added. Returns true when the
     * key was added and false when it was already there; per the contract above, an invalid key
     * also yields true. EXPIRE_IF_SPACE_REQUIRED (0) makes the key the first to drop when space is
     * needed.
     */
    public boolean addIfAbsent(K obj,long timeToLive) throws CacheException;
    
    /**
     * Removes all elements of this cache
     */
    @Override
    public void clear();
        
    /**
     * Returns the size of the ValueLess cache
     * @return the number of keys in the cache
     */
    @Override
    public int size();
        
    /**
     * Gets default lifeTime for inmemory added elements
     * @return long of time representing time to live for in-memory added elements
     */
    public long getDefaultLife();
    
    
}
