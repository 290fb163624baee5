/*
 * Keeps byte-array keys mapped to primitive long values in one open-addressing table with linear
 * probing, where each slot also stores an insertion time and a time to live taken from
 * System.nanoTime. Lookups, iterators and set sizes treat an entry as live only while its TTL is
 * nonzero and the elapsed time does not exceed it. They evict any expired entries they meet and
 * close the gap with backward-shift compaction, so probe chains stay unbroken. Inserts reuse the
 * first expired slot in a key's chain. Once size passes the threshold, the table is rehashed to
 * drop expired entries and doubled if too few were dropped.
 */
package com.welmevio.util.collections;

import com.welmevio.util.AssertUtil;
import com.welmevio.util.ByteUtil;
import com.welmevio.util.hashing.HashUtil;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.dramerio.util.CacheException;
import net.dramerio.util.DateUtil;
import net.dramerio.util.ValueCache;

import org.agrona.BitUtil;

public class Z0ByteLongValueExpireCache implements ValueCache<byte[], Long> {
	public static final int DEFAULT_INITIAL_CAPACITY = 1024;
	public static final float DEFAULT_LOAD_FACTOR = 0.5f;
	public static final long DEFAULT_NULL_VALUE = 0L;

	/**
	 * Fixed at construction; each rehash multiplies it by the new capacity to get resizeThreshold.
	 */
	private final float loadFactor;
	private int resizeThreshold;

	/**
	 * Counts occupied key slots, including expired entries not yet evicted; reusing an expired
	 * slot on put leaves it unchanged.
	 */
	private int size;

	/**
	 * A null key marks an empty slot, which ends every probe chain; keys, values and ts are
	 * indexed in parallel.
	 */
	private byte[][] keys;
	private long[] values;
	// per slot: [0] = time of insertion (nanos), [1] = time to live (nanos, 0 means expired)
	private long[] [] ts;

	/**
	 * TTL in nanoseconds used by the put and putIfAbsent overloads that take none.
	 */
	private final long defTTLNs;

	private final KeyIterator<byte[]> keyIterator;
	private final ValueIterator valueIterator;

	private int mask;

	private KeySet<byte[]> keySet;

	private ValueSet<Long> valueSet;

	/**
	 * Returned by get, remove and the insert methods when no live entry existed, so a stored value
	 * equal to it can't be told from absence.
	 */
	private long nullValue;

	/**
	 * With 1024 slots and load factor 0.5 the threshold is 512, so the 513th new key triggers the
	 * first rehash check.
	 */
	public Z0ByteLongValueExpireCache(final long ttlNs) {
		this(DEFAULT_INITIAL_CAPACITY, ttlNs, DEFAULT_LOAD_FACTOR, DEFAULT_NULL_VALUE);
	}

	public Z0ByteLongValueExpireCache(final int maxCapacity, final long ttlNs, final float loadFactor,
			final long nullValue) {
		// Both bounds are exclusive, so 0.1 and 0.75 themselves are rejected.
		if (loadFactor <= 0.1 || loadFactor >= 0.75) {
			throw new IllegalArgumentException(
					"Load factors (" + loadFactor + ") must be > " + 0.1 + " and < " + 0.75);
		}

		this.loadFactor = loadFactor;
		this.size = 0;

		// A power of two lets index & mask act as modulo, e.g. 1000 becomes 1024 with mask 1023
		// and threshold 512 at load factor 0.5.
		int capacity = BitUtil.findNextPositivePowerOfTwo(maxCapacity);
		this.resizeThreshold = (int) (capacity * loadFactor);

		this.keys = new byte[capacity][];
		this.values = new long[capacity];
		Arrays.fill(this.values, nullValue);
		this.ts = new long[capacity][2];
		this.mask = capacity - 1;

		this.defTTLNs = ttlNs;
		this.nullValue = nullValue;
		this.keyIterator = new KeyIterator<byte[]>();
		this.keySet = new KeySet<byte[]>();
		this.valueIterator = new ValueIterator();
		this.valueSet = new ValueSet<Long>();
	}

	@Override
	public int size() {
		return this.size;
	}

