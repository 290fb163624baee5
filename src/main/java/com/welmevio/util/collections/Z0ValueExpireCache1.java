package com.welmevio.util.collections;

import com.welmevio.util.AssertUtil;
import com.welmevio.util.ByteUtil;
import com.welmevio.util.hashing.HashUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import net.dramerio.util.CacheException;
import net.dramerio.util.ValueCache;

import org.agrona.BitUtil;
import org.agrona.generation.DoNotSub;

/**
 * Open addressing hash cache whose entries expire after a time to live.
 * 
 * An entry inserted with a zero life is treated as expired.
 * 
 * @param <K>
 *            The type of the key
 * @param <V>
 *            The type of the value
 */
public class Z0ValueExpireCache1<K, V> implements ValueCache<K, V> {

	@DoNotSub
	public static final int DEFAULT_INITIAL_CAPACITY = 1 << 10;	// 1024
	@DoNotSub
	private int size = 0;
	private Object keysAndValues[];
	private long[][] ts;
	/**
	 * The default Time To Live in nanoseconds.
	 */
	private final long defTTLNs;

	private final int maxCapacity;
	private int mask;

	/**
	 * Constructor
	 * 
	 * @param defTTLNs
	 *            The default Time To Live in nanoseconds
	 */
	public Z0ValueExpireCache1(@DoNotSub long defTTLNs) {
		this(DEFAULT_INITIAL_CAPACITY, defTTLNs);
	}

