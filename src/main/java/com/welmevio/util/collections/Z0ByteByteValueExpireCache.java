package com.welmevio.util.collections;

import com.welmevio.util.AssertUtil;
import com.welmevio.util.ByteUtil;
import com.welmevio.util.hashing.HashUtil;

import java.io.File;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.dramerio.util.CacheException;
import net.dramerio.util.DateUtil;
import net.dramerio.util.FileUtil;
import net.dramerio.util.HexStringX;
import net.dramerio.util.StringUtil;
import net.dramerio.util.ValueCache;

import org.agrona.BitUtil;

/**
 * Open addressing hash table of byte array keys and values with a time to live per entry.
 * 
 * To reduce intermittent rehashing, this hash table preserves foot note information about expiration. It will only
 * grow its capacity when expired entries do not constitute a significant portion of the current size.
 * 
 */
public class Z0ByteByteValueExpireCache implements ValueCache<byte[], byte[]> {

    /** Default size for capacity */
    public static final int DEFAULT_INITIAL_CAPACITY = 1 << 10;

    /** Default time out */
    public static final long DEFAULT_TTL_NS = TimeUnit.SECONDS.toNanos(60);

    /**
     * By setting this value to true, memory is preserved by reusing arrays instead of re instantiating new ones
     */
    public static final boolean DEFAULT_REUSE_KEYS = false;

    public static final boolean DEFAULT_REUSE_OBJECTS = false;

    /**
     * Idea is when key object is reused, therefore, the arrays can be reassign/verified as such or otherwise re
     * instantiated, the life can be switched to invalid (After the key array was reassigned).
     */
    private static final boolean IS_VALID = Boolean.FALSE;
    private static final boolean IS_INVALID = Boolean.TRUE;

    private final float loadFactor;
    private int resizeThreshold;
    private int size;
    private byte[][] keys;
    private byte[][] values;
    // per entry: [0] time of insertion, [1] time to live, both in nanoseconds
    private long[][] ts;
    private boolean[] areInvalid;
    private final long defTTLNs;

    private final KeyIterator keyIterator;

    private KeySet keySet;

    /**
     * By setting this value to true, memory is preserved by reusing arrays instead of re instantiating new ones
     */
    private boolean reuseKeys;
    private boolean reuseObjects;

