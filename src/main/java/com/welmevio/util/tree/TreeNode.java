package com.welmevio.util.tree;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * A node of a tree holding an object.
 *
 * @param <V> the object node type
 */
public interface TreeNode<V> extends Comparable<TreeNode<V>> {

	/**
	 * get this node object
	 * @return object node
	 */
	public V getNodeObject();
	
	public TreeNode<V> getParent();
	
	public Collection<TreeNode<V>> getChilds();

	public boolean hasChilds();

	/**
	 * get the nodes found at the given level below this node (0 is this node)
	 */
	public Collection<TreeNode<V>> getNodesForLevel(int level);
	
	/**
	 * get the level this node belongs to 
	 */
	public int getLevel();
	
	/**
	 * get the number of levels under this node 
	 */
	public int getChildDepth();
	
	/**
	 * iterate over this tree (model after a BRANCH TRAVERSER!!)
	 */
	public Iterator<TreeNode<V>> iterate();
	
	/**
	 * iterate this tree using the specified Traverser type
	 */
	public Iterator<TreeNode<V>> iterate(TreeTraverser.TraverserType type,Map<String,Object> ctx);
	
}
