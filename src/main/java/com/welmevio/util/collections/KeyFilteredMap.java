/*
 * Presents only the backing map's entries whose key passes the subclass's accepts test. Lookups,
 * removal and iteration apply that test before reaching the backing map, so the view always
 * reflects the backing map's current content.
 */
package com.welmevio.util.collections;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Map view over a backing map that shows only the entries whose key accepts allows. Changes go
 * through to the backing map.
 */
public abstract class KeyFilteredMap<K, V> extends AbstractMap<K, V> {

	protected final Map<K, V> map;

	public KeyFilteredMap(Map<K, V> map) {
		this.map = map;
	}

	/**
	 * Whether the entry with this key is visible.
	 */
	public abstract boolean accepts(Object key);

	@Override
	public boolean containsKey(Object key) {
		return accepts(key) && map.containsKey(key);
	}

	@Override
	public V get(Object key) {
		return accepts(key) ? map.get(key) : null;
	}

	@Override
	public V put(K key, V value) {
		// Puts are not filtered, so a key that accepts rejects is stored in the backing map but
		// stays hidden from this view.
		return map.put(key, value);
	}

	@Override
	public V remove(Object key) {
		return accepts(key) ? map.remove(key) : null;
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return new AbstractSet<Map.Entry<K, V>>() {

			@Override
			public Iterator<Map.Entry<K, V>> iterator() {
				final Iterator<Map.Entry<K, V>> it = map.entrySet().iterator();
				return new Iterator<Map.Entry<K, V>>() {
					// The first visible entry is found as soon as the iterator is made, so hasNext
					// only checks whether a lookahead entry is waiting.
					private Map.Entry<K, V> next = advance();

					private Map.Entry<K, V> advance() {
						while (it.hasNext()) {
							Map.Entry<K, V> e = it.next();
							if (accepts(e.getKey()))
								return e;
						}
						return null;
					}

					public boolean hasNext() {
						return next != null;
					}

					public Map.Entry<K, V> next() {
						if (next == null)
							throw new NoSuchElementException();
						Map.Entry<K, V> e = next;
						next = advance();
						return e;
					}
				};
			}

			@Override
			public int size() {
				// Counted by scanning every backing key on each call, so size takes time linear in
				// the backing map.
				int size = 0;
				for (K key : map.keySet()) {
					if (accepts(key))
						size++;
				}
				return size;
			}
		};
	}
}
