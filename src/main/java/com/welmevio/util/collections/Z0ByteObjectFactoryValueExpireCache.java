/*
 * Keeps a hash cache keyed by byte arrays using open addressing. Each slot holds a key, a value
 * object and an insertion time with a TTL in nanoseconds. Lookups, puts and scans probe linearly
 * from the hash masked to the table size. An entry found expired, or with TTL 0, is evicted on the
 * spot by removeEntry, which notifies the optional listener, resets the value through the
 * subclass's resetObject and closes the probe gap with compactChain. After an insert pushes size
 * past resizeThreshold, removeExpired rebuilds the table without expired entries and doubles it if
 * too few were dropped.
 */
package com.welmevio.util.collections;

import com.welmevio.util.AssertUtil;
import com.welmevio.util.ByteUtil;
import com.welmevio.util.hashing.HashUtil;
import com.welmevio.util.objects.TriConsumer;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.dramerio.util.CacheException;
import net.dramerio.util.DateUtil;
import net.dramerio.util.HexStringX;
import net.dramerio.util.ValueCache;

import org.agrona.BitUtil;

/**
 * Capacity is always a power of two, so masking a hash with length - 1 gives a valid slot index.
 */
public abstract class Z0ByteObjectFactoryValueExpireCache<V> implements ValueCache<byte[], V> {
  // Activa la traza de depuración mediante propiedad de sistema.
  private static final boolean DEBUG = System.getProperty("com.welmevio.collections.Z0ByteObjectFactoryValueExpireCache", "false").equalsIgnoreCase("true");

  // Interfaz RemoveListener<V> que permite notificar cuando se elimina un objeto de la cache.
  public interface RemoveListener<V> {
    /**
     * Both removal paths call this before the key slot is cleared, so the listener still sees the
     * key and value that were stored.
     */
    void onRemove(final byte[] key, final V value);
  }
  
  public static final int DEFAULT_INITIAL_CAPACITY = 1024;
  /**
   * The default lies inside the open range (0.1, 0.75) that the three-argument constructor
   * enforces.
   */
  public static final float DEFAULT_LOAD_FACTOR    = 0.5f;

  private final float loadFactor;
  
  /**
   * Recomputed as capacity times loadFactor on every rehash; for example 1024 * 0.5 = 512.
   */
  private int         resizeThreshold;
  
  /**
   * Counts occupied key slots, including entries that have expired but have not been evicted yet.
   */
  private int         size;

  /**
   * A null key marks an empty slot, and probing stops there.
   */
  private byte[][]    keys;
  
  /**
   * A slot may keep its value object after its key is cleared, so getIndexOrEmpty can reset and
   * reuse it.
   */
  private Object[]    values;
  
  // [i][0] instante de inserción en ns, [i][1] TTL en ns.
  private long[][]    ts;

  // TTL (Time To Live) por defecto.
  private final long                             defTTLNs;
  
  /**
   * One shared iterator instance serves every key iteration, so only one key iteration can be in
   * progress at a time.
   */
  private final KeyIterator<byte[]>              keyIterator;
  
  private final ValueIterator                    valueIterator;
  
  private KeySet<byte[]>                         keySet;
  
  private ValueSet<V>                            valueSet;

  /**
   * A null listener disables removal notification.
   */
  private RemoveListener<V> rl;

  public Z0ByteObjectFactoryValueExpireCache(final long ttlNs) {
    this(DEFAULT_INITIAL_CAPACITY, ttlNs, DEFAULT_LOAD_FACTOR);
  }

