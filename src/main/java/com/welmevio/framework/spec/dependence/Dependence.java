/*
 * A directed link from a source object to a target object.
 */
package com.welmevio.framework.spec.dependence;

public interface Dependence<S, T> {
	public S getSource();

	public T getTarget();
}
