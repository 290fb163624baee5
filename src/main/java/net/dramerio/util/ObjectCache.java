package net.dramerio.util;

import java.util.Set;

/**
 * Generic pattern for memory resident hashes
 */
public interface ObjectCache<K,V> 
{
    /**
     * Default time. Used in put() to select the default life
     */
    public static final long DEFAULT_TIME = 0;

    /**
     * NEVER EXPIRE time. Used in put() to mark an object that never expires
     */
    public static final long NEVEREXPIRE_TIME = -1;
        
    /**
     * Test if a key is already present in table.
     */
    public boolean containsKey(K key);        
    
    /**
     * Returns a set with the hard keys of the cached elements.
     * @return <code>Set</code>  containing all present valid keys.
     * @see softKeySet
     */
    
    public Set<K> keySet();
    
    /**
     * Returns a set with the soft spported elements (that may be erased any time ) of the cached elements.
     * @return <code>Set</code>  containing all present valid "soft" keys.
     * @see keySet
     */
    
    public Set<K> softKeySet();
    
    /**
     * Given a key, returns its associated object.
     * @param key The original key of the desired element.
     *
     * @return the object or <code>null</code> if none
     */    
    public V get(K key);
           
    /**
     * Sets an object into the pool
     * @param key Object key to access
     * @param object the object itself
     * @param life Expected time to live for this object
     */    
    public void put(K key,V object,long life);
           
    /**
     * Removes an element from the cache. Returns deleted element.
     */
    public Object remove(K objectKey);
                    
                                       
    /**
     * Removes all the elements from the cache.
     */
    public void clear();
      
    /**
     * Returns total number of elements in the volatile pool.
     * @return the actual hash size.
     */    
    public int hardSize();        
    
    /**
     * Returns total number of elements in the spported pool.<br>
     * @return the actual number of elements in the extra structure
     * @see hardSize
     */    
    public int softSize();        
                             
    /**
     * Return default life time in memory resident pool for new elements
     * @return the default life time
     */
    public long getDefaultLife();
}