  /**
   * Rejects load factors outside (0.1, 0.75). For example, initialCapacity 1000 rounds up to 1024
   * slots with a threshold of 512 at load factor 0.5.
   */
  public Z0ByteObjectFactoryValueExpireCache(final int initialCapacity, final long ttlNs, final float loadFactor) {
    if (loadFactor <= 0.1 || loadFactor >= 0.75) {
      throw new IllegalArgumentException("Load factors (" + loadFactor + ") must be > 0.1 and < 0.75");
    }

    this.loadFactor = loadFactor;
    this.size = 0;
    final int capacity = BitUtil.findNextPositivePowerOfTwo(initialCapacity);
    this.resizeThreshold = (int) (capacity * this.loadFactor);

    this.keys = new byte[capacity][];
    this.values = new Object[capacity];
    this.ts = new long[capacity][2];

    this.defTTLNs = ttlNs;

    this.keyIterator = new KeyIterator<byte[]>();
    this.keySet = new KeySet<byte[]>();
    this.valueIterator = new ValueIterator();
    this.valueSet = new ValueSet<V>();
  }

  public void setRemoveListener(RemoveListener<V> rl) {
    this.rl = rl;
  }
  
  /**
   * Called whenever a slot needs a value object and has none.
   */
  public abstract V allocateObject();

  /**
   * Called when an entry is evicted, and when a free slot's leftover object is handed out again.
   */
  public abstract void resetObject(V value);

  public int size() {
    return this.size;
  }

  @Override
  public boolean isEmpty() {
    return size == 0;
  }

  /**
   * Only key1's type picks the comparison. Byte arrays compare by content and anything else uses
   * Object.equals. Lookups pass the stored key first, so keys compare by content.
   */
  private boolean equals(final Object key1, final Object key2) {
    if (key1 instanceof byte[]) {
      return ByteUtil.isEquals((byte[]) key1, (byte[]) key2);
    } else {
      return key1.equals(key2);
    }
  }

  /**
   * Wraps around the table, for example index 1023 with mask 1023 gives 0.
   */
  private static int next(int index, final int mask) {
    return ++index & mask;
  }

  @Override
  public boolean containsKey(final Object key) {
    // Has a side effect: an expired entry found for the key is evicted.
    return getIndexOrNull(key, System.nanoTime()) != -1;
  }

  private int getIndexOrEmpty(final Object key) {
    return getIndexOrEmpty(key, System.nanoTime());
  }

  /**
   * Probes from the key's home slot. The counter bounds the walk to one pass over the table. If
   * the match has expired, the entry is evicted. The search restarts when compaction moved another
   * entry into that slot; otherwise the now-empty slot is returned without storing the key.
   */
  private int getIndexOrEmpty(final Object key, final long nowNanos) {
    final byte[][] keys = this.keys;
    final long[][] ts = this.ts;
    final int mask = keys.length - 1;
    int index = (int) (HashUtil.hash(key) & mask);
    int counter = this.keys.length;
    while (keys[index] != null && counter-- > 0) {
      if (equals(keys[index], key)) {
        if (ts[index][1] == 0 || nowNanos - ts[index][0] > ts[index][1]) {
          final boolean compacted = removeEntry(index, true);
          if (compacted) {
            return getIndexOrEmpty(key, nowNanos);
          } else {
            return index;
          }
        }
        // A live entry with no value object gets one allocated.
        if (null == values[index]) {
          values[index] = allocateObject();
        }
        return index;
      }
      index = next(index, mask);
    }
    // The loop can end on a non-null key only when the counter ran out, which means every slot was
    // probed; -1 reports a full table.
    if (keys[index] != null) {
      return -1;
    }
    // A free slot hands out its leftover object after resetObject, or a new one; the key is not
    // written here.
    if (null == values[index]) {
      values[index] = allocateObject();
    } else {
      this.resetObject((V) values[index]);
    }
    return index;
  }
  
  /**
   * Same probe as getIndexOrEmpty but never allocates. An expired match is evicted and reported as
   * absent.
   */
  private int getIndexOrNull(final Object key, final long nowNanos) {
    final byte[][] keys = this.keys;
    final long[][] ts = this.ts;
    final int mask = keys.length - 1;
    int index = (int) (HashUtil.hash(key) & mask);
    int counter = this.keys.length;
    while (keys[index] != null && counter-- > 0) {
      if (equals(keys[index], key)) {
        if (ts[index][1] == 0 || nowNanos - ts[index][0] > ts[index][1]) {
          removeEntry(index, true);
          return -1;
        }
        return index;
      }
      index = next(index, mask);
    }
    return -1;
  }

