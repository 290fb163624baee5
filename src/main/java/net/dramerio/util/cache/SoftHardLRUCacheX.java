/*
 * Caches values in two tiers: a hard tier whose entries keep strong references, and a soft tier
 * the garbage collector may reclaim. Each value is wrapped in an XReference that carries its key
 * and expiry time. put() places it in the hard tier, entries the hard tier drops through onRemove
 * move to the soft tier, and a successful get() brings an entry back to the hard tier. Cleared
 * references arrive on a shared queue, which put, get and remove drain, unless told to skip, to
 * purge dead entries from both tiers.
 */
package net.dramerio.util.cache;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.InitializableBase;
import net.dramerio.util.LimitedLHM;
import net.dramerio.util.ObjectCache;
import net.dramerio.util.ObjectHelper;

public class SoftHardLRUCacheX<K, V> extends InitializableBase implements ObjectCache<K, V> {

    /**
     * When this is false, onInit forces expiry on even if the configuration asks for
     * never-expiring entries; the four-argument constructor does not consult it.
     */
    static boolean allowNeverExpires =
					ConfigurationHelper.getGlobal().getBoolean("allowNeverExpires",
					                                           false);


    public SoftHardLRUCacheX() {
    }
    
    /**
     * A soft size of zero or less makes the soft tier an unbounded LinkedHashMap.
     */
    public SoftHardLRUCacheX(int hardsize, int softsize,
                             long defaultTTL, boolean neverexpire) {
        this.lru = new SoftHardLRUCacheX.LRUMap(hardsize);
        this.defaultlife = defaultTTL;
        this.neverexpire = neverexpire;
        if (softsize > 0)
            cacheTable = new LimitedLHM(softsize);
        else
            cacheTable = new LinkedHashMap<Object, XReference<K, V>>();
    }

    private SoftHardLRUCacheX<K, V>.LRUMap lru;
    private Map cacheTable;
    private ReferenceQueue refQueue = new ReferenceQueue();
    private static final boolean stats = false;
    private int gets = 0;
    private int corrects = 0;
    private long defaultlife;
    private boolean neverexpire;

    /**
     * This is the minimum number of milliseconds between queue drains, and it applies only when
     * enableResolution is set.
     */
    private int resolution;
    private long lastCleanup = -1;
    private boolean enableResolution;

    /**
     * Reads either a JSON map under "def" or separate flat keys, with the same defaults: 50 hard,
     * 200 soft, 36,000,000 ms (ten hours) of life and a 10 ms resolution. Any parse failure in the
     * map becomes a RuntimeException.
     */
    public void onInit() {

        int hardsize;
        int totalsize;

        
        ConfigurationHelper ch = getConfigurationHelper();
        Object json = ch.getJSON("def");
        if (json != null) {
            if (!(json instanceof Map))
                throw new RuntimeException("Invalid definition: " +
                                           ch.getString("def"));
            Map m = (Map)json;
            try {
                hardsize = ObjectHelper.figureOutInteger(m.get("hard"), 50, false);
                totalsize = ObjectHelper.figureOutInteger(m.get("soft"), 200, false);
                defaultlife = ObjectHelper.figureOutLong(m.get("ttl"), 36000000, false);
                resolution = ObjectHelper.figureOutInteger(m.get("resolution"), 10, false);
                enableResolution = ObjectHelper.figureOutBoolean(m.get("enable-resolution"), false, false);
                neverexpire = ObjectHelper.figureOutBoolean(m.get("never-expires"), false, false);
            } catch (Exception e) {
                throw new RuntimeException("Invalid definition: " +
                                           ch.getString("def"));
            }
        } else {
            hardsize = ch.getInt("hardsize", 50);
            totalsize = ch.getInt("softsize", 200);
            defaultlife = ch.getLong("defaultTTL", 36000000);
            enableResolution = ch.getBoolean("enableResolution", false);
            resolution = ch.getInt("resolution", 10);  // resolution in milliseconds
            neverexpire = ch.getBoolean("neverexpire", false);
        }
        this.lru = new LRUMap(hardsize);
        if (!allowNeverExpires)
            neverexpire = false;
        if (totalsize > 0)
            cacheTable = new LimitedLHM(totalsize);
        else
            cacheTable = new LinkedHashMap<Object, XReference<K, V>>();
	}


    
    private synchronized void cleanup() {
        // With resolution enabled at 10 ms, a call 4 ms after the previous drain returns at once,
        // while a call 12 ms after it drains the queue.
        long now = System.nanoTime(); 
        // skip if the last cleanup happened within the resolution window
        if (enableResolution && this.lastCleanup > 0
                && now - lastCleanup < TimeUnit.MILLISECONDS.toNanos(this.resolution))
            return;

        Reference ref;
        while ((ref = this.refQueue.poll()) != null) {
            XReference xref = (XReference) ref;
            cleanFromRef(xref);
        }
        this.lastCleanup = now;
    }

    private void cleanFromRef(XReference ref) {
        Object key = ref.getKey();
        // The two-argument remove drops the mapping only while the key still maps to this very
        // reference, so a newer entry under the same key survives.
        cacheTable.remove(key, ref);
        lru.remove(key, ref);
    }

