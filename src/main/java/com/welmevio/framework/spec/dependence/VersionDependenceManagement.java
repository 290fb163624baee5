/*
 * Manages dependences between applications and exposes either the full dependence tree or the
 * subtree for one application id.
 */
package com.welmevio.framework.spec.dependence;

import com.welmevio.util.tree.TreeNode;

import java.util.Iterator;

import net.dramerio.util.Application;
import net.dramerio.util.GenericVersion;

public interface VersionDependenceManagement extends
		DependenceManagement<Application, Application> {

	public TreeNode<DependenceNode> getDependenceTree();

	public TreeNode<DependenceNode> getDependenceTreeForId(String appId);

	/**
	 * A node gives a class name, a version and a node id. It extends raw Comparable, so ordering
	 * is left to implementations.
	 */
	public static interface DependenceNode extends Comparable {
		public String getClassName();

		public GenericVersion getVersion();

		public String getNodeId();

	}

	/**
	 * A target node that also carries a minimum and a maximum version.
	 */
	public static interface DependenceTargetNode extends DependenceNode {

		public GenericVersion getMinVersion();

		public GenericVersion getMaxVersion();
	}

	public static interface DependenceMultiNode extends DependenceNode {
		public Iterator<DependenceNode> getNodes();
	}
}
