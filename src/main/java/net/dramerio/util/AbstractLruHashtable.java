/*
 * Map facade that stores each value in an Item holding its creation time and a time to live in
 * milliseconds, where -1 means no expiry. Expiry is checked lazily: get and containsKey drop an
 * expired entry when they find it, and nothing else removes entries over time. Subclasses supply
 * the backing map through getCache. entrySet and values wrap the backing entry set so that
 * iteration skips expired items, while keySet is the raw key set and still holds expired keys.
 */
package net.dramerio.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A hashtable whose entries may expire.
 * 
 * Any object added to the hashtable can specify its expiration. Retrieving an
 * object after its expiration leads to its implicit removal. This way, no
 * additional thread is required to remove the objects when they expire.
 * 
 * Size and expiration are configurable at construction time.
 */
public abstract class AbstractLruHashtable<K, V> implements Map<K, V> {

	protected Map<K, Item> cache;
	/**
	 * Milliseconds, since Item compares it against System.currentTimeMillis; -1 disables expiry.
	 */
	protected long defaultTTL;

	public AbstractLruHashtable() {
		// 1024 entries and no expiry.
		this(1024, -1);
	}

	public AbstractLruHashtable(int capacity) {
		this(capacity, -1);
	}

	public AbstractLruHashtable(int capacity, long defaultTTL) {
		// getCache is called from this constructor, before a subclass's own constructor body or
		// field initializers run, so an implementation must not rely on subclass instance fields.
		this.cache = getCache(capacity);
		this.defaultTTL = defaultTTL;
	}

	protected abstract Map<K, Item> getCache(int capacity);

	public void clear() {
		this.cache.clear();
	}

	/**
	 * As a side effect, an expired entry found here is removed from the backing map.
	 */
	public boolean containsKey(Object key) {
		Item item = this.cache.get(key);
		if (item != null && item.lives()) {
			return true;
		}
		else if (item != null) {
			this.cache.remove(key);
		}
		return false;
	}

	public boolean containsValue(Object value) {
		throw new RuntimeException("NOT_IMPLEMENTED");
	}

	/**
	 * Each entry wraps the stored Item itself, so setValue writes through to the cache without
	 * restarting the item's lifetime.
	 */
	public Set<Entry<K, V>> entrySet() {
		Set<Entry<K, V>> s = new TransformSet<Entry<K, V>>(cache.entrySet()) {
			public Map.Entry<K, V> transform(Object object) {
				Map.Entry me = (Entry) object;
				return new ItemEntry<K, V>((K) me.getKey(), (Item) me.getValue());
			}
		};
		return new SetWrapper<Entry<K, V>>(s);
	}

	/**
	 * Returns null for an absent key, an expired one and a stored null alike.
	 */
	public V get(Object key) {
		Item item = this.cache.get(key);
		if (item != null && item.lives()) {
			return (V) item.value;
		}
		else if (item != null) {
			this.cache.remove(key);
		}
		return null;
	}

	public boolean isEmpty() {
		return this.cache.isEmpty();
	}

	/**
	 * Unfiltered backing keys, including expired entries not yet removed by get or containsKey.
	 */
	public Set<K> keySet() {
		return this.cache.keySet();
	}

	public V put(K key, V value) {
		return put(key, value, defaultTTL);
	}

	/**
	 * A new Item is created on every put, so overwriting a key restarts its clock; the old value
	 * is returned even if it had already expired.
	 */
	public V put(K key, V value, long ttl) {
		Item item = new Item(value, ttl);
		Item old = this.cache.put(key, item);
		if (old != null) {
			return (V) old.value;
		}
		return null;
	}

	public void putAll(Map<? extends K, ? extends V> m) {
		if (m != null) {
			for (Iterator<? extends K> it = m.keySet().iterator(); it.hasNext();) {
				K key = it.next();
				// Copies use -1 rather than defaultTTL, so entries added this way never expire.
				put(key, m.get(key), -1);
			}
		}
	}

	public V remove(Object key) {
		// The entry is removed whether or not it is alive, but its value is returned only if it
		// had not expired.
		Item item = this.cache.remove(key);
		if (item != null && item.lives()) {
			return (V) item.value;
		}
		return null;
	}

	public int size() {
		throw new RuntimeException("NOT_IMPLEMENTED");
	}

	public Collection<V> values() {
		Set<V> s = new TransformSet<V>(cache.entrySet()) {
			public V transform(Object object) {
				return (V) ((Item) ((Map.Entry) object).getValue()).value;
			}
		};
		return new SetWrapper<V>(s);
	}

