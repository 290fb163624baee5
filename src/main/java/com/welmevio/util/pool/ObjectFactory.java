/*
 * Supplies a new object each time the pool needs one.
 */
package com.welmevio.util.pool;

public interface ObjectFactory<T> {

	public T instantiate();

}
