/*
 * Exercises the cache and hash-map classes by storing, reading, growing, evicting and expiring
 * entries. It also drives lookups into the hard cases of open addressing: a live key probed past
 * an expired or removed slot, a table with no free slot, and an entry moved back after a removal.
 * The colliding keys A and B and the factoryCache helper are shared by several tests, but every
 * test builds its own cache, so no test depends on another's state. Sleeps let TTLs run out and
 * must stay longer than the TTLs they outlast.
 */
package com.welmevio.util.collections;

import static org.junit.jupiter.api.Assertions.*;

import com.welmevio.util.cache.FastHardLRUCache;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.dramerio.util.CacheException;
import net.dramerio.util.LruHashtableX;
import net.dramerio.util.ObjectCache;
import net.dramerio.util.ValueCache;
import net.dramerio.util.cache.ObjectCacheManager;
import net.dramerio.util.cache.SoftHardLRUCacheX;

import org.junit.jupiter.api.Test;

/** L3 caches: lookups, growth, eviction, expiry, capacity errors. */
class CacheTest {
	/** Two keys with the same home slot in every table of up to 65536 slots. */
	private static final byte[] A = {0, 71}, B = {1, (byte) 0xdd};

	/**
	 * Builds a pooling cache whose TTL of 60_000_000_000 never runs out during a test; it
	 * allocates StringBuilders, and resetObject clears only StringBuilders, leaving other values
	 * untouched.
	 */
	private static Z0ByteObjectFactoryValueExpireCache<Object> factoryCache() {
		return new Z0ByteObjectFactoryValueExpireCache<Object>(60_000_000_000L) {
			public Object allocateObject() {
				return new StringBuilder();
			}

			public void resetObject(Object value) {
				if (value instanceof StringBuilder)
					((StringBuilder) value).setLength(0);
			}
		};
	}

	@Test
	void cachesStoreAndExpire() throws Exception {
		Z0ByteObjectValueExpireCache<String> z = new Z0ByteObjectValueExpireCache.Builder<String>().withTTLNS(50_000_000L).build();
		z.put(new byte[] {1, 2}, "a");
		assertEquals("a", z.get(new byte[] {1, 2}));
		Z0ValueExpireCache<String, String> v = new Z0ValueExpireCache<>(1_000_000_000L);
		v.put("k", "v");
		assertEquals("v", v.get("k"));
		ObjectCache<String, String> soft = new SoftHardLRUCacheX<>(2, 2, 60_000, false);
		soft.put("s", "1", 0);
		assertEquals("1", soft.get("s"));
		ObjectCache<String, String> named = ObjectCacheManager.getNew("TEST", "byId");
		named.put("n", "2", 0);
		assertEquals("2", named.get("n"));
		// 80 ms outlasts z's 50_000_000 ns (50 ms) TTL but not v's 1_000_000_000, twenty times as
		// long; the soft and named caches are only checked before the sleep.
		Thread.sleep(80);
		assertNull(z.get(new byte[] {1, 2}));
		assertEquals("v", v.get("k"));
	}

	@Test
	void fastMapKeepsEveryKeyWhenItGrows() {
		// Starting at 4 and adding 500 keys forces several resizes; the loop after them checks
		// that rehashing lost no key and that size counts each key once.
		FastObjObjMap<String, Integer> m = new FastObjObjMap<>(4);
		for (int i = 0; i < 500; i++) {
			m.put("k" + i, i);
		}
		assertEquals(500, m.size());
		for (int i = 0; i < 500; i++) {
			assertEquals(i, m.get("k" + i));
		}
		assertEquals(7, m.remove("k7"));
		assertNull(m.get("k7"));
	}

	@Test
	void limitedMapEvictsOldestAcrossGrowthAndUpdates() {
		LimitedFastObjObjMap<Integer, Integer> m = new LimitedFastObjObjMap<>(2, 50);
		for (int i = 0; i < 50; i++) {
			m.put(i, i);
		}
		m.put(0, 100); // an update makes 0 the newest
		// Trace: keys 0 to 49 fill the map up to the 50 that the size check expects, and updating
		// 0 made it the newest, so the ten puts 50 to 59 evict the ten oldest, 1 to 10, leaving 0
		// and 11 to 59.
		for (int i = 50; i < 60; i++) {
			m.put(i, i);
		}
		assertEquals(50, m.size());
		assertEquals(100, m.get(0));
		for (int i = 1; i <= 10; i++) {
			assertNull(m.get(i), "evicted " + i);
		}
		for (int i = 11; i < 60; i++) {
			assertEquals(i, m.get(i));
		}
	}

