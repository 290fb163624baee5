package com.welmevio.util.pool;

/**
 * Basic interface to implement a pool of objects.
 *
 *
 * @param <T>
 */
public interface ObjectPool<T extends Poolable<T>> {

	/**
	 * Borrow the object from the pool
	 * @return an object from the pool.
	 * @throws ObjectPoolException if no object can be provided, e.g. when MaxCreated
	 * is set and the number of created objects reached it.
	 */
	public Poolable<T> borrowObject() throws ObjectPoolException;

	/**
	 * Return the object to the pool to be used again.
	 * @param object
	 */
	public void returnObject(Poolable<T> object);

}