	@Override
	public boolean isEmpty() {
		return 0 == this.size;
	}

	/**
	 * Compares by content through ByteUtil when the first argument is a byte array, otherwise with
	 * Object.equals; callers pass a non-null stored key or checked value first.
	 */
	private boolean equals(final Object one, final Object another) {
		if (one instanceof byte[]) {
			return ByteUtil.isEquals((byte[]) one, (byte[]) another);
		}

		return one.equals(another);
	}

	/**
	 * Wraps from the last slot to 0, e.g. with mask 7, slot 7 steps to 0.
	 */
	private static int next(int index, final int mask) {
		return (index + 1) & mask;
	}

	@Override
	public boolean containsKey(final Object key) {
		return -1 != this.getIndex(key);
	}

	/**
	 * Probes from the key's home slot to the first empty slot; a match is returned only while
	 * live, otherwise it is evicted and -1 returned, so even a read can shrink size and move
	 * entries.
	 */
	private int getIndex(final Object key) {

		final byte[][] keys = this.keys;
		final long[][] ts = this.ts;
		final int mask = keys.length - 1;
		int index = (int) (HashUtil.hash(key) & mask);

		while (null != keys[index]) {
			if (this.equals(keys[index], key)) {
				// Subtracting nanoTime readings before comparing is the form that stays correct
				// across nanoTime overflow; a TTL of 0 always counts as expired.
				if (0 != ts[index][1] && (System.nanoTime() - ts[index][0] <= ts[index][1])) {
					return index;
				} else {
					this.removeEntry(index, true);
					return -1;
				}
			}

			index = next(index, mask);
		}

		return -1;
	}

	/**
	 * compact is false only from rehash, where shifting entries backward while the old arrays are
	 * being scanned could move a live entry into a slot already visited and skip copying it.
	 */
	private void removeEntry(final int index, final boolean compact) {
		this.keys[index] = null;
		this.values[index] = this.nullValue;
		if (compact) {
			this.compactChain(index);
		}

		this.size--;
	}

	@Override
	public boolean containsValue(final Object value) {
		// Scans every slot; expired entries are skipped but not evicted, and the stored long is
		// boxed for comparison, so only a Long argument can match.
		boolean found = false;

		if (null != value) {
			for (int i = 0; i < this.values.length; i++) {
				if (null != this.keys[i] && 0 != this.ts[i][1]
						&& (System.nanoTime() - this.ts[i][0] <= this.ts[i][1])
						&& this.equals(value, this.values[i])) {
					found = true;
					break;
				}
			}
		}

		return found;
	}

	public long get(final byte[] key) {
		final int index = this.getIndex(key);

		return -1 == index ? this.nullValue : this.values[index];
	}

	/**
	 * Remaining nanoseconds are insertion time plus TTL minus now, e.g. inserted at 1000 with TTL
	 * 500 and read at 1200 gives 300; -1 means absent or expired.
	 */
	@Override
	public long getLife(final byte[] key) {
		final int index = this.getIndex(key);
		if (-1 == index) {
			return -1L;
		}

		return (this.ts[index][0] + this.ts[index][1]) - System.nanoTime();
	}

	public long put(final byte[] key, final long value) {
		return this.put(key, value, this.defTTLNs);
	}

	public long putIfAbsent(final byte[] key, final long value) {
		return this.putIfAbsent(key, value, this.defTTLNs);
	}

	/**
	 * Probes like getIndex but never checks expiry, so an expired entry still present is removed
	 * and its stored value returned.
	 */
	public long remove(final byte[] key) {
		final byte[][] keys = this.keys;
		final int mask = keys.length - 1;
		int index = (int) (HashUtil.hash(key) & mask);

		while (null != keys[index]) {
			if (this.equals(keys[index], key)) {
				keys[index] = null;
				final long removedValue = this.values[index];
				this.values[index] = this.nullValue;

				// Later chain members that hashed at or before this slot must be pulled back, or a
				// lookup would stop at the new hole and miss them.
				this.compactChain(index);

				this.size--;

				return removedValue;
			}

			index = next(index, mask);
		}

		return this.nullValue;
	}