  /**
   * Order matters: the listener is notified first, then the key is cleared, then the value is
   * reset but left in the slot for reuse, and size drops last. Returns true when compaction moved
   * an entry into index, so index-scanning callers re-examine that slot. Rehash passes false
   * because compaction would shift later entries into slots its scan has already passed.
   */
  private boolean removeEntry(final int index, final boolean compactChain) {
    boolean processed = false;
    if (rl != null) {
      rl.onRemove(keys[index], (V) values[index]);
    }
    if (DEBUG)
      System.out.println("ZO() Remove entry(" + compactChain + "): " + HexStringX.printHex(keys[index]) + ":" + values[index]);
    keys[index] = null;
    this.resetObject((V) values[index]);
    if (compactChain) {
      processed = compactChain(index);
    }
    --size;
    return processed;
  }

  @Override
  public boolean containsValue(final Object value) {
    boolean found = false;
    if (null != value) {
      for (int i = 0; i < values.length; i++) {
        if (keys[i] != null && equals(value, values[i]) && ts[i][1] != 0 && System.nanoTime() - ts[i][0] <= ts[i][1]) {
          found = true;
          break;
        }
      }
    }
    return found;
  }

  @Override
  public V get(final Object key) {
    return getOrEmpty(key);
  }

  /**
   * For a byte-array key this returns a value object, creating and storing one when the lookup
   * reports a full table. Any other key type on a full table throws CacheException.
   */
  public V getOrEmpty(final Object key) {
    return getOrEmpty(key, System.nanoTime());
  }

  public V getOrNull(final Object key) {
    return getOrNull(key, System.nanoTime());
  }

  /**
   * Taking nowNanos lets a caller judge expiry against one clock reading.
   */
  public V getOrEmpty(final Object key, final long nowNanos) {
    final int index = getIndexOrEmpty(key, nowNanos);
    if (index == -1) {
      if(key instanceof byte[]) {
        final V value = allocateObject();
        put((byte[])key, value);
        return value;
      } else {
        throw new CacheException();
      }
    } else {
      return (V) values[index];
    }
  }

  public V getOrNull(final Object key, final long nowNanos) {
    final int index = getIndexOrNull(key, nowNanos);
    if (index == -1) {
      return null;
    } else {
      return (V) values[index];
    }
  }
  
  @Override
  public long getLife(final byte[] key) {
    // Remaining life is insertion time plus TTL minus now; for example, inserted at 1000 with TTL
    // 500 and read at 1200 gives 300. An absent or expired key gives -1.
    final int index = getIndexOrNull(key, System.nanoTime());
    return index == -1 ? -1 : ts[index][0] + ts[index][1] - System.nanoTime();
  }

  @Override
  public V put(final byte[] key, final V value) {
    return put(key, value, this.defTTLNs);
  }

  @Override
  public V putIfAbsent(final byte[] key, final V value) {
    return putIfAbsent(key, value, this.defTTLNs);
  }

  @Override
  public V remove(final Object key) {
    // Unlike the lookups, this does not check expiry and returns the stored value even if it has
    // expired.
    final byte[][] keys = this.keys;
    final int mask = keys.length - 1;
    int index = (int) (HashUtil.hash(key) & mask);
    while (keys[index] != null) {
      if (equals(keys[index], key)) {
        final Object obj = values[index];
        // The removed object goes to the caller, so unlike removeEntry it is neither reset nor left
        // in the slot for reuse; the slot gets a new object when it is handed out again.
        if (rl != null) {
          rl.onRemove(keys[index], (V) obj);
        }
        keys[index] = null;
        values[index] = null;
        // Lookups stop at the first null key, so the gap must be closed or keys further along the
        // chain become unreachable.
        compactChain(index);
        --size;
        return (V) obj;
      }
      index = next(index, mask);
    }
    return null;
  }

