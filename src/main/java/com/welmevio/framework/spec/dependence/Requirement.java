/*
 * A dependence paired with whether it is currently satisfied.
 */
package com.welmevio.framework.spec.dependence;

public interface Requirement<S, T> {
	public Dependence<S, T> getDependence();

	public boolean isSatisfied();
}