	/**
	 * Walks forward from the hole to the next empty slot and moves an entry into the hole when its
	 * home slot lies outside the cyclic range after the hole up to that entry; the entry's old
	 * slot then becomes the hole.
	 */
	private void compactChain(int deleteIndex) {
		final byte[][] keys = this.keys;
		final int mask = keys.length - 1;

		int index = deleteIndex;
		while (true) {
			index = next(index, mask);
			if (null == keys[index]) {
				break;
			}

			final int hash = (int) (HashUtil.hash(keys[index]) & mask);
			// With 8 slots and a hole at 3, an entry at 4 whose home is 3 moves, but one whose
			// home is 4 stays; after wrapping, hole 7 and an entry at 0 with home 6 moves since 0
			// < 6 and 6 <= 7.
			if ((index < hash && (hash <= deleteIndex || deleteIndex <= index))
					|| (hash <= deleteIndex && deleteIndex <= index)) {
				keys[deleteIndex] = keys[index];
				this.values[deleteIndex] = this.values[index];
				this.ts[deleteIndex][0] = this.ts[index][0];
				this.ts[deleteIndex][1] = this.ts[index][1];

				keys[index] = null;
				this.values[index] = this.nullValue;
				deleteIndex = index;
			}
		}
	}

	@Override
	public void clear() {
		// Only keys are nulled; stale values and times remain but every read checks the key slot
		// first, and inserts overwrite them.
		Arrays.fill(this.keys, null);
		this.size = 0;
	}

	@Override
	public Set<byte[]> keySet() {
		// Clearing the cached size makes the next size() recount; the same set object is returned
		// on every call.
		this.keySet.reset();
		return this.keySet;
	}

