package com.welmevio.util.collections;

import static org.junit.jupiter.api.Assertions.*;

import com.welmevio.util.cache.FastHardLRUCache;

import java.util.HashMap;
import java.util.Map;

import net.dramerio.util.LruHashtableX;
import net.dramerio.util.ObjectCache;
import net.dramerio.util.cache.ObjectCacheManager;
import net.dramerio.util.cache.SoftHardLRUCacheX;

import org.junit.jupiter.api.Test;

/** L3 caches: lookups, growth, eviction, expiry, capacity errors. */
class CacheTest {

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
		Thread.sleep(80);
		assertNull(z.get(new byte[] {1, 2}));
		assertEquals("v", v.get("k"));
	}

	@Test
	void fastMapKeepsEveryKeyWhenItGrows() {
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
		assertEquals(3, c.hardSize());
		assertNull(c.get("k0"));
		assertEquals("v39", c.get("k39"));
		c.put("short", "x", 30);
		Thread.sleep(60);
		assertNull(c.get("short"));
	}

	@Test
	void lruHashtableDropsLeastRecentlyUsed() {
		LruHashtableX<String, String> m = new LruHashtableX<>(2);
		m.put("a", "1");
		m.put("b", "2");
		m.get("a");
		m.put("c", "3");
		assertNull(m.get("b"));
		assertEquals("1", m.get("a"));
		assertTrue(m.values().containsAll(java.util.List.of("1", "3")));
	}

	@Test
	void valueLessCacheExpiresGrowsAndHitsItsCapacity() throws Exception {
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
		assertThrows(IllegalStateException.class, () -> {
			for (int i = 1000; i < 2000; i++) {
				big.add("k" + i);
			}
		});
	}
}
