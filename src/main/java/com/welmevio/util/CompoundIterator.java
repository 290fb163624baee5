/*
 * Chains iterators into one, yielding every element of the first added iterator, then the next,
 * and so on. getNextIterator acts as the shared cursor: it skips exhausted iterators by advancing
 * index, which never moves back. next records which iterator gave the element, so remove can
 * delegate to that iterator.
 */
package com.welmevio.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class CompoundIterator implements Iterator {

    private List<Iterator> its = new ArrayList<Iterator>();
    private int index;
    private Iterator last;

    public CompoundIterator() {
        index = 0;
    }

    public boolean hasNext() {
        return getNextIterator() != null;
    }

    public Object next() {
        Iterator i = getNextIterator();
        if (i != null) {
            last = i;
            return i.next();
        }else {
            throw new NoSuchElementException();
        }
    }

    /**
     * Delegates to the iterator that returned the last element.
     */
    public void remove(){
        Iterator i = last;
        if (i != null) {
            i.remove();
        }else {
            throw new IllegalStateException();
        }
    }


    /**
     * Iterators added after the earlier ones ran out are still reached, because index stops at
     * its.size() and never passes it.
     */
    private Iterator getNextIterator(){
        while (index < its.size()) {
            if (its.get(index).hasNext()){
                return its.get(index);
            }
            index++;
        }
        return null;
    }

    public void addIterator(Iterator it) {
        its.add(it);
    }
}
