/*
 * A time-limited object cache. Values live in a size-limited map, and a second map stores each
 * key's absolute expiry time in milliseconds. put writes both maps. get drops an expired entry
 * only when that entry is read. The cache is set up either by the two-argument constructor or by
 * onInit reading configuration after the no-argument constructor. Every public method that reads
 * or changes the maps is synchronized on the instance.
 */
package com.welmevio.util.cache;

import com.welmevio.util.collections.FastObjObjMap;
import com.welmevio.util.collections.LimitedFastObjObjMap;

import java.util.Map;
import java.util.Set;

import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.InitializableBase;
import net.dramerio.util.ObjectCache;
import net.dramerio.util.ObjectHelper;
import net.dramerio.util.StringUtil;

public class FastHardLRUCache<K, V> extends InitializableBase implements ObjectCache<K,V>
{
    /**
     * Holds the cached values. Its key set is what keySet and softKeySet return, and it is the
     * reference list that trimExpirations keeps.
     */
    private LimitedFastObjObjMap<K,V> lru;

    /**
     * Maps a key to currentTimeMillis plus its delay. Between trims it may still hold keys that
     * lru no longer has.
     */
    private FastObjObjMap<K,Long> expirations;
    private long defaultlife;
    /**
     * Counts puts since expirations was last rebuilt, and trimExpirations resets it to zero.
     */
    private int putsSinceTrim;

    // Methods

    public FastHardLRUCache(){
        // initialization declared in onInit
    }

    /**
     * Builds a ready cache without onInit. For example, (5, 2000) passes 15 and 5 to the limited
     * map, and entries live two seconds by default.
     */
    public FastHardLRUCache(int hardsize, long defaultTTL){
        lru = new LimitedFastObjObjMap<K,V>(hardsize*3,hardsize);
        expirations = new FastObjObjMap<K,Long>(hardsize*3);
        defaultlife = defaultTTL;
    }

    @Override
    public void onInit()
    {
        ConfigurationHelper ch = this.getConfigurationHelper();

        int hardsize;
        int softsize;

        //look for JSON configuration
        Object json = ch.getJSON("def");

        // A JSON definition under "def" takes precedence over the separate hardsize, softsize and
        // defaultTTL keys. Either way the defaults are 50, 200 and 36000000 ms.
        if (json != null)
        {
            if (!(json instanceof Map))
                throw new RuntimeException("Invalid definition: "+ch.getString("def"));

            Map m = (Map)json;

            try
            {
                //configuration will take new-style format
                hardsize = ObjectHelper.figureOutInteger(m.get("hard"),50,false);
                softsize = ObjectHelper.figureOutInteger(m.get("soft"),200,false);
                defaultlife = ObjectHelper.figureOutLong(m.get("ttl"),36000000l,false);
            } catch (Exception e){
                throw new RuntimeException("Invalid definition: "+ch.getString("def"));
            }
        } else {
            hardsize = ch.getInt("hardsize",50);
            softsize = ch.getInt("softsize",200);
            defaultlife = ch.getLong("defaultTTL",36000000l);
        }
        
        // both maps are sized to the combined hard and soft capacity
        lru = new LimitedFastObjObjMap<K,V>(hardsize + softsize,hardsize + softsize);
        expirations = new FastObjObjMap<K,Long>(hardsize + softsize);
    }
    
    public synchronized void put(K key, V value, long delay, boolean ignoreCleanup)
    {       
        // Null values are never stored, so a null from get always means the key is absent or
        // expired.
        if (value==null)
        {
            return;
        }

        // a delay of 0 means the default life
        if (delay==0)
        {
            delay = defaultlife;
        }

        lru.put(key,value);
        expirations.put(key,System.currentTimeMillis()+delay);
        // A rebuild runs once puts since the last trim exceed the current entry count. With 5
        // entries held, the sixth put makes the counter 6 > 5, so the rebuild cost is spread
        // across many puts.
        if (++putsSinceTrim > lru.size())
        {
            trimExpirations();
        }
    }