  /**
   * Compact the backing arrays by rehashing with an open addressing probing
   * sequence without deleted slots. This method is O(n) if deleteIndex passed,
   * with the worst case of compacting the full array.
   *
   * @param deleteIndex slot index representing the newly empty slot at which to
   *          start the compact.
   * @return true if at least one entry was moved.
   */
  private boolean compactChain(int deleteIndex) {
    final byte[][] keys = this.keys;
    final int mask = keys.length - 1;
    int index = deleteIndex;
    boolean processed = false;
    while (true) {
      index = next(index, mask);
      if (keys[index] == null) {
        return processed;
      }
      final int hash = (int) (HashUtil.hash(keys[index]) & mask);
      // An entry may move back to deleteIndex only if its home slot is not in the cyclic range
      // (deleteIndex, index]. With mask 7, deleteIndex 2 and index 3, home 1 moves but home 3
      // stays. With deleteIndex 6 and index 0 after wrapping, home 5 moves but home 7 stays.
      if ((index < hash && (hash <= deleteIndex || deleteIndex <= index)) || (hash <= deleteIndex && deleteIndex <= index)) {
        keys[deleteIndex] = keys[index];
        // Values are swapped rather than copied, so the object left at deleteIndex ends up in the
        // vacated slot for later reuse.
        final V tmp = (V) values[deleteIndex];
        values[deleteIndex] = values[index];
        values[index] = tmp;
        ts[deleteIndex][0] = ts[index][0];
        ts[deleteIndex][1] = ts[index][1];
        keys[index] = null;
        deleteIndex = index;
        processed = true;
      }
    }
  }

  @Override
  public void clear() {
      // Only keys are cleared. Value objects and times stay behind, and the listener is not
      // called.
      Arrays.fill(keys, null);
      this.size = 0;
  }

  @Override
  public Set<byte[]> keySet() {
    // The shared set's cached size is cleared so the next size() recounts.
    this.keySet.reset();
    return this.keySet;
  }

  @Override
  public Collection<V> values() {
    this.valueSet.reset();
      return this.valueSet;
  }

  /**
   * The flag is true when elapsed time exceeds the TTL, so a TTL 0 entry counts as expired once
   * any time has passed. Nothing is evicted.
   */
  public void forEachEntry(final TriConsumer<byte[], ? super V, Boolean> action) {
    Objects.requireNonNull(action);
    for (int i = 0, n = values.length; i < n; i++)
      if (keys[i] != null)
        action.accept(keys[i], (V) values[i], (System.nanoTime() - this.ts[i][0] > this.ts[i][1]));
  }

  /**
   * Always prints the summary line; debug adds one line per slot. busy plus expired equals the
   * occupied slots.
   */
  public void status(final boolean debug) {
    int free    = 0;
    int busy    = 0;
    int expired = 0;
    final long now = System.nanoTime();
    for (int i = 0, n = this.values.length; i < n; i++) {
      if (debug) {
        System.out.print("[" + DateUtil.toNiceDateString("yyyyMMdd.HHmmss.SSS") + "] Z0.status() index[" + i + "] ");
      }

      if (keys[i] == null) {
        if (debug) {
          System.out.println("free");
        }
        ++free;
      } else {
        if (this.ts[i][1] != 0l && now - ts[i][0] <= this.ts[i][1]) {
          ++busy;
          if (debug) {
            System.out.println("busy: " + HexStringX.printHex(keys[i]) + ":" + values[i]);
          }
        } else {
          ++expired;
          if (debug) {
            System.out.println("expired: " + HexStringX.printHex(keys[i]) + ":" + values[i]);
          }
        }
      }
    }
    System.out.println("[" + DateUtil.toNiceDateString("yyyyMMdd.HHmmss.SSS") + "] Z0.status()." + " capacity " + keys.length + " free " + free + " busy " + busy + " expired " + expired);
  }