	@Test
	void hardLruCacheFromSettingsEvictsAndExpires() throws Exception {
		FastHardLRUCache<String, String> c = new FastHardLRUCache<>();
		Map<String, Object> p = new HashMap<>();
		p.put("hardsize", "2");
		p.put("softsize", "1");
		p.put("defaultTTL", "60000");
		c.setProperties(p);
		c.onInit();
		for (int i = 0; i < 40; i++) {
			c.put("k" + i, "v" + i, 0);
		}
		// After 40 puts the test expects 3 retained entries, hardsize plus softsize, with the
		// first key gone and the last one kept.
		assertEquals(3, c.hardSize());
		assertNull(c.get("k0"));
		assertEquals("v39", c.get("k39"));
		// The 60 ms sleep is twice this entry's own TTL of 30, which overrides the 60000 default.
		c.put("short", "x", 30);
		Thread.sleep(60);
		assertNull(c.get("short"));
	}

	@Test
	void lruHashtableDropsLeastRecentlyUsed() {
		LruHashtableX<String, String> m = new LruHashtableX<>(2);
		m.put("a", "1");
		m.put("b", "2");
		// Reading a makes it the more recent entry, so adding c past the capacity of 2 drops b
		// rather than a.
		m.get("a");
		m.put("c", "3");
		assertNull(m.get("b"));
		assertEquals("1", m.get("a"));
		assertTrue(m.values().containsAll(java.util.List.of("1", "3")));
		// Adding d evicts c, by then the least recently used since a was read after it, and d is
		// born expired, so both views yield only a.
		m.put("d", "4", 0); // expired at once
		List<String> seen = new ArrayList<>();
		m.values().forEach(seen::add);
		m.entrySet().forEach(e -> seen.add(e.getKey() + e.getValue()));
		assertEquals(List.of("1", "a1"), seen);
	}

	@Test
	void lruHashtableValuesGoOnPastANullValue() {
		// A null value must not end iteration over values; the list expects null and then "2", in
		// insertion order.
		LruHashtableX<String, String> m = new LruHashtableX<>(4);
		m.put("a", null);
		m.put("b", "2");
		List<String> seen = new ArrayList<>();
		m.values().forEach(seen::add);
		assertEquals(java.util.Arrays.asList(null, "2"), seen);
	}

	@Test
	void fastMapsFindAKeyPastARemovedSlot() {
		FastObjObjMap<Integer, String> m = new FastObjObjMap<>(4); // 32 slots: 1, 33 and 65 share a home
		m.put(1, "a");
		m.put(33, "b");
		// Removing 1 leaves a removed slot ahead of 33 in their shared probe path; the put must
		// find the existing 33 and return "b" instead of inserting a second copy into the freed
		// slot.
		m.remove(1);
		assertEquals("b", m.put(33, "c"));
		assertEquals("c", m.remove(33));
		assertNull(m.get(33));
		FastHardLRUCache<Integer, String> c = new FastHardLRUCache<>(2, 60_000); // also 32 slots
		c.put(1, "a", 0);
		c.put(33, "b", 0);
		c.put(65, "c", 0); // evicts 1
		// In the LRU cache of two, putting 65 evicted 1, and re-putting 33 must update the
		// existing entry so that get returns "d".
		c.put(33, "d", 0);
		assertEquals("d", c.get(33));
	}

	@Test
	@SuppressWarnings({"rawtypes", "unchecked"})
	void expireCachesFindALiveKeyPastAnExpiredEntry() {
		// Each row pairs a cache with two values of the type it stores; the raw ValueCache type
		// lets one loop drive them all, and deepEquals compares byte array values by content.
		long ttl = 60_000_000_000L;
		Object[][] cases = {{new Z0ValueExpireCache<>(64, ttl), "1", "2"}, {new Z0ValueExpireCache1<>(64, ttl), "1", "2"},
				{new Z0ByteObjectValueExpireCache.Builder<>().build(), "1", "2"}, {factoryCache(), "1", "2"},
				{new Z0ByteByteValueExpireCache.Builder().build(), new byte[] {1}, new byte[] {2}},
				{new Z0ByteLongValueExpireCache(ttl), 1L, 2L}};
		for (Object[] t : cases) {
			ValueCache c = (ValueCache) t[0];
			c.put(A, t[1]);
			c.put(B, t[1]);
			c.put(A, t[1], 0); // A expires in B's probe path
			// With B's probe now starting at an expired A, put must replace B's value and return
			// the old one, putIfAbsent must report the current value without inserting, and remove
			// must really drop B.
			assertTrue(Objects.deepEquals(t[1], c.put(B, t[2])), c.getClass().getName());
			assertTrue(Objects.deepEquals(t[2], c.putIfAbsent(B, t[1])), c.getClass().getName());
			c.remove(B);
			assertFalse(c.containsKey(B), c.getClass().getName());
		}
		// The value-less caches get the same sequence: adding the present B returns false even
		// past the expired A.
		Z0ValueLessExpireCache<byte[]> l = new Z0ValueLessExpireCache.Builder<byte[]>().build();
		Z0ValueLessExpireCache_v1<byte[]> l1 = new Z0ValueLessExpireCache_v1<>(ttl);
		l.add(A);
		l.add(B);
		l.add(A, 0);
		l1.add(A);
		l1.add(B);
		l1.add(A, 0);
		assertFalse(l.add(B));
		assertFalse(l1.add(B));
		l.remove(B);
		l1.remove(B);
		assertFalse(l.contains(B));
		assertFalse(l1.contains(B));
	}

