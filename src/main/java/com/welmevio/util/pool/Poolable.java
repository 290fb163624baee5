package com.welmevio.util.pool;

/**
 * T is normally the implementing type itself, as the pool requires T extends Poolable<T>. The pool
 * calls activate on borrow and passivate on return.
 */
public interface Poolable<T> {

	public T getPoolObject();

	public void passivate();

	public void activate();

	/**
	 * Whether this instance is active.
	 * @return
	 */
	public boolean isActive();

	/**
	 * Get time when instantiated.
	 * @return
	 */
	public long getCreation();

	/**
	 * Return time when passivated. It's availabe on the pool.
	 * @return
	 */
	public long getPassivation();

}
