/*
 * A tree whose nodes each hold a source-to-target dependence.
 */
package com.welmevio.framework.spec.dependence;

import com.welmevio.util.tree.TreeNode;

public interface DependenceTree<S, T> extends TreeNode<Dependence<S, T>> {
}
