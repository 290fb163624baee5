/*
 * Helpers for ObjectCache and a per-thread cache map. They collect a cache's live values from both
 * its strong and soft key sets, check a data type against a configured exclusion list, and manage
 * a map held in a ThreadLocal. The thread map is created on a thread's first request and dropped
 * by cleanThreadMode.
 */
package net.dramerio.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CacheUtil
{
	private static final String SECURITY_PREFIX = "___RequestCache_";
	private static final int DEFAULT_MAX_CACHE = 100;
	/**
	 * Read once at class load from the global configuration. It may be null, and then nothing is
	 * excluded.
	 */
	private static final Map DATATYPE_EXCLUDE_MAP = ConfigurationHelper.getGlobal().getMap("com.foodreg.util.cache.CacheValidator.dataType.exclude");
	private static boolean threadLocalMode = true;

	/*
	 * usar threadsafe si la app lo requiere.
	 * when thread pooling is used  this is the only way that works.
	 */
	private static final ThreadLocal cacheMaps = new ThreadLocal();

	private static final String REQUESTPROPERTY = "REQUESTPROPERTY";

	public static void setThreadMode() {
		threadLocalMode = true;
	}

	public static void cleanThreadMode() {
		cacheMaps.remove();
	}

	/**
	 * Creates and stores an empty map the first time a thread asks, so later calls on that thread
	 * share it.
	 */
	private static Map getThreadCacheMap() {
		Map cacheMap = (Map)cacheMaps.get();
		if (cacheMap==null) {
			cacheMap = new HashMap();
			cacheMaps.set(cacheMap);
		}
		return cacheMap;
	}

	public static boolean isExcludedObject(String fullDataType) {
		// Matches against the map's values, not its keys.
		if (DATATYPE_EXCLUDE_MAP!=null && DATATYPE_EXCLUDE_MAP.containsValue(fullDataType)) {
			return true;
		}

		return false;
	}
	
	/**
	 * Combines the keys from keySet and softKeySet and keeps each non-null value returned by get,
	 * so entries whose value is gone are dropped. Equal values appear once, and a null cache gives
	 * an empty set.
	 */
	public static <K,V> Set<V> getValidValues(ObjectCache<K,V> cache) {
		Set<V> s = new HashSet<V>();
		if (cache==null) {
			return s;
		}
		Set<K> entries = SetUtil.cloneSet(cache.keySet());
		Set<K> entries2 = SetUtil.cloneSet(cache.softKeySet());
		entries.addAll(entries2);
		
		for (K key : entries) {
			V o = cache.get(key);
			if (o!=null) {
				s.add(o);				
			}
		}
		return s;
	}

	public static Map<Object,Object> getValidValuesAsMap(ObjectCache cache) {
		Map<Object,Object> s = new HashMap<Object,Object>();
		if (cache==null) {
			return s;
		}
		// Strong keys are read first, then soft keys. A key present in both is fetched twice and
		// stored under the same key, so the map holds one entry per key.
		for (Iterator<Object> it=cache.keySet().iterator();it.hasNext(); ) {
			Object key = it.next();

			Object o = cache.get(key);
			if (o!=null) {
				s.put(key,o);				
			}
		}
		for (Iterator<Object> it=cache.softKeySet().iterator();it.hasNext(); ) {
			Object key = it.next();

			Object o = cache.get(key);
			if (o!=null) {
				s.put(key,o);				
			}
		}
		
		return s;
	}
}
