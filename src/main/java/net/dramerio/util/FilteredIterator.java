/*
 * Filters another iterator through the subclass's accepts test, keeping one accepted element
 * fetched ahead so that hasNext only has to check it against null.
 */
package net.dramerio.util;

import java.util.Iterator;

public abstract class FilteredIterator<E extends Object> implements Iterator<E> {

	private Iterator<E> internal;

	private E next = null;

	public FilteredIterator(final Iterator<E> iterator) {
		this.internal = iterator;
		// The first lookup calls accepts before any subclass constructor body or field initializer
		// has run. Null marks the end, so a null from the source also stops iteration, and next
		// then returns null instead of throwing.
		this.getNextReal();
	}

	public abstract boolean accepts(E element);

	private void getNextReal() {
		do {
			if (!internal.hasNext()) {
				next = null;
				return;
			}
			next = internal.next();
			// Rejected elements are skipped in a loop.
		} while (!accepts(next));
	}

	@Override
	public boolean hasNext() {
		return next != null;
	}

	@Override
	public E next() {
		if (next == null) {
			return null;
		}
		E old = next;
		getNextReal();
		return old;
	}

	@Override
	public void remove() {
		throw new RuntimeException("NOT_IMPLEMENTED");
	}

}