    /**
     * Null values are never stored. A delay of 0 means the default life, and never-expire turns
     * any delay into -1, which XReference reads as no expiry.
     */
    public synchronized void put(K key, V value, long delay, boolean ignoreCleanup) {
        if (!ignoreCleanup)
            cleanup();
        if (value == null)
            return;
        if (delay == 0)
            delay = this.defaultlife;
        if (this.neverexpire)
            delay = -1L;
        XReference<K, V> xref = new XReference<K, V>(key, value, refQueue, delay);
        lru.put(key, xref);
        // Removing any older soft copy keeps the key in only one tier.
        cacheTable.remove(key);
    }

    public synchronized void put(K key, V value, long delay) {
        put(key, value, delay, false);
    }
    
    public synchronized V get(K key, boolean ignoreCleanup) {
        if (!ignoreCleanup)
            cleanup();

        V value = null;
        XReference<K, V> ref = (XReference<K, V>) lru.get(key);
        if (ref == null) {
            //get from softcache
            ref = (XReference<K, V>) cacheTable.get(key);
        }
        // A null from XReference.get means the referent was collected or its time ran out; either
        // way, the key is purged from both tiers.
        if (ref != null) {
            value = ref.get();
            if (value == null) {
                lru.remove(key);
                cacheTable.remove(key);
            } else {
                // The entry leaves the soft tier, is stored in the hard tier, and has its strong
                // reference restored.
                cacheTable.remove(key);
                lru.put(key, ref);
                ref.setSoft(false); //set to hard
            }
        }
        return value;

    }

    public synchronized V get(K key) {
        return get(key, false);
    }

    /**
     * Always returns null, not the removed value.
     */
    public synchronized Object remove(Object key) {
        cleanup();
        lru.remove(key);
        cacheTable.remove(key);
        return null;
    }

    /**
     * Checks keys only, so an expired or collected entry still counts until get or cleanup removes
     * it.
     */
    public synchronized boolean containsKey(Object key) {
        return lru.containsKey(key) || cacheTable.containsKey(key);
    }

    
    public synchronized void clear() {
        cacheTable.clear();
        lru.clear();
        gets = 0;
        corrects = 0;
    }

    class LRUMap extends LimitedLHM {
        public LRUMap(int size) {
            super(size);
        }

        /**
         * Receives an entry the hard tier is dropping. Rather than losing it, this releases its
         * strong reference and moves it into the soft tier.
         */
        protected void onRemove(Map.Entry eldestEntry) {
            super.onRemove(eldestEntry);
            Object key = eldestEntry.getKey();
            XReference xref = (XReference) eldestEntry.getValue();
            xref.setSoft(true); //set softreference
            cacheTable.put(key, xref);
        }
    }

    /**
     * A soft reference that can also pin its referent through a strong field, so one object serves
     * in either tier.
     */
    static class XReference<K, V> extends SoftReference<V> {
        private final long expiretime;
        private final K key;
        /**
         * holds hard reference
         */
        private Object hardreference;

        /**
         * For example, a 500 ms delay sets expiretime to the current nanoTime plus 500,000,000 ns.
         */
        XReference(K key, V value, ReferenceQueue q, long delay) {
            super(value, q);
            this.key = key;
            if (delay != -1L)
                this.expiretime = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(delay);
            else
                this.expiretime = -1L;

            setSoft(false);
        }

        /**
         * if soft then sets hard reference to null, otherwise attempts
         * to set hardreference to the referent object
         */
        void setSoft(boolean soft) {
            // Making an entry hard throws if the referent has already been collected.
            if (soft) {
                hardreference = null;
            } else {
                hardreference = super.get();
                if (hardreference == null)
                    throw new RuntimeException("SETSOFTERROR");

            }
        }

        K getKey() {
            return key;
        }

        /**
         * Returns null for an expired value even while its referent is still reachable.
         */
        public V get() {
            V res = super.get();
            if ((res != null) && isStillValid())
                return res;
            else
                return null;
        }

        private boolean isStillValid() {
            if (expiretime == -1L)
                return true;
            return System.nanoTime() < expiretime;
        }


    }


    /**
     * Returns a copy of the hard-tier keys only; softKeySet returns the soft tier's keys.
     */
    public synchronized Set<K> keySet() {
        return new LinkedHashSet<K>(lru.keySet());
    }

    
    public synchronized Set<K> softKeySet() {
        return new LinkedHashSet<K>(cacheTable.keySet());
    }

    public int hardSize() {
        return lru.size();
    }

    public int softSize() {
        return cacheTable.size();
    }

    public long getDefaultLife() {
        return defaultlife;
    }

    /**
     * Shows expiry in two steps. With a 500 ms default life and an unbounded soft tier, the first
     * loop polls every 10 ms until get returns null and prints the counted time. The second uses
     * an explicit 1500 ms life and prints the elapsed wall-clock time.
     */
    public static void main(String[] args) {


        try {
            
            SoftHardLRUCacheX cache = new SoftHardLRUCacheX(10, 0, 500l, false);
            String key = "key";

            int time = 0;
            //default TTL
            cache.put(key, "string", 0l);

            //loop until the entry expires
            do {
                Thread.sleep(10);
                time = time + 10;
            } while (cache.get(key) != null);

            System.out.println("time: " + time);

            //explicit TTL
            long now = System.currentTimeMillis();
            cache.put(key, "string", 1500l);

            //loop until the entry expires
            do {
                Thread.sleep(10);
            } while (cache.get(key) != null);

            System.out.println("time (ms): " + (System.currentTimeMillis() - now));

        } catch (Exception e) {
            e.printStackTrace();
        }


    }


}