    /**
     * @param loadFactor
     *            Must be between 0.1 to 0.75
     */
    private Z0ByteByteValueExpireCache(int initialCapacity, long ttlNs, float loadFactor, boolean reuseKeys,
            boolean reuseObjects) {
        // Both bounds are exclusive, so 0.1 and 0.75 themselves are rejected.
        if (loadFactor <= 0.1 || loadFactor >= 0.75) {
            throw new IllegalArgumentException("Load factors (" + loadFactor + ") must be > 0.1 and < 0.75");
        }
        size = 0;
        this.loadFactor = loadFactor;
        // Capacity is a power of two so that hash & (length - 1) is a valid index. For example,
        // 1000 becomes 1024, with a threshold of 512 at load factor 0.5.
        final int capacity = BitUtil.findNextPositivePowerOfTwo(initialCapacity);
        resizeThreshold = (int) (capacity * loadFactor);
        keys = new byte[capacity][];
        values = new byte[capacity][];
        areInvalid = new boolean[capacity];
        // Per slot: [0] time of insertion, [1] time to live, both in nanoseconds.
        ts = new long[capacity][2];
        defTTLNs = ttlNs;
        this.reuseKeys = reuseKeys;
        this.reuseObjects = reuseObjects;
        keyIterator = new KeyIterator();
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

    private boolean equals(byte[] o1, Object o2) {
        if (o1 != null && o2 instanceof byte[] ) {
            return ByteUtil.isEquals(o1, (byte[]) o2);
        } else {
            return false;
        }
    }

    private static int next(final int index, final int mask) {
        return (index + 1) & mask;
    }

    @Override
    public boolean containsKey(final Object key) {
        return getIndex(key) != -1;
    }

    private int getIndex(final Object key) {
        final byte[][] keys = this.keys;
        final long[][] ts = this.ts;
        final boolean[] areInvalid = this.areInvalid;
        final int mask = keys.length - 1;
        int index = (int) (HashUtil.hash(key) & mask);
        while (keys[index] != null) {
            // With key reuse, a removed slot keeps its key array for the next store and only the
            // flag marks it empty, so a flagged slot ends the search as an empty one would.
            if (reuseKeys && areInvalid[index]) {
                return -1;
            }
            final boolean isEquals = equals(keys[index], key);
            if (areInvalid[index] && isEquals) {
                return -1;
            } else if (isEquals) {
                // A TTL of zero counts as already expired. Elapsed time is taken as a nanoTime
                // difference, which stays correct across counter wrap-around. An expired hit is
                // removed and its chain compacted before reporting absence.
                if (ts[index][1] == 0 || (System.nanoTime() - ts[index][0] > ts[index][1])) {
                    removeEntry(index, true);
                    return -1;
                }
                return index;
            }
            index = next(index, mask);
        }
        return -1;
    }

    @Override
    public boolean containsValue(Object value) {
        boolean found = false;
        if (null != value) {
            int n = values.length;
            byte[] k;
            for (int i = 0; i < n; i++) {
                if (!entryIsValid(i) || ts[i][1] == 0 || (System.nanoTime() - ts[i][0] > ts[i][1])) {
                    continue;
                }

                // look for value
                byte[] v = values[i];
                if (equals(v, value)) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    @Override
    public byte[] get(final Object key) {
        final int index = getIndex(key);
        return index == -1 ? null : values[index];
    }

    @Override
    public byte[] put(byte[] key, byte[] value) {
        return put(key, value, defTTLNs);
    }
    
    /**
     * Get number of nanoseconds elapsed since the key's expiry time; negative while the key is still alive.
     * @param key
     * @return If -1, then value does not existing or has been expired
     */
    @Override
    public long getLife(final byte[] key) {
        final int index = getIndex(key);
        // Example: inserted at t=1000 with a TTL of 500 gives -300 at t=1200 and +100 at t=1600.
        return index == -1 ? -1 : System.nanoTime() - (ts[index][0] + ts[index][1]);
    }
    
    /**
     * Get number of nanoseconds elapsed since the key's expiry time, relative to the given time; negative while the
     * key is still alive.
     * @param key
     * @param now
     * @return If -1, then value does not existing or has been expired
     */
    public long getLife(final byte[] key, long now) {
        final int index = getIndex(key);
        return index == -1 ? -1 : now - (ts[index][0] + ts[index][1]);
    }

    @Override
    public byte[] putIfAbsent(byte[] key, byte[] value) {
        return putIfAbsent(key, value, defTTLNs);
    }

    @Override
    public byte[] remove(final Object key) {
        final byte[][] keys = this.keys;
        final boolean[] areInvalid = this.areInvalid;
        final int mask = keys.length - 1;
        int index = (int) (HashUtil.hash(key) & mask);
        while (keys[index] != null) {
            if (areInvalid[index]) {
                break;
            }
            if (equals(keys[index], key)) {
                byte[] obj;
                // An expired match is removed as on lookup, and null is returned as though the key
                // were absent.
                if (ts[index][1] == 0 || (System.nanoTime() - ts[index][0] > ts[index][1])) {
                    removeEntry(index, true);
                    return null;
                }
                // The four branches empty the slot according to which arrays are kept for reuse: a
                // kept key array is flagged invalid instead of nulled, and a kept value array
                // stays in place.
                if (reuseKeys && reuseObjects) {
                    areInvalid[index] = IS_INVALID;
                    obj = fetchValue(index, false);
                    compactChain(index);
                    size--;
                    return obj;
                } else if (reuseKeys) {
                    areInvalid[index] = IS_INVALID;
                    obj = fetchValue(index, false);
                    values[index] = null;
                    compactChain(index);
                    size--;
                    return obj;
                } else if (reuseObjects) {
                    keys[index] = null;
                    obj = fetchValue(index, false);
                    compactChain(index);
                    size--;
                    return obj;
                } else {
                    // neither keys nor values are reused
                    keys[index] = null;
                    obj = fetchValue(index, false);
                    values[index] = null;
                    compactChain(index);
                    size--;
                    return obj;
                }
            }
            index = next(index, mask);
        }
        return null;
    }

    private void compactChain(int deleteIndex) {
        final byte[][] keys = this.keys;
        final int mask = keys.length - 1;
        int index = deleteIndex;
        while (true) {
            index = next(index, mask);
            // An empty slot or a slot flagged invalid ends the probe chain, so nothing beyond it
            // can belong to the entry just removed.
            if (keys[index] == null || areInvalid[index]) {
                return;
            }
            final int hash = (int) (HashUtil.hash(keys[index]) & mask);
            // Backward-shift deletion: the entry at index, whose home slot is hash, may fill the
            // hole only if deleteIndex lies cyclically within [hash, index). For example, with
            // capacity 8 and the hole at 2, an entry at 4 with home 1 moves to 2, but one with
            // home 3 stays. The first clause covers chains that wrap past the end of the array.
            if ((index < hash && (hash <= deleteIndex || deleteIndex <= index))
                    || (hash <= deleteIndex && deleteIndex <= index)) {
                storeKey(deleteIndex, keys[index]);
                storeValue(deleteIndex, values[index]);
                ts[deleteIndex][0] = ts[index][0];
                ts[deleteIndex][1] = ts[index][1];
                if (reuseKeys && reuseObjects) {
                    areInvalid[index] = IS_INVALID;
                } else if (reuseKeys) {
                    areInvalid[index] = IS_INVALID;
                    values[index] = null;
                } else if (reuseObjects) {
                    keys[index] = null;
                } else {
                    keys[index] = null;
                    values[index] = null;
                }
                // The slot just vacated becomes the new hole, and scanning continues from there so
                // later entries of the chain can shift back too.
                deleteIndex = index;
            }
        }
    }

    @Override
    public void putAll(Map<? extends byte[], ? extends byte[]> m) {
        for (byte[] key : m.keySet()) {
            put(key, m.get(key));
        }
    }

    @Override
    public void clear() {
        // Reused key and value arrays are dropped too, so later stores allocate again. Timestamps
        // are left as they are, because a null key already marks a slot empty.
        Arrays.fill(keys, null);
        Arrays.fill(values, null);
        Arrays.fill(areInvalid, false);
        size = 0;
    }

    @Override
    public Set<byte[]> keySet() {
        // A single KeySet is shared; resetting it drops the cached size so that it is recounted
        // against the current table.
        keySet.reset();
        return keySet;
    }

    @Override
    public Collection<byte[]> values() {
        return (Collection<byte[]>) AssertUtil.notImplemented();
    }

    @Override
    public Set<Map.Entry<byte[], byte[]>> entrySet() {
        return (Set<Map.Entry<byte[], byte[]>>) AssertUtil.notImplemented();
    }

    @Override
    public byte[] put(byte[] key, byte[] val, long ttlNs) throws CacheException {
        return putReal(key, val, ttlNs, false);

    }

    /**
     * Puts element into the hash table and that returns null
     * 
     * @param key
     * @param val
     * @return
     * @throws CacheException
     */
    public byte[] putReturnNull(byte[] key, byte[] val) throws CacheException {
        return putReturnNull(key, val, defTTLNs);
    }

    /**
     * Puts element into the hash table and that returns null
     * 
     * @param key
     * @param val
     * @param ttlNs
     * @return
     * @throws CacheException
     */
    public byte[] putReturnNull(byte[] key, byte[] val, long ttlNs) throws CacheException {
        return putReal(key, val, ttlNs, true);
    }

    private byte[] putReal(byte[] key, byte[] val, long ttlNs, boolean returnNull) {
        final byte[][] keys = this.keys;
        final long[][] ts = this.ts;
        final boolean[] areInvalid = this.areInvalid;
        final int mask = keys.length - 1;
        int index = (int) (HashUtil.hash(key) & mask);
        final int startIndex = index;
        int dead = -1;

        while (keys[index] != null) {
            if (areInvalid[index]) {
                break;
            }

            // same key?
            if (equals(keys[index], key)) {
                ts[index][0] = System.nanoTime();
                ts[index][1] = ttlNs;
                byte[] old = fetchValue(index, returnNull);
                storeValue(index, val);
                return old;
            }

            // null or expired? the first one is kept for the key unless the key is found further on
            if (dead == -1 && (ts[index][1] == 0 || (System.nanoTime() - ts[index][0] > ts[index][1]))) {
                dead = index;
            }

            index = next(index, mask);
            // Stops after one full lap around the table.
            if (index == startIndex) {
                break;
            }
        }
        // reuse the dead slot without changing size
        if (dead != -1) {
            storeValue(dead, val);
            storeKey(dead, key);
            ts[dead][0] = System.nanoTime();
            ts[dead][1] = ttlNs;
            return null;
        }

        // store new value or replace existing value
        storeValue(index, val);

        // Store key
        storeKey(index, key);

        // reset time out from current time
        ts[index][0] = System.nanoTime();
        ts[index][1] = ttlNs;

        // count new key and determine whether or not to grow hash table
        ++size;
        // The threshold is checked only when a new slot was taken. Crossing it first prunes
        // expired entries and grows the table only if too few expired.
        if (size > resizeThreshold) {
            removeExpired();
        }
        return null;
    }

    /**
     * Remove expired keys; grows the capacity if the expired did not reach an expected proportion.
     */
    private void removeExpired() {
        final int total = values.length;
        final int currentSize = size;
        // A rehash at the current length prunes expired entries and resets the threshold, so the
        // drop in size is the number that expired.
        rehash(total);

        final int expired = currentSize - size;
        System.out.println("Z0ByteByteValueExpireCache() Current size: " + currentSize + " Removed expired: "
                + expired);

        // if fewer than 2/3 of the current size expired, then trigger increase capacity
        if (expired < ((currentSize * 2) / 3)) {
            increaseCapacity();
        }
    }

    /**
     * Rehash as the current capacity has reached is max utilization {@link #resizeThreshold}
     */
    private void increaseCapacity() {
        final int newCapacity = values.length << 1;
        // Doubling 1 << 30 overflows to Integer.MIN_VALUE, which is the only negative result
        // possible from a power-of-two length.
        if (newCapacity < 0) {
            throw new IllegalStateException("Max capacity reached at size=" + size);
        }
        rehash(newCapacity);
    }

    private void rehash(final int newCapacity) {
        final int mask = newCapacity - 1;
        resizeThreshold = (int) (newCapacity * loadFactor);

        int currentSize = size;
        byte[][] tempValues = new byte[newCapacity][];
        byte[][] tempKeys = new byte[newCapacity][];
        long[][] tempTs = new long[newCapacity][2];
        boolean[] tempAreInvalid = new boolean[newCapacity];

        final int total = values.length;

        for (int i = 0; i < total; i++) {
            byte[] key = keys[i];
            long t0 = ts[i][0];
            long t1 = ts[i][1];
            // Only entries with a key, no invalid flag, a non-zero TTL and time left are carried
            // into the new arrays.
            if (key != null && !areInvalid[i] && t1 != 0 && (System.nanoTime() - t0) < t1) {
                int newHash = (int) (HashUtil.hash(key) & mask);
                // The new arrays contain only live entries, so plain linear probing to the first
                // empty slot suffices.
                while (null != tempKeys[newHash]) {
                    newHash = next(newHash, mask);
                }
                tempKeys[newHash] = key;
                tempValues[newHash] = values[i];
                tempTs[newHash][0] = t0;
                tempTs[newHash][1] = t1;
                tempAreInvalid[newHash] = areInvalid[i];
            } else if (null != key && !areInvalid[i]) {
                // Dropped entries pass through removeEntry so that size is decremented. Chain
                // compaction is skipped because the old arrays are replaced below.
                removeEntry(i, false);
            }
        }

        // The arrays are swapped only after every live entry has been copied, so lookups during
        // the loop above still see the old table.
        keys = tempKeys;
        values = tempValues;
        ts = tempTs;
        areInvalid = tempAreInvalid;

        System.out.println("[Z0ByteByteValueExpireCache][" + DateUtil.toNiceDateString("yyyyMMdd.HHmmss.SSS")
                + "] Z0() Rehashed to " + newCapacity + " . Initial size: " + currentSize + " Final size: " + size);

    }

    private boolean entryIsValid(int index) {
        if (reuseKeys) {
            return keys[index] != null && areInvalid[index] == IS_VALID;
        } else {
            return keys[index] != null;
        }
    }

    /**
     * For future considerations and optimization, this conditional checks at every step might occur with dynamic status
     * classes assigned to operators. Java does not support generics on primitive arrays.
     * 
     * @param index
     * @param value
     */
    private void storeValue(int index, byte[] value) {
        if (reuseObjects) {
            // re-use key and values arrays; value array must match size; otherwise instantiate
            if (values[index] == null || (values[index].length != value.length)) {
                values[index] = new byte[value.length];
            }
            System.arraycopy(value, 0, values[index], 0, value.length);
        } else {
            values[index] = value;
        }
    }

    /**
     * For future considerations and optimization, this conditional checks at every step might occur with dynamic status
     * classes assigned to operators. Java does not support generics on primitive arrays.
     * 
     * @param index
     * @param returnNull
     * @return
     */
    private byte[] fetchValue(int index, boolean returnNull) {
        // Callers that discard the old value skip the copy allocation.
        if (returnNull) {
            return null;
        } else {
            if (reuseObjects) {
                // return a copy so the reused value array is not exposed
                byte[] fetched = new byte[values[index].length];
                System.arraycopy(values[index], 0, fetched, 0, fetched.length);
                return fetched;
            } else {
                return values[index];
            }
        }
    }

    private void storeKey(int index, byte[] key) {
        if (reuseKeys) {
            // re-use key and values arrays; value array must match size; otherwise instantiate
            if (keys[index] == null || (keys[index].length != key.length)) {
                keys[index] = new byte[key.length];
            }
            // Storing a key clears the invalid flag, which makes the slot a live chain member
            // again.
            areInvalid[index] = IS_VALID;
            System.arraycopy(key, 0, keys[index], 0, key.length);
        } else {
            keys[index] = key;
        }
    }

    @Override
    public byte[] putIfAbsent(byte[] key, byte[] val, long ttlNs) throws CacheException {
        return putIfAbsent(key, val, ttlNs, System.nanoTime());
    }

    /**
     * @param key
     * @param val
     * @param ttlNs
     * @param nowNanos
     * @return
     * @throws CacheException
     */
    public byte[] putIfAbsent(byte[] key, byte[] val, long ttlNs, long nowNanos) throws CacheException {
        final byte[][] keys = this.keys;
        final long[][] ts = this.ts;
        final boolean[] areInvalid = this.areInvalid;
        final int mask = keys.length - 1;
        int index = (int) (HashUtil.hash(key) & mask);
        final int startIndex = index;
        int dead = -1;

        while (keys[index] != null) {
            if (areInvalid[index]) {
                break;
            }

            // same key
            if (equals(keys[index], key)) {
                // does the value still exist?
                if (ts[index][1] != 0 && nowNanos - ts[index][0] <= ts[index][1]) {
                    return values[index];
                }

                // expired: refresh entry in place
                ts[index][0] = nowNanos;
                ts[index][1] = ttlNs;
                storeValue(index, val);
                return null;
            }

            // existing entry expired ? the first one is kept for the key unless the key is found further on
            if (dead == -1 && (ts[index][1] == 0 || (nowNanos - ts[index][0] > ts[index][1]))) {
                dead = index;
            }

            index = next(index, mask);
            if (index == startIndex) {
                break;
            }
        }

        // reuse the dead slot without changing size
        if (dead != -1) {
            storeValue(dead, val);
            storeKey(dead, key);
            ts[dead][0] = nowNanos;
            ts[dead][1] = ttlNs;
            return null;
        }

        // store new value or replace existing value
        storeValue(index, val);

        // Store key; this is required since key for given hash/location may not necessarily match reused array
        storeKey(index, key);

        // reset time out from current time
        ts[index][0] = nowNanos;
        ts[index][1] = ttlNs;

        // count new key and determine whether or not to grow hash table
        ++size;
        if (size > resizeThreshold) {
            removeExpired();
        }
        return null;

    }

    @Override
    public long getDefaultLife() {
        return defTTLNs;
    }

    /**
     * @return The amount of capacity that must be reached before expired entries that holding values must be removed.
     */
    public int resizeThreshold() {
        return resizeThreshold;
    }

    public int capacity() {
        return keys.length;
    }

    public float loadFactor() {
        return loadFactor;
    }

    /**
     * Iterates over the entries that are valid and not expired. Removal is not supported.
     * 
     */
    abstract class AbstractIterator implements Iterator<byte[]> {
        private int position = -1;

        protected AbstractIterator() {
            reset();
        }

        protected int position() {
            return position;
        }

        @Override
        public boolean hasNext() {
            boolean found = false;
            // This only looks ahead and does not move the position. findNext repeats the scan, so
            // an entry that expires in between can make next() throw NoSuchElementException after
            // hasNext() returned true.
            for (int i = position + 1; i < values.length; i++) {
                if (keys[i] != null && !areInvalid[i] && ts[i][1] != 0
                        && (System.nanoTime() - ts[i][0] <= ts[i][1])) {
                    found = true;
                    break;
                }
            }
            return found;
        }

        protected void findNext() {
            boolean found = false;
            for (int i = position + 1; i < values.length; i++) {
                if (keys[i] != null && !areInvalid[i] && ts[i][1] != 0
                        && (System.nanoTime() - ts[i][0] <= ts[i][1])) {
                    found = true;
                    position = i;
                    break;
                }
            }
            if (!found) {
                throw new NoSuchElementException();
            }
        }

        @Override
        abstract public byte[] next();

        /**
         * Not implemented
         */
        @Override
        public void remove() {
            throw new UnsupportedOperationException("Remove not supported on Iterator");
        }

        void reset() {
            position = -1;
        }
    }

    /**
     * For future considerations and optimization, this relies on each case.
     * 
     * For now the methods are utilized by iterators returning structure private elements.
     * 
     * Some of these methods can bring public structure for a direct element access.
     * 
     */
    public class ValueIterator extends AbstractIterator {
        public ValueIterator() {
            super();
        }

        /**
         * Returns value
         * 
         * @return
         */
        @Override
        public byte[] next() {
            super.findNext();
            return values[super.position()];
        }
    }

    /**
     * For future considerations and optimization, this relies on each case as
     * 
     * 
     * For now the methods are utilized by iterators returning structure private elements.
     * 
     * Some of these methods can bring public structure for a direct element access.
     * 
     */
    public class KeyIterator extends AbstractIterator {

        public KeyIterator() {
            super();
        }

        /**
         * Returns key
         */
        @Override
        public byte[] next() {
            super.findNext();
            return keys[super.position()];
        }
    }

    /**
     * Extends and lazy loads into {@link AbstractSet} for keys. Caches size on creation.
     */
    public class KeySet extends AbstractSet<byte[]> {

        int setSize = -1;

        public KeySet() {
        }

        /**
         * Iterates over derived hash table array
         */
        @Override
        public Iterator<byte[]> iterator() {
            // The key iterator is shared as well, so only one iteration per cache can be in
            // progress at a time.
            keyIterator.reset();
            return keyIterator;
        }

        /**
         * Refresh entry set for most recent update on hash table because hash table is mutable.
         */
        public void reset() {
            setSize = -1;
        }

        /**
         * Caches prior value
         */
        @Override
        public int size() {
            // The count is computed once and then kept until reset() is called, even while entries
            // expire or change.
            if (setSize == -1) {
                setSize = 0;
                for (int i = 0; i < values.length; i++) {
                    if (keys[i] != null && !areInvalid[i] && ts[i][1] != 0
                            && (System.nanoTime() - ts[i][0] <= ts[i][1])) {
                        setSize++;
                    }
                }
            }
            return setSize;
        }
    }

    /**
     * Remove entry without searching for index
     * 
     * @param index
     * @param compactChain
     */
    private void removeEntry(int index, boolean compactChain) {
        if (reuseKeys && reuseObjects) {
            areInvalid[index] = IS_INVALID;
        } else if (reuseKeys) {
            areInvalid[index] = IS_INVALID;
            values[index] = null;
        } else if (reuseObjects) {
            keys[index] = null;
        } else {
            keys[index] = null;
            values[index] = null;
        }
        // Compaction is skipped when the caller discards these arrays afterwards, as rehash does.
        if (compactChain) {
            compactChain(index);
        }
        size--;
    }

    public static class Builder {
        private int initialCapacity = DEFAULT_INITIAL_CAPACITY;
        private long ttlNs = DEFAULT_TTL_NS;
        /**
         * The default 0.5 lies inside the open range accepted by the constructor.
         */
        private float loadFactor = 0.5f;
        private boolean reuseKeys = DEFAULT_REUSE_KEYS;
        private boolean reuseObjects = DEFAULT_REUSE_OBJECTS;

        public Builder() {
        }

        public Z0ByteByteValueExpireCache build() {
            return new Z0ByteByteValueExpireCache(initialCapacity, ttlNs, loadFactor, reuseKeys, reuseObjects);
        }

        /**
         * The given value is rounded up to the next power of two on build.
         */
        public Builder withInitialCapacity(int maxCapacity) {
            this.initialCapacity = maxCapacity;
            return this;
        }

        public Builder withTTLNS(long ttlNs) {
            this.ttlNs = ttlNs;
            return this;
        }

        public Builder withLoadFactor(float loadFactor) {
            this.loadFactor = loadFactor;
            return this;
        }

        public Builder doReuseKeys(boolean reuseKeys) {
            this.reuseKeys = reuseKeys;
            return this;
        }

        public Builder doReuseObjects(boolean reuseObjects) {
            this.reuseObjects = reuseObjects;
            return this;
        }
    }

    /**
     * This buffer is shared by every call. A key of the same length is written into the same
     * array, so each result overwrites the previous one, and the first KEY_OFFSET bytes stay zero.
     */
    private static byte[] tmpKey = new byte[0];
    private final static int KEY_OFFSET = 4;

    private static byte[] getKeyMain(byte[] epc) {
        if (tmpKey.length != (epc.length + KEY_OFFSET)) {
            tmpKey = new byte[epc.length + KEY_OFFSET];
        }
        System.arraycopy(epc, 0, tmpKey, KEY_OFFSET, epc.length);
        return tmpKey;
    }

    public static void main(String[] args) {
        byte[] key1 = HexStringX.getArrayFromHexString("00000000010815125228820042300000");
        byte[] key2 = HexStringX.getArrayFromHexString("00000000010802124617511092100000");
        byte[] key3 = HexStringX.getArrayFromHexString("00000000011263124622511971100000");
        byte[] key3_2 = HexStringX.getArrayFromHexString("00000000010815125228830052300000");
        byte[] key4 = HexStringX.getArrayFromHexString("00000000011201124622740141100000");
        Z0ByteByteValueExpireCache cache = new Z0ByteByteValueExpireCache.Builder().doReuseKeys(true)
                .doReuseObjects(true).withInitialCapacity(4).withTTLNS(TimeUnit.MILLISECONDS.toNanos(1000)).build();
        try {
            cache.putReturnNull(key1, key1);
            Thread.sleep(2000);
            cache.remove(key1);
            cache.putReturnNull(key2, key2);
            Thread.sleep(2000);
            cache.remove(key2);
            cache.putReturnNull(key3, key2);
            Thread.sleep(2000);
            cache.remove(key3);
            cache.putReturnNull(key4, key2);
            Thread.sleep(2000);
            cache.remove(key4);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        cache.getLife(key3_2);

        try {
            File f = new File("/tmp/tags.txt");
            final List<String> tags = StringUtil.toList(FileUtil.fileToString(f), ",");
            List<byte[]> epcs = new ArrayList<byte[]>();
            for (String tag : tags) {
                epcs.add(HexStringX.getArrayFromHexString(tag));
            }
            Z0ByteByteValueExpireCache cache1 = new Z0ByteByteValueExpireCache.Builder().doReuseKeys(true)
                    .doReuseObjects(true).withInitialCapacity(4).withTTLNS(TimeUnit.MILLISECONDS.toNanos(3000))
                    .build();
            for (byte[] epc : epcs) {
                byte[] key = getKeyMain(epc);
                System.out.println("Key[" + HexStringX.printHex(key) + "] index: "
                        + (int) (HashUtil.hash(key) & (cache1.keys.length - 1)));
            }

        } catch (final Exception e) {
            e.printStackTrace();
        }

        try {
            Random r = new Random();
            Z0ByteByteValueExpireCache cache1 = new Z0ByteByteValueExpireCache.Builder().doReuseKeys(true)
                    .doReuseObjects(true).withInitialCapacity(32).withTTLNS(TimeUnit.MILLISECONDS.toNanos(100)).build();
            byte[] key = new byte[] { 1, 2 };
            byte[] values = new byte[] { 1, 2 };
            while (true) {
                // Integer division turns the -1 returned for a missing or expired key into 0.
                long l1 = Math.abs(cache1.getLife(key)/1000000);
                cache1.putReturnNull(key, values);
                System.out.println("life " + l1);
                if (l1 > 50) {
                    System.out.println("expired");
                } else if (l1 == 0) {
                    System.out.println("new");
                }
                Thread.sleep(5 + r.nextInt(120));
            }

        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
}