    // keeps only the expiry times of keys still held by the LRU map
    private void trimExpirations()
    {
        // Walks the value map's keys and copies only their expiry times, so entries for keys lru
        // has dropped are discarded.
        FastObjObjMap<K,Long> kept = new FastObjObjMap<K,Long>(lru.size());
        for (K k : lru.keySet())
        {
            Long l = expirations.get(k);
            if (l!=null)
            {
                kept.put(k,l);
            }
        }
        expirations = kept;
        putsSinceTrim = 0;
    }
    
    @Override
    public synchronized void put(K key, V value, long delay)
    {
        put(key,value,delay,false);
    }   
    
    public synchronized V get(K key, boolean ignoreCleanup)
    {
        V value = lru.get(key);
        
        if (value!=null)
        {
            // expired entries are dropped on access
            Long l = expirations.get(key);
            // A key with no expiry entry counts as live. Because the comparison is strict, a value
            // is still returned at exactly its expiry millisecond.
            if (l!=null && System.currentTimeMillis()>l)
            {
                lru.remove(key);
                expirations.remove(key);
                value = null;
            }
        }
        
        return value;
    }
    
    @Override
    public synchronized V get(K key)
    {
        return get(key,false);
    }   
        
    @Override
    public synchronized Object remove(Object key)
    {
        lru.remove(key);
        expirations.remove(key);
        return null;
    }
    
    @Override
    public synchronized boolean containsKey(Object key)
    {
        // Expiry is not checked here, so this can return true for a key that get would report as
        // null.
        return lru.containsKey(key);
    }

    @Override
    public synchronized void clear()
    {
        lru.clear();
        expirations.clear();
    }
    
    @Override
    public synchronized Set<K> keySet()
    {
        return lru.keySet();
    }
    
    // same as keyset()
    @Override
    public synchronized Set<K> softKeySet()
    {
        return lru.keySet();
    }           
    
    @Override
    public int hardSize()
    {
        // Includes entries past their expiry that have not been read since.
        return lru.size(); 
    }
    
    @Override
    public int softSize()
    {
        return 0;
    }       
    
    @Override
    public long getDefaultLife()
    {
        return defaultlife;
    }       
    
    // testing code
    
    public static void main(String[] args)
    {
        try{
            // Fills a five-entry cache with a 2000 ms life. The second read of "1" comes after a
            // sleep equal to that life, exercising the expiry check.
            ObjectCache<String,String> oc = new FastHardLRUCache<String,String>(5,2000);
            long delay = 0;

            for (int i=0;i<100;i++){
                oc.put(i+"",i+"",delay);
            }

            oc.put("1","1",delay);
            oc.put("2","2",delay);
            oc.put("3","3",delay);
            oc.put("4","4",delay);
            oc.put("5","5",delay);
            oc.put("6","6",delay);
            oc.put("7","7",delay);
            oc.put("8","8",delay);
            oc.put("9","9",delay);

            System.out.println(oc.get("1"));
            Thread.sleep(2000);
            System.out.println(oc.get("1"));

            final ObjectCache<String,String> m =
                new FastHardLRUCache<String,String>(5000,5000);
            int i=0;
            try{
                // Stress loop with random six-hex-digit key suffixes, so most gets miss. On an
                // exception it prints the iteration reached.
                for (i=0;i<1000000l;i++)
                {
                    m.put("0000000000000000000"+
                          StringUtil.generateRandomString("0123456789ABCDEF",6),"",0);

                    m.get("0000000000000000000"+
                          StringUtil.generateRandomString("0123456789ABCDEF",6));
                }
            } catch (Exception e){
                e.printStackTrace();
                System.out.println("Index: "+i);
            }

        } catch (Exception e){
            e.printStackTrace();
        }    
    }
}
