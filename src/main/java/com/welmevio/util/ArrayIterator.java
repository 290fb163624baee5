package com.welmevio.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the elements of an array in index order. A null array gives no elements, as
 * File.listFiles returns null for a file that is not a directory.
 */
public class ArrayIterator<T> implements Iterator<T> {

	private final T[] array;
	private int index = 0;

	public ArrayIterator(T[] array) {
		this.array = array;
	}

	public boolean hasNext() {
		return array != null && index < array.length;
	}

	public T next() {
		if (!hasNext())
			throw new NoSuchElementException();
		return array[index++];
	}
}