	/**
	 * value and the timestamps are public and mutable; ItemEntry.setValue changes value in place.
	 */
	static class Item {
		public Object value;
		public long creation; // when was created
		public long ttl; // time to live

		/**
		 * Creates a new object to be stored in this cache based on the
		 * particular value to hold and the time to live to consider
		 * 
		 * @param value
		 *            value to store on this cache
		 * @param ttl
		 *            allowed time to live for this item
		 */
		public Item(Object value, long ttl) {
			this.value = value;
			this.ttl = ttl;
			this.creation = System.currentTimeMillis();
		}

		/**
		 * Only a ttl of exactly -1 means forever; any other negative ttl makes the item dead as
		 * soon as it is created.
		 */
		public boolean lives() {
			if (this.ttl == -1) return true;
			// Example: creation 1000 and ttl 500 give an item that lives while now is below 1500
			// and is dead from 1500 on; ttl 0 is dead at once.
			return (System.currentTimeMillis() - (this.creation + this.ttl)) < 0;
		}

		/**
		 * Compares stored values only; creation time and ttl are ignored.
		 */
		public boolean equals(Object obj) {
			if (obj != null && obj instanceof Item) {
				Item other = (Item) obj;
				if (this.value == null) {
					return other.value == null;
				}
				else {
					return this.value.equals(other.value);
				}
			}
			return false;
		}

	}

	static class ItemEntry<K, V> implements Map.Entry<K, V> {
		private K key;
		private Item item;

		public ItemEntry(K key, Item item) {
			this.key = key;
			this.item = item;
		}

		public K getKey() {
			return this.key;
		}

		public V getValue() {
			return (V) this.item.value;
		}

		public V setValue(Object value) {
			V old = (V) this.item.value;
			this.item.value = value;
			return old;
		}
	}

	/**
	 * Every operation except iteration goes straight to the wrapped set, so size and contains
	 * still count expired entries.
	 */
	protected static class SetWrapper<E> implements Set<E> {

		protected Set internalSet;

		public SetWrapper(Set internalSet) {
			this.internalSet = internalSet;
		}

		public boolean add(E e) {
			return this.internalSet.add(e);
		}

		public boolean addAll(Collection<? extends E> c) {
			return this.internalSet.addAll(c);
		}

		public void clear() {
			this.internalSet.clear();
		}

		public boolean contains(Object o) {
			return this.internalSet.contains(o);
		}

		public boolean containsAll(Collection<?> c) {
			return this.internalSet.containsAll(c);
		}

		public boolean isEmpty() {
			return this.internalSet.isEmpty();
		}

		public Iterator<E> iterator() {
			return new IteratorWrapper(this.internalSet.iterator());
		}

		public boolean remove(Object o) {
			return this.internalSet.remove(o);
		}

		public boolean removeAll(Collection<?> c) {
			return this.internalSet.removeAll(c);
		}

		public boolean retainAll(Collection<?> c) {
			return this.internalSet.retainAll(c);
		}

		public int size() {
			return this.internalSet.size();
		}

		public Object[] toArray() {
			throw new RuntimeException("NOT_IMPLEMENTED");
		}

		public <T> T[] toArray(T[] a) {
			throw new RuntimeException("NOT_IMPLEMENTED");
		}
	}

	/**
	 * Reads one element ahead: hasNext fetches and checks the next live element, and fetched
	 * records that one is waiting.
	 */
	protected static class IteratorWrapper implements Iterator {
		private Iterator internalIterator;
		private Object next;
		private boolean fetched;

		IteratorWrapper(Iterator internalIterator) {
			this.internalIterator = internalIterator;
		}

		public boolean hasNext() {
			if (this.fetched) {
				return true;
			}
			else if (this.internalIterator.hasNext()) {
				this.next = this.internalIterator.next();
				// Elements are transformed; their liveness is read from the stored Item behind them.
				Item item = (Item) ((Map.Entry) ((TransformIterator) this.internalIterator).originalItem).getValue();
				if (!item.lives()) {
					this.next = null;
					// Recursion skips each expired entry in turn, one stack frame per consecutive
					// expired entry.
					return hasNext();
				}
				this.fetched = true;
			}
			return this.fetched;
		}

		/**
		 * hasNext must be called before each next; without a pending fetched element this throws
		 * even if elements remain.
		 */
		public Object next() {
			if (!this.fetched)
				throw new NoSuchElementException();
			else {
				Object old = this.next;
				this.next = null;
				this.fetched = false;
				return old;
			}
		}

		public void remove() {
			throw new RuntimeException("NOT_IMPLEMENTED");
		}

	}

}
