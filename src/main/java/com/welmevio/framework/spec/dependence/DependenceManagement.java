/*
 * Resolves a source into a tree of requirements on its dependencies.
 */
package com.welmevio.framework.spec.dependence;

public interface DependenceManagement<S, T> {
	public RequirementTree<S, T> getDependencies(S source);
}
