/*
 * A tree whose nodes each hold a requirement.
 */
package com.welmevio.framework.spec.dependence;

import com.welmevio.util.tree.TreeNode;

public interface RequirementTree<S, T> extends TreeNode<Requirement<S, T>> {
}