	@Override
	public Collection<Long> values() {
		this.valueSet.reset();
		return this.valueSet;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Set<Map.Entry<byte[], Long>> entrySet() {
		return (Set<Map.Entry<byte[], Long>>) AssertUtil.notImplemented();
	}

	/**
	 * An existing key, live or expired, gets the new value, a fresh insertion time and ttlNs, and
	 * its old value is returned; otherwise the key goes into the remembered expired slot or, if
	 * none, the empty slot that ended the probe.
	 */
	public long put(final byte[] key, final long value, final long ttlNs) {
		final byte[][] keys = this.keys;
		final long[][] ts = this.ts;
		final int mask = keys.length - 1;
		int index = (int) (HashUtil.hash(key) & mask);
		int dead = -1;

		while (true) {
			if (null != keys[index]) {
				if (this.equals(keys[index], key)) { // found key
					ts[index][0] = System.nanoTime();
					ts[index][1] = ttlNs;

					final long oldValue = this.values[index];
					this.values[index] = value;
					return oldValue;
				} else if (dead != -1 || (0 != ts[index][1] && (System.nanoTime() - ts[index][0] <= ts[index][1]))) {
					index = next(index, mask);
				} else { // if is expired, keep it for the key unless the key is found further on
					dead = index;
					index = next(index, mask);
				}
			} else if (dead != -1) { // not found key, replace the first expired
				// The earlier expired slot lies in this key's own probe chain, so later lookups
				// still reach it, and size stays the same because that slot was already counted.
				keys[dead] = key;
				this.values[dead] = value;

				ts[dead][0] = System.nanoTime();
				ts[dead][1] = ttlNs;

				return this.nullValue;
			} else { // not found key
				keys[index] = key;
				this.values[index] = value;

				ts[index][0] = System.nanoTime();
				ts[index][1] = ttlNs;

				this.size++;
				// Only a fresh slot can push size past the threshold.
				if (this.size > this.resizeThreshold) {
					this.removeExpired();
				}

				return this.nullValue;
			}
		}
	}

	/**
	 * Rehashes at the same capacity to drop expired entries, then doubles unless at least two
	 * thirds were expired, e.g. 513 entries with 100 expired gives 100 < 342 and grows 1024 slots
	 * to 2048, while 400 expired keeps 1024.
	 */
	private void removeExpired() {
		final int total = this.values.length;
		final int currentSize = this.size;
		this.rehash(total);
		final int expired = currentSize - this.size;
		System.out.println("Z0ByteLongValueExpireCache() Current size: " + currentSize + " Removed expired: " + expired);
		if (expired < (currentSize * 2) / 3) {
			this.increaseCapacity();
		}
	}

	/**
	 * Counts empty, live and expired slots, printing the last two as percentages of table length.
	 */
	private void printStats() {
		int empty = 0;
		int busy = 0;
		int expired = 0;

		final int size = this.values.length;
		for (int i = 0; i < size; i++) {
			if (null == this.keys[i]) {
				empty++;
			} else if (0 != ts[i][1] && (System.nanoTime() - ts[i][0] <= ts[i][1])) {
				busy++;
			} else {
				expired++;
			}
		}

		System.out.printf("[STATS] Max length %d, busy %d (%.2f), expired %d (%.2f)\n", this.values.length, busy,
				(busy * 100f) / this.values.length, expired, (expired * 100f) / this.values.length);
	}

	private void increaseCapacity() {
		this.printStats();
		// Shifting 2^30 left yields a negative int, caught here before any array is allocated.
		final int newCapacity = this.values.length << 1;
		if (newCapacity < 0) {
			throw new IllegalStateException("Max capacity reached at size=" + this.size);
		}

		this.rehash(newCapacity);
	}

	/**
	 * Copies each live entry to its new home slot in fresh arrays and evicts the rest from the old
	 * arrays, so size ends as the live count.
	 */
	private void rehash(final int newCapacity) {
		final int mask = newCapacity - 1;
		this.resizeThreshold = (int) (newCapacity * this.loadFactor);

		final int currentSize = this.size;

		final long[] tempValues = new long[newCapacity];
		Arrays.fill(tempValues, this.nullValue);
		final byte[][] tempKeys = new byte[newCapacity][];
		final long[][] tempTs = new long[newCapacity][2];

		final int total = this.values.length;
		for (int i = 0; i < total; i++) {
			final byte[] key = this.keys[i];

			final long t0 = this.ts[i][0];
			final long t1 = this.ts[i][1];

			if (null != key && t1 != 0 && System.nanoTime() - t0 < t1) {
				int newHash = (int) (HashUtil.hash(key) & mask);
				// The fresh arrays have no deletions and each key is copied once, so stepping to
				// the first empty slot suffices with no key comparison.
				while (null != tempKeys[newHash]) {
					newHash = next(newHash, mask);
				}

				tempKeys[newHash] = key;
				tempValues[newHash] = this.values[i];

				tempTs[newHash][0] = t0;
				tempTs[newHash][1] = t1;
			} else if (null != key) {
				this.removeEntry(i, false);
			}
		}

		this.keys = tempKeys;
		this.values = tempValues;
		this.ts = tempTs;

		this.mask = newCapacity - 1;
		System.out.println("[Z0ByteLongValueExpireCache][" + DateUtil.toNiceDateString("yyyyMMdd.HHmmss.SSS")
				+ "] Z0() Rehashed to " + newCapacity + " . Initial size: " + currentSize + " Final size: " + this.size);
	}

	/**
	 * Probes exactly like put, but a live match is left untouched and its value returned, while an
	 * expired match is overwritten and treated as absent, returning nullValue.
	 */
	public long putIfAbsent(byte[] key, long value, long ttlNs) {
		final byte[][] keys = this.keys;
		final long[][] ts = this.ts;
		final int mask = keys.length - 1;
		int index = (int) (HashUtil.hash(key) & mask);
		int dead = -1;

		while (true) {
			if (null != keys[index]) {
				if (this.equals(keys[index], key)) { // found key
					final long now = System.nanoTime();
					if (0 != ts[index][1] && now - ts[index][0] <= ts[index][1]) {
						return this.values[index];
					} else {
						ts[index][0] = now;
						ts[index][1] = ttlNs;

						this.values[index] = value;
						return this.nullValue;
					}
				} else if (dead != -1 || (0 != ts[index][1] && (System.nanoTime() - ts[index][0] <= ts[index][1]))) {
					index = next(index, mask);
				} else { // if is expired, keep it for the key unless the key is found further on
					dead = index;
					index = next(index, mask);
				}
			} else if (dead != -1) { // not found key, replace the first expired
				keys[dead] = key;
				this.values[dead] = value;

				ts[dead][0] = System.nanoTime();
				ts[dead][1] = ttlNs;

				return this.nullValue;
			} else { // not found key
				keys[index] = key;
				this.values[index] = value;

				ts[index][0] = System.nanoTime();
				ts[index][1] = ttlNs;

				this.size++;

				if (this.size > this.resizeThreshold) {
					this.removeExpired();
				}

				return this.nullValue;
			}
		}
	}

	@Override
	public long getDefaultLife() {
		return this.defTTLNs;
	}

    /**
     * Walks slots in index order from position + 1, yielding only live entries and evicting
     * expired ones on the way; position is the slot last returned, -1 before the first.
     */
    abstract class AbstractIterator<T> implements Iterator<T> {
		private int position = -1;

		protected AbstractIterator() {
			reset();
		}

		protected int position() {
			return this.position;
		}

        @Override
		public boolean hasNext() {
			// Looks ahead without moving position, so a following next() rescans the same slots;
			// evictions made here already change the table.
			boolean found = false;
			for (int i = this.position + 1, limit = Z0ByteLongValueExpireCache.this.values.length; i < limit; i++) {
				if (null != Z0ByteLongValueExpireCache.this.keys[i]) {
					if (0 != ts[i][1] && (System.nanoTime() - ts[i][0] <= ts[i][1])) {
						found = true;
						break;
					} else {
						Z0ByteLongValueExpireCache.this.removeEntry(i, true);
						// Compaction may have moved a later entry into slot i, so look at it again.
						i--;
					}
				}
			}

			return found;
		}

		/**
		 * Moves position to the next live slot, which the subclasses' next() then reads, or throws
		 * NoSuchElementException when none remain.
		 */
		protected void findNext() {
			boolean found = false;
			for (int i = this.position + 1; i < Z0ByteLongValueExpireCache.this.values.length; i++) {
				if (null != Z0ByteLongValueExpireCache.this.keys[i]) {
					if (0 != ts[i][1] && (System.nanoTime() - ts[i][0] <= ts[i][1])) {
						found = true;
						this.position = i;
						break;
					} else {
						Z0ByteLongValueExpireCache.this.removeEntry(i, true);
						// Compaction may have moved a later entry into slot i, so look at it again.
						i--;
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
			throw new UnsupportedOperationException("Remove not supported on Iterator");
		}

		void reset() {
			this.position = -1;
		}
	}

	public class ValueIterator extends AbstractIterator<Long> {
		public ValueIterator() {
			super();
		}

        @Override
		public Long next() {
			this.findNext();
			return Z0ByteLongValueExpireCache.this.values[this.position()];
		}
	}

	public class KeyIterator<K> extends AbstractIterator<K> {
		public KeyIterator() {
			super();
		}

        @Override
		@SuppressWarnings("unchecked")
		public K next() {
			this.findNext();
			return (K) Z0ByteLongValueExpireCache.this.keys[this.position()];
		}
	}

	/**
	 * The size is counted once by a full scan and cached in setSize until reset, so later changes
	 * to the cache do not update it.
	 */
	public class ValueSet<K> extends AbstractSet<K> {
		int setSize = -1;

        @Override
		public Iterator<K> iterator() {
			// The cache holds one ValueIterator; rewinding it here restarts any traversal already
			// using it.
			Z0ByteLongValueExpireCache.this.valueIterator.reset();

			@SuppressWarnings("unchecked")
			final Iterator<K> ret = (Iterator<K>) Z0ByteLongValueExpireCache.this.valueIterator;
			return ret;
		}

		public void reset() {
			this.setSize = -1;
		}

        @Override
		public int size() {
			if (-1 == this.setSize) {
				this.setSize = 0;

				for (int i = 0; i < Z0ByteLongValueExpireCache.this.values.length; i++) {
					if (null != Z0ByteLongValueExpireCache.this.keys[i]) {
						if (0 != ts[i][1] && (System.nanoTime() - ts[i][0] <= ts[i][1])) {
							this.setSize++;
						} else {
							Z0ByteLongValueExpireCache.this.removeEntry(i, true);
							// Compaction may have moved a later entry into slot i, so look at it again.
							i--;
						}
					}
				}
			}

			return this.setSize;
		}
	}

	/**
	 * Works like ValueSet over keys with the shared KeyIterator; keys come back as the stored
	 * arrays themselves.
	 */
	public class KeySet<K> extends AbstractSet<K> {
		int setSize = -1;

        @Override
		public Iterator<K> iterator() {
			Z0ByteLongValueExpireCache.this.keyIterator.reset();
			return (Iterator<K>) Z0ByteLongValueExpireCache.this.keyIterator;
		}

		public void reset() {
			this.setSize = -1;
		}

        @Override
		public int size() {
			if (-1 == this.setSize) {
				this.setSize = 0;

				for (int i = 0; i < Z0ByteLongValueExpireCache.this.values.length; i++) {
					if (null != Z0ByteLongValueExpireCache.this.keys[i]) {
						if (0 != ts[i][1] && (System.nanoTime() - ts[i][0] <= ts[i][1])) {
							this.setSize++;
						} else {
							Z0ByteLongValueExpireCache.this.removeEntry(i, true);
							// Compaction may have moved a later entry into slot i, so look at it again.
							i--;
						}
					}
				}
			}

			return this.setSize;
		}
	}

	@Override
	public Long get(Object key) {

		// The cast means a key that is not a byte[] throws ClassCastException.
		return this.get((byte[]) key);
	}

	@Override
	public Long put(byte[] key, Long value) {

		// value is unboxed, so it must not be null.
		return this.put(key, value.longValue());
	}

	@Override
	public Long remove(Object key) {

		return this.remove((byte[]) key);
	}

	@Override
	public void putAll(final Map<? extends byte[], ? extends Long> m) {
		// Each entry is stored with the default TTL.
		for (final Map.Entry<? extends byte[], ? extends Long> e : m.entrySet()) {
			this.put(e.getKey(), e.getValue());
		}
	}

	@Override
	public Long put(final byte[] key, final Long value, final long ttlNs) throws CacheException {

		return this.put(key, value.longValue(), ttlNs);
	}

	@Override
	public Long putIfAbsent(byte[] key, Long value) throws CacheException {

		return this.putIfAbsent(key, value.longValue());
	}

	@Override
	public Long putIfAbsent(final byte[] key, final Long value, final long ttlNs) throws CacheException {

		return this.putIfAbsent(key, value.longValue(), ttlNs);
	}

	/**
	 * With a 100 ms TTL the read after 90 ms is expected to print 1; re-putting with 50 ms resets
	 * the insertion time, so the read 52 ms later is expected to print the null value 0.
	 */
	public static void main(String[] prms) {
		try {
			long millis = 100L;
			long ttl = TimeUnit.MILLISECONDS.toNanos(millis);

			Z0ByteLongValueExpireCache cache = new Z0ByteLongValueExpireCache(32, ttl, 0.5f, 0L);

			System.out.println("ttl: " + ttl);
			System.out.println("1:" + System.currentTimeMillis());
			cache.put(new byte[] { 1 }, 1L, ttl);
			Thread.sleep(90L);
			System.out.println("2:" + System.currentTimeMillis());
			System.out.println(cache.get(new byte[] { 1 }));
			System.out.println("3:" + System.currentTimeMillis());
			cache.put(new byte[] { 1 }, 1L, ttl / 2);
			Thread.sleep(52L);
			System.out.println(cache.get(new byte[] { 1 }));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int resizeThreshold() {
		return this.resizeThreshold;
	}

	/**
	 * Table length in slots, which grows only by doubling.
	 */
	public int capacity() {
		return this.keys.length;
	}

	public float loadFactor() {
		return this.loadFactor;
	}

	public Long getNullValue() {
		return this.nullValue;
	}
}
