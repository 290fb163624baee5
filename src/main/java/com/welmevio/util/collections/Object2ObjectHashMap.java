/*
 * Stores each entry under a lookup key that wraps byte arrays in a ByteBuffer, whose equality and
 * hash use the bytes. The entry itself keeps the caller's own key, which iteration returns.
 */
package com.welmevio.util.collections;

import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A hash map that takes null values and compares byte[] keys by their content.
 */
public class Object2ObjectHashMap<K, V> extends AbstractMap<K, V>
{
	private final HashMap<Object, Map.Entry<K, V>> map = new HashMap<>();

	private static Object keyOf(Object key)
	{
		// The wrapper shares the array, so an array must not change while it is a key. A null key
		// stays null, which HashMap accepts.
		return key instanceof byte[] ? ByteBuffer.wrap((byte[]) key) : key;
	}

	@Override
	public V get(Object key)
	{
		Map.Entry<K, V> e = map.get(keyOf(key));
		return e == null ? null : e.getValue();
	}

	@Override
	public boolean containsKey(Object key)
	{
		return map.containsKey(keyOf(key));
	}

	@Override
	public V put(K key, V value)
	{
		Map.Entry<K, V> e = map.get(keyOf(key));
		// An existing entry keeps its first key object, and only its value is replaced.
		if (e != null)
			return e.setValue(value);
		map.put(keyOf(key), new AbstractMap.SimpleEntry<>(key, value));
		return null;
	}

	@Override
	public V remove(Object key)
	{
		Map.Entry<K, V> e = map.remove(keyOf(key));
		return e == null ? null : e.getValue();
	}

	@Override
	public int size()
	{
		return map.size();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet()
	{
		return new AbstractSet<Map.Entry<K, V>>()
		{
			@Override
			public Iterator<Map.Entry<K, V>> iterator()
			{
				return map.values().iterator();
			}

			@Override
			public int size()
			{
				return map.size();
			}
		};
	}
}
