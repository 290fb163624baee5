/*
 * Pair of possibly null values that compares and hashes by both, for use as a key.
 */
package com.welmevio.util;

/**
 * Pair object that can be used as composite key; its members may be null
 */
public class Tuple<A, B> {

	protected A first;
	protected B second;

	public Tuple(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A getA() {
		return first;
	}

	public B getB() {
		return second;
	}

	public String toString() {
		return this.first + "_" + this.second;
	}

	public int hashCode() {
		int h1 = this.first != null ? this.first.hashCode() : 0;
		int h2 = this.second != null ? this.second.hashCode() : 0;
		// The shift keeps swapped pairs apart: member hashes 1 and 2 give 1 + 4096 = 4097, while 2
		// and 1 give 2 + 2048 = 2050.
		return h1 + (h2 << 11);
	}

	public boolean equals(Object other) {
		if (!(other instanceof Tuple))
			return false;
		Tuple<?, ?> t = (Tuple<?, ?>) other;
		// Any Tuple, a subclass included, with equal members is equal.
		return (this.first == null ? t.first == null : this.first.equals(t.first))
				&& (this.second == null ? t.second == null : this.second.equals(t.second));
	}
}