	@Test
	void fullCachesThrowAndAnswerAnAbsentKey() {
		// Each table is filled up to its stated slot count, so no slot is left free.
		Z0ValueExpireCache1<String, String> c = new Z0ValueExpireCache1<>(4, 60_000_000_000L); // 4 slots
		Z0ValueExpireCache<String, String> e = new Z0ValueExpireCache<>(4, 60_000_000_000L); // 4 slots
		Z0ValueLessExpireCache_v1<String> v = new Z0ValueLessExpireCache_v1<>(4, 60_000_000_000L); // 8 slots
		for (String k : List.of("a", "b", "c", "d")) {
			c.put(k, k);
			e.put(k, k);
		}
		for (String k : List.of("a", "b", "c", "d", "e", "f", "g", "h")) {
			v.add(k);
		}
		// In a full table an absent key has no empty slot to stop a probe; the preemptive 5 s
		// timeout fails the test instead of letting it hang, and inserting a new key must throw
		// CacheException.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
			assertThrows(CacheException.class, () -> c.put("e", "e"));
			assertThrows(CacheException.class, () -> c.putIfAbsent("nope", "e"));
			assertNull(c.get("nope"));
			assertNull(c.remove("nope"));
			assertNull(e.get("nope"));
			assertFalse(e.containsKey("nope"));
			assertNull(e.remove("nope"));
			assertFalse(v.contains("nope"));
			assertFalse(v.remove("nope"));
		});
	}

	@Test
	void factoryCacheGetOrNullAndSizeAfterCompaction() {
		// A and B share a home, so B sits in the following slot; after A's removal the cache must
		// count one entry, find B and keep A absent.
		Z0ByteObjectFactoryValueExpireCache<Object> f = factoryCache();
		f.put(A, "1");
		f.put(B, "2");
		f.remove(A); // B moves back into A's slot
		assertEquals(1, f.size());
		assertEquals("2", f.getOrNull(B));
		assertNull(f.getOrNull(A));
		assertFalse(f.containsKey(A));
	}

	@Test
	void factoryCacheRemoveHandsTheValueOutOfThePool() {
		// The removed builder now belongs to the caller, so the value handed out for B must be a
		// different instance even though B's home is the slot A freed.
		Z0ByteObjectFactoryValueExpireCache<Object> f = factoryCache();
		f.put(A, new StringBuilder("a"));
		Object removed = f.remove(A);
		assertEquals("a", removed.toString());
		assertNotSame(removed, f.getOrEmpty(B)); // B's home is A's freed slot
	}

	@Test
	void valueLessCacheExpiresGrowsAndHitsItsCapacity() throws Exception {
		// The 50 ms sleep outlasts the 30 ms TTL; addIfAbsent returns false while x lives and true
		// once it has expired.
		Z0ValueLessExpireCache<String> c = new Z0ValueLessExpireCache.Builder<String>().withTTLNS(30_000_000L).build();
		assertTrue(c.add("x"));
		assertFalse(c.addIfAbsent("x"));
		Thread.sleep(50);
		assertFalse(c.contains("x"));
		assertTrue(c.addIfAbsent("x"));
		Z0ValueLessExpireCache<String> big = new Z0ValueLessExpireCache.Builder<String>().withMaxCapacity(2048).build();
		for (int i = 0; i < 1000; i++) {
			big.add("k" + i); // String keys survive the growth to 2048 slots
		}
		assertEquals(1000, big.size());
		assertTrue(big.contains("k999"));
		// The test requires that some add among keys k1000 to k1999 throws; the exact count at
		// which it happens is left open.
		assertThrows(IllegalStateException.class, () -> {
			for (int i = 1000; i < 2000; i++) {
				big.add("k" + i);
			}
		});
	}
}
