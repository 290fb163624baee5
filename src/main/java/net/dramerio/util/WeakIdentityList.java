/*
 * Keeps non-null objects through weak references, so a member the garbage collector reclaims drops
 * out of the list. Each member is wrapped in an Entry registered with one shared reference queue,
 * and reads unwrap it. size(), iterator(), set() and add() first drain that queue, removing one
 * element that reads as null for each cleared reference.
 */
package net.dramerio.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A List implementation that maintains weak references on the list members.
 * Members cannot be null.
 * 
 */
public class WeakIdentityList extends AbstractList {

	private List list;

	private final ReferenceQueue queue = new ReferenceQueue();

	public WeakIdentityList() {
		this(null, 20);
	}

	public WeakIdentityList(int initialCapacity) {
		this(null, initialCapacity);
	}

	public WeakIdentityList(Collection c) {
		// A given collection gets 20 spare slots beyond its size; for example, 5 members give a
		// capacity of 25.
		this(c, c != null ? c.size() + 20 : 20);
	}

	public WeakIdentityList(Collection c, int initialCapacity) {
		list = new ArrayList(initialCapacity);
		if (c != null) {
			// addAll goes through add(int, Object), so each member is wrapped and a null member
			// throws.
			addAll(c);
		}
	}

	/**
	 * This does not drain the queue, so a collected member reads as null here until a later size()
	 * or iterator() call removes it.
	 */
	public Object get(int index) {
		Entry result = (Entry) list.get(index);
		return unwrap(result);
	}

	public Iterator iterator() {
		pollQueue();
		return super.iterator();
	}

	public int size() {
		pollQueue();
		return list.size();
	}

	public Object set(int index, Object element) {
		Entry result = (Entry) list.set(index, wrap(element));
		pollQueue();
		return unwrap(result);
	}

	public void add(int index, Object element) {
		list.add(index, wrap(element));
		pollQueue();
	}

	public Object remove(int index) {
		return unwrap((Entry) list.remove(index));
	}

	/**
	 * Each polled reference is passed to remove(Object). A cleared Entry equals null, and get()
	 * returns null for a cleared slot, so each pass removes the first element that currently reads
	 * as null.
	 */
	private void pollQueue() {
		Object ref;
		while ((ref = queue.poll()) != null) {
			remove(ref);
		}
	}

	private Entry wrap(Object obj) {
		if (obj == null) {
			throw new NullPointerException(
					"Adding 'null' entries to list is not allowed");
		}
		return new Entry(obj, queue);
	}

	private Object unwrap(Entry e) {
		return e != null ? e.get() : null;
	}

	/**
	 * Weak reference whose equality is based on the identity of the referent.
	 */
	static class Entry extends WeakReference {

        public Entry(Object referent) {
            super(referent);
        }
       
        public Entry(Object referent, ReferenceQueue q) {
            super(referent, q);
        }
       
        /**
         * An Entry equals only the very object it still refers to; once cleared, it equals null.
         */
        public boolean equals(Object other) {
            boolean result = false;
            Object current = get();
            if(current != null) {
                if(other != null) {
                    result = current == other;  // note ==
                }
            } else {
                if(other == null) {
                    // a cleared entry matches null
                    result = true;
                }
            }
            return result;
        }

        public String toString() {
            return get() != null ? get().toString() : null;
        }
    }
}