  @Override
  public Set<Map.Entry<byte[], V>> entrySet() {
    return (Set<Map.Entry<byte[], V>>) AssertUtil.notImplemented();
  }
  
  
  @Override
  public V put(final byte[] key, final V value, final long ttlNs) {
    return put(key, value, ttlNs, System.nanoTime());
  }
  


  /**
   * An existing key gets a new time, TTL and value, and the previous object is returned to the
   * caller without being reset.
   */
  public V put(final byte[] key, final V value, final long ttlNs, final long nowNanos) {      
    final byte[][] keys = this.keys;
    final long[][] ts = this.ts;
    final int mask = keys.length - 1;
    int index = (int) (HashUtil.hash(key) & mask);
    int dead = -1;
    while (keys[index] != null) {
      if (equals(keys[index], key)) {
        ts[index][0] = nowNanos;
        ts[index][1] = ttlNs;
        final V old = (V) values[index];
        values[index] = value;
        return old;
      }
      // The first slot whose entry has expired, or has TTL 0, is kept for the key unless the key is
      // found further on.
      if (dead == -1 && (ts[index][1] == 0l || nowNanos - ts[index][0] > ts[index][1])) {
        dead = index;
      }
      index = next(index, mask);
    }
    // The dead slot is overwritten in place. size is not incremented because that slot was
    // already counted.
    if (dead != -1) {
      // The expired entry in this slot is replaced without calling the listener or resetObject.
      keys[dead] = key;
      values[dead] = value;
      ts[dead][0] = nowNanos;
      ts[dead][1] = ttlNs;
      return null;
    }
    keys[index] = key;
    values[index] = value;
    ts[index][0] = nowNanos;
    ts[index][1] = ttlNs;
    size++;
    
    // Only a newly occupied empty slot can push size past the threshold.
    if (this.size > this.resizeThreshold) {  
      removeExpired();
    }
    return null;
  }

  /**
   * Rebuilds at the same capacity, which drops expired entries. If fewer than two thirds of the
   * old size were dropped, the table doubles. For example, with size 513 the bar is 342, so
   * dropping 100 doubles the table but dropping 400 does not.
   */
  private void removeExpired() {
    final int total = this.values.length;
    final int currentSize = this.size;
    this.rehash(total);
    int expired = currentSize - this.size;
    System.out.println("Z0ByteObjectFactoryValueExpireCache() Current size: " + currentSize + " Removed expired: " + expired);
    if (expired < currentSize * 2 / 3) increaseCapacity();
  }
  
  private void increaseCapacity()
  {
    // Doubling 2^30 overflows to a negative int, which stops further growth.
    final int newCapacity = this.values.length << 1;
    if (newCapacity < 0)
    {
      throw new IllegalStateException("Max capacity reached at size=" + this.size);
    }
    rehash(newCapacity);
  }

  /**
   * Live entries, kept while elapsed time is below their TTL, are reinserted by linear probing
   * under the new mask. Others go through removeEntry without compaction, which notifies the
   * listener, resets the object and decrements size. The new arrays hold no spare value objects.
   */
  private void rehash(final int newCapacity)
  {
    final int mask = newCapacity - 1;
    // Set before copying; for example 2048 * 0.5 = 1024.
    this.resizeThreshold = (int) (newCapacity * this.loadFactor);

    final int currentSize = this.size;
    Object[] tempValues = new Object[newCapacity];
    byte[][] tempKeys = new byte[newCapacity][];
    long[][] tempTs = new long[newCapacity][2];
    final int total = values.length;
    
    for (int i = 0; i < total; i++) {      
      final byte[] key = this.keys[i];
      final long t0 = this.ts[i][0];
      final long t1 = this.ts[i][1];
      if (null != key && t1 != 0l && System.nanoTime() - t0 < t1) {
        int newHash = (int) (HashUtil.hash(key) & mask);  
        while (null != tempKeys[newHash])
        {
          newHash = next(newHash, mask);
        }
        tempKeys[newHash] = key;
        tempValues[newHash] = values[i];
        tempTs[newHash][0] = t0;
        tempTs[newHash][1] = t1;
      } else {
        if (null != key)
          removeEntry(i, false);
      }
    }
    
    keys = tempKeys;
    values = tempValues;
    this.ts = tempTs;
   
    System.out.println("[Z0ByteObjectFactoryValueExpireCache][" + DateUtil.toNiceDateString("yyyyMMdd.HHmmss.SSS") + "] Z0() Rehashed to " + newCapacity + " . Initial size: " + currentSize + " Final size: " + size);    
  }

