package com.welmevio.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Chains the iterators supplied by an outer iterator, taking each only when the current one has no
 * more elements.
 */
public class CompoundIteratorX<T> implements Iterator<T> {
    private Iterator<Iterator<T>> it;
    private Iterator<T> active;
    private Iterator<T> last;

    /**
     * Primes active with the first inner iterator, if any.
     */
    public CompoundIteratorX(Iterator<Iterator<T>> it) {
        this.it = it;
        getNextIterator();
    }

    public boolean hasNext() {
        return getNextIterator() != null && getNextIterator().hasNext();
    }

    public T next() {
        Iterator<T> i = getNextIterator();
        if (i != null) {
            last = i;
            return i.next();
        } else {
            throw new NoSuchElementException();
        }
    }

    public void remove() {
        Iterator i = last;
        if (i != null) {
            i.remove();
        } else {
            throw new IllegalStateException();
        }
    }


    /**
     * Moves past every empty inner iterator. It returns null only when no inner iterator was ever
     * obtained. The iterator returned is empty only when all are, hence the extra hasNext() check.
     */
    private Iterator<T> getNextIterator() {
        while ((active == null || !active.hasNext()) && it.hasNext()) {
            active = it.next();
        }

        return active;
    }
}