	/**
	 * Constructor
	 * 
	 * @param maxCapacity
	 *            The maximum number of entries of the cache
	 * @param defTTLNs
	 *            The default Time To Live in nanoseconds
	 */
	public Z0ValueExpireCache1(@DoNotSub int maxCapacity, @DoNotSub long defTTLNs) {
		// Rounded up to a power of two so a mask can replace a modulo: 1000 gives 1024 and mask
		// 1023.
		final int capacity = BitUtil.findNextPositivePowerOfTwo(maxCapacity);
		// Keys and values are interleaved. Slot i keeps its key at 2*i and its value at 2*i+1, so
		// 1024 slots need 2048 cells.
		this.keysAndValues = new Object[capacity << 1];
		// Per slot, ts[i][0] is the nanoTime of the last write and ts[i][1] the life in
		// nanoseconds.
		this.ts = new long[capacity][2];
		this.mask = capacity - 1;
		this.defTTLNs = defTTLNs;
		this.maxCapacity = maxCapacity;
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public boolean isEmpty() {
		return size == 0;
	}

	/**
	 * Compares two objects to check if they are equal. Arrays of bytes are compared in a special manner.
	 * 
	 * @param o1
	 *            The first object
	 * @param o2
	 *            The second object
	 * @return True if the objects are equal, false otherwise
	 */
	private boolean equals(Object o1, Object o2) {
		// Byte arrays are compared by content, since their own equals is identity.
		if (o1 instanceof byte[]) {
			return ByteUtil.isEquals((byte[]) o1, (byte[]) o2);
		} else {
			return o1.equals(o2);
		}
	}

	@DoNotSub
	private static int next(int index, int mask) {
		// Wraps from the last slot to 0: with mask 1023, index 1023 becomes 0.
		return (index + 1) & mask;
	}

	@Override
	public boolean containsKey(Object key) {
		return getIndex(key) != -1;
	}

	private int getIndex(Object key) {
		Object[] keysAndValues = this.keysAndValues;
		long[][] ts = this.ts;
		int mask = (keysAndValues.length >>> 1) - 1;
		final int start = (int) (HashUtil.hash(key) & mask);
		for (int index = start;; index = next(index, mask)) {
			// A null key cell ends the probe chain, so the key is absent.
			if (keysAndValues[index << 1] == null) {
				return -1;
			}
			if (equals(keysAndValues[index << 1], key)) {
				// Subtracting timestamps rather than comparing absolute times keeps the test
				// correct across nanoTime wraparound. A life of 0 always counts as expired.
				if (ts[index][1] != 0 && System.nanoTime() - ts[index][0] <= ts[index][1]) {
					return index;
				} else {
					keysAndValues[index << 1] = null;
					keysAndValues[(index << 1) + 1] = null;
					compactChain(index);
					size--;
					return -1;
				}
			}
			// back at the start: a full table holds no such key
			if (next(index, mask) == start) {
				return -1;
			}
		}
	}

	@Override
	public boolean containsValue(Object value) {
		boolean found = false;
		if (null != value) {
			for (int i = 1; i < keysAndValues.length; i += 2) {
				if (equals(value, keysAndValues[i]) && ts[i >> 1][1] != 0 && System.nanoTime() - ts[i >> 1][0] <= ts[i >> 1][1]) {
					found = true;
					break;
				}
			}
		}
		return found;
	}

	@Override
	@SuppressWarnings("unchecked")
	public V get(Object key) {
		int index = getIndex(key);
		return index == -1 ? null : (V) keysAndValues[(index << 1) + 1];
	}

	@Override
	public long getLife(K key) {
		int index = getIndex(key);
		// Negative while alive. Written at 100 with life 50, a read at 120 gives 120 - 150 = -30.
		// It turns positive only after expiry, which getIndex already reports as -1.
		return index == -1 ? -1 : (System.nanoTime() - (ts[index][0] + ts[index][1]));
	}

	@Override
	public V put(K key, V value) {
		return put(key, value, defTTLNs);
	}

	/**
	 * Put new value. If key already exists and is not expired, previous value will be returned
	 * 
	 * @throws CacheException when cache is full
	 */
	@Override
	public V putIfAbsent(K key, V value) {
		return putIfAbsent(key, value, defTTLNs);
	}

	/**
	 * Removes the key and compacts its hash chain so that no hole is left in it.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public V remove(Object key) {
		Object[] keysAndValues = this.keysAndValues;
		int mask = (keysAndValues.length >>> 1) - 1;
		final int start = (int) (HashUtil.hash(key) & mask);
		for (int index = start;; index = next(index, mask)) {
			if (keysAndValues[index << 1] == null) {
				// key dose not exist
				return null;
			} else if (equals(keysAndValues[index << 1], key)) {
				keysAndValues[index << 1] = null;
				V object = (V) keysAndValues[(index << 1) + 1];
				keysAndValues[(index << 1) + 1] = null;
				// The chain after the removed slot is compacted so the null left here does not cut
				// off later entries of the same probe run.
				compactChain(index);
				size--;
				return object;
			} else if (next(index, mask) == start) {
				// back at the start: a full table holds no such key
				return null;
			}
		}
	}

	@DoNotSub
	private void compactChain(int deleteIndex) {
		Object[] keysAndValues = this.keysAndValues;

		int mask = (keysAndValues.length >>> 1) - 1;
		int index = deleteIndex;
		for (;;) {
			index = next(index, mask);
			if (keysAndValues[index << 1] == null) {
				return;
			}
			int hash = (int) (HashUtil.hash(keysAndValues[index << 1]) & mask);

			// An entry may move back into the freed slot only if its home slot does not lie
			// cyclically in (deleteIndex, index]. Otherwise it would sit before its home and
			// lookups would miss it. The first clause covers probe runs that wrapped past the end
			// of the table.
			if ((index < hash && (hash <= deleteIndex || deleteIndex <= index)) || (hash <= deleteIndex && deleteIndex <= index)) {
				keysAndValues[deleteIndex << 1] = keysAndValues[index << 1];
				keysAndValues[(deleteIndex << 1) + 1] = keysAndValues[(index << 1) + 1];
				ts[deleteIndex][0] = ts[index][0];
				ts[deleteIndex][1] = ts[index][1];
				keysAndValues[index << 1] = null;
				keysAndValues[(index << 1) + 1] = null;
				// The old slot of the moved entry becomes the new hole to fill.
				deleteIndex = index;
			}
		}
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		Set<? extends K> keys = m.keySet();
		V value;
		for (K key : keys) {
			value = m.get(key);
			put(key, value);
		}
	}

	@Override
	public void clear() {
		Arrays.fill(keysAndValues, null);
		size = 0;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Set<K> keySet() {
		return (Set<K>) AssertUtil.notImplemented();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Collection<V> values() {
		return (Collection<V>) AssertUtil.notImplemented();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return (Set<Map.Entry<K, V>>) AssertUtil.notImplemented();
	}

	@SuppressWarnings("unchecked")
	@Override
	public V put(K key, V value, long ttlNs) throws CacheException {
		final int mask = this.mask;
		final Object[] keysAndValues = this.keysAndValues;
		final long[][] ts = this.ts;
		int index = (int) (HashUtil.hash(key) & mask);
		// Full means size above maxCapacity, not equal to it, so one insert past maxCapacity
		// succeeds before this throws.
		if (size > maxCapacity) {
			throw new CacheException();
		}
		final int start = index;
		int dead = -1;
		for (;;) {
			// key does not exist
			if (keysAndValues[index << 1] == null) {
				break;
			}
			// key exists
			if (equals(keysAndValues[index << 1], key)) {
				ts[index][0] = System.nanoTime();
				ts[index][1] = ttlNs;
				V old = (V) keysAndValues[(index << 1) + 1];
				keysAndValues[(index << 1) + 1] = value;
				return old;
			}
			// expired entry in the way: kept for the key unless it is found further on
			if (dead == -1 && (ts[index][1] == 0 || System.nanoTime() - ts[index][0] > ts[index][1])) {
				dead = index;
			}
			// next
			index = next(index, mask);
			// back at the start: no free slot in the whole table
			if (index == start) {
				if (dead == -1) {
					throw new CacheException();
				}
				break;
			}
		}
		if (dead != -1) {
			keysAndValues[dead << 1] = key;
			keysAndValues[(dead << 1) + 1] = value;
			ts[dead][0] = System.nanoTime();
			ts[dead][1] = ttlNs;
			return null;
		}
		keysAndValues[index << 1] = key;
		keysAndValues[(index << 1) + 1] = value;
		ts[index][0] = System.nanoTime();
		ts[index][1] = ttlNs;
		size++;

		// when over capacity, drop the first expired entry after the inserted one
		if (size > maxCapacity) {
			index = next(index, mask);
			int c = size;
			while (c-- > 0) {
				if (keysAndValues[index << 1] != null && (ts[index][1] == 0 || System.nanoTime() - ts[index][0] > ts[index][1])) {
					keysAndValues[index << 1] = null;
					keysAndValues[(index << 1) + 1] = null;
					compactChain(index);
					size--;
					break;
				}
				index = next(index, mask);
			}
		}
		return null;
	}

	/**
	 * Put new value. If key already exists and is not expired, previous value will be returned
	 * 
	 * @throws CacheException when cache is full
	 */
	@SuppressWarnings("unchecked")
	@Override
	public V putIfAbsent(K key, V value, long ttlNs) throws CacheException {
		if (size > maxCapacity) {
			throw new CacheException();
		}
		final Object[] keysAndValues = this.keysAndValues;
		final long[][] ts = this.ts;
		int mask = (keysAndValues.length >>> 1) - 1;

		final int start = (int) (HashUtil.hash(key) & mask);
		for (int index = start;; index = next(index, mask)) {
			if (keysAndValues[index << 1] == null) {
				// key dose not exist
				keysAndValues[index << 1] = key;
				keysAndValues[(index << 1) + 1] = value;
				ts[index][0] = System.nanoTime();
				ts[index][1] = ttlNs;
				size++;

				// when over capacity, drop the first expired entry after the inserted one
				if (size > maxCapacity) {
					index = next(index, mask);
					int c = size;
					while (c-- > 0) {
						if (keysAndValues[index << 1] != null && (ts[index][1] == 0 || System.nanoTime() - ts[index][0] > ts[index][1])) {
							keysAndValues[index << 1] = null;
							keysAndValues[(index << 1) + 1] = null;
							compactChain(index);
							size--;
							break;
						}
						index = next(index, mask);
					}
				}
				return null;
			}

			// key exists
			if (equals(keysAndValues[index << 1], key)) {
				long now = System.nanoTime();
				// not expired
				if (ts[index][1] != 0 && now - ts[index][0] <= ts[index][1]) {
					ts[index][0] = now;
					ts[index][1] = ttlNs;
					return (V) keysAndValues[(index << 1) + 1];
				} else {
					// expired, insert new value
					ts[index][0] = now;
					ts[index][1] = ttlNs;
					keysAndValues[(index << 1) + 1] = value;
					return null;
				}
			}
			// back at the start: no free slot in the whole table
			if (next(index, mask) == start) {
				throw new CacheException();
			}
		}
	}

	@Override
	public long getDefaultLife() {
		return defTTLNs;
	}

	public static void main(String[] args) {
		try {
			// A life of 10,000,000 ns is 10 ms, the same as the sleep below, so the second get is
			// expected to miss.
			Z0ValueExpireCache1<String, String> lc = new Z0ValueExpireCache1<String, String>(1024, 10000000L);
			lc.put("S1", "V1");
			System.out.println("S1: " + lc.get("S1"));
			Thread.sleep(10);
			System.out.println("S1: " + lc.get("S1"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