  @Override
  public V putIfAbsent(final byte[] key, final V value, final long ttlNs) {
    final byte[][] keys = this.keys;
    final long[][] ts = this.ts;
    final int mask = keys.length - 1;
    int index = (int) (HashUtil.hash(key) & mask);
    int dead = -1;
    while (keys[index] != null) {
      if (equals(keys[index], key)) {
        final long now = System.nanoTime();
        if (ts[index][1] == 0 || now - ts[index][0] > ts[index][1]) {
          ts[index][0] = now;
          ts[index][1] = ttlNs;
          values[index] = value;
          return null;
        } else {
          return (V) values[index];
        }
      }
      // Live entries are skipped. The first expired or TTL 0 slot is remembered as a place to
      // insert.
      if (ts[index][1] != 0l && System.nanoTime() - ts[index][0] <= ts[index][1]) {
        index = next(index, mask);
      } else {
        if (dead == -1) {
          dead = index;
        }
        index = next(index, mask);
      }
    }
    if (dead != -1) {
      keys[dead] = key;
      values[dead] = value;
      ts[dead][0] = System.nanoTime();
      ts[dead][1] = ttlNs;
      return null;
    }
    keys[index] = key;
    values[index] = value;
    ts[index][0] = System.nanoTime();
    ts[index][1] = ttlNs;
    size++;
    if (this.size > this.resizeThreshold) {
      removeExpired();
    }
    return null;
  }

  // Recorre las entradas vigentes, eliminando las expiradas que encuentra.
  abstract class AbstractIterator<T> implements Iterator<T> {
    /**
     * Index of the slot last returned by next, or -1 before the first call.
     */
    private int position = -1;

    protected AbstractIterator() {
      reset();
    }

    protected int position() {
      return position;
    }

    @Override
    public boolean hasNext() {
      // Rescans from position + 1 on every call without moving position, evicting expired entries
      // it passes.
      boolean found = false;
      for (int i = this.position + 1; i < values.length; i++) {
        if (null != keys[i]) {
          if (ts[i][1] != 0 && System.nanoTime() - ts[i][0] <= ts[i][1]) {
            found = true;
            break;
          } else {
            if (removeEntry(i, true)) {
              // Compaction moved an entry into slot i, so stepping back makes the loop examine i
              // again.
              i--;
            }
          }
        }
      }
      return found;
    }

    /**
     * Advances position to the next live slot, or throws when none remains.
     */
    protected void findNext() {
      boolean found = false;
      for (int i = this.position + 1; i < values.length; i++) {
        if (null != keys[i]) {
          if (ts[i][1] != 0 && System.nanoTime() - ts[i][0] <= ts[i][1]) {
            found = true;
            this.position = i;
            break;
          } else {
            if (removeEntry(i, true)) {
              i--;
            }
          }
        }
      }
      if (!found) {
        throw new NoSuchElementException();
      }
    }

    @Override
    public abstract T next();

    @Override
    public void remove() {
      // Removal is unsupported, so deleting while iterating has to go through the cache itself.
      throw new UnsupportedOperationException("Remove not supported on Iterator");
    }

    void reset() {
      this.position = -1;
    }
  }

  public class ValueIterator extends AbstractIterator<Object> {
    public ValueIterator() {
      super();
    }

    @Override
    public Object next() {
      findNext();
      // Returns the object held in the slot that findNext chose.
      return values[position()];
    }
  }

  public class KeyIterator<K> extends AbstractIterator<K> {
    public KeyIterator() {
      super();
    }

    @Override
    public K next() {
      this.findNext();
      return (K) keys[position()];
    }
  }

  public class ValueSet<K> extends AbstractSet<K> {
    /**
     * -1 means the count is not cached; values() resets it.
     */
    int setSize = -1;

    @Override
    public Iterator<K> iterator() {
      // Resetting the shared iterator restarts any iteration already in progress on it.
      valueIterator.reset();
      return (Iterator<K>) valueIterator;
    }

    public void reset() {
      this.setSize = -1;
    }

    @Override
    public int size() {
      // The first call counts live entries and evicts expired ones; later calls return the cached
      // count until reset.
      if (setSize == -1) {
        setSize = 0;
        for (int i = 0; i < values.length; i++) {
          if (null != keys[i]) {
            if (ts[i][1] != 0 && System.nanoTime() - ts[i][0] <= ts[i][1]) {
              ++setSize;
            } else {
              if (removeEntry(i, true)) {
                i--;
              }
            }
          }
        }
      }
      return setSize;
    }
  }

  public class KeySet<K> extends AbstractSet<K> {
    /**
     * -1 means the count is not cached; keySet() resets it.
     */
    int setSize = -1;

    @Override
    public Iterator<K> iterator() {
      // Resetting the shared iterator restarts any iteration already in progress on it.
      keyIterator.reset();
      return (Iterator<K>) keyIterator;
    }

    public void reset() {
      this.setSize = -1;
    }

    @Override
    public int size() {
      // The first call counts live entries and evicts expired ones; later calls return the cached
      // count until reset.
      if (setSize == -1) {
        setSize = 0;
        for (int i = 0; i < values.length; i++) {
          if (null != keys[i]) {
            if (ts[i][1] != 0 && System.nanoTime() - ts[i][0] <= ts[i][1]) {
              ++setSize;
            } else {
              if (removeEntry(i, true)) {
                i--;
              }
            }
          }
        }
      }
      return setSize;
    }
  }

  /**
   * Runs an endless demo: 256 slots with a one-second TTL get a random 12-byte key every 5 ms.
   * Status with per-slot detail is printed every 1000 rounds.
   */
  public static void main(final String[] args) {    
    final Z0ByteObjectFactoryValueExpireCache<byte[]> cache = new Z0ByteObjectFactoryValueExpireCache<byte[]>(256, TimeUnit.SECONDS.toNanos(1), 0.5f) {

      @Override
      public byte[] allocateObject() {
        // Each value object is a 12-byte array.
        return new byte[12];
      }

      @Override
      public void resetObject(final byte[] value) {        
        // Resetting zero-fills the array in place.
        Arrays.fill(value, (byte)0);        
      }      
    };
    
    final Random r = new Random();
    long counter = 0;
    while (true) {
      if ((counter++ % 1000L) == 0) {
        System.out.print("OK ");
        cache.status(true);
      }
      final byte[] tmp = new byte[12];
      r.nextBytes(tmp);
      // Gets a slot object for the key, then put stores the key with that object.
      final byte[] status = cache.getOrEmpty(tmp);
      cache.put(tmp, status);
      try {
        Thread.sleep(5l);
      } catch (final InterruptedException e) {
        e.printStackTrace();
      }
    }
  }
  
  public int resizeThreshold() {
    return this.resizeThreshold;
  }

  public int capacity() {
    // The key array's length is the capacity, always a power of two.
    return this.keys.length;
  }

  public float loadFactor() {
    return this.loadFactor;
  }

  @Override
  public void putAll(final Map<? extends byte[], ? extends V> m) {
    // Bulk insertion is not supported and always throws.
    throw new RuntimeException("NOT_IMPLEMENTED");
  }

  @Override
  public long getDefaultLife() {
    // Returns the default TTL in nanoseconds used by put and putIfAbsent without an explicit TTL.
    return this.defTTLNs;
  }
}
