/*
 * Mutable tree node holding an object, its children, its level below the root, and childDepth, the
 * height of the subtree under it. addChild sets the child's parent, renumbers the levels below
 * this node, raises this node's depth and pushes the new depth up through the ancestors.
 * getNodesForLevel collects the descendants at a given distance by recursion, and iterate hands
 * out branch or level iterators over the subtree. Children and parents are cast to TreeNodeImpl,
 * so every node linked into the tree must be of this class.
 */
package com.welmevio.util.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Default {@link TreeNode} implementation.
 *
 * @param <V> the node object type
 */
public class TreeNodeImpl<V extends Comparable> implements TreeNode<V> {

	private TreeNode<V> parent;
	
	private V object;
	
	private int level;
	
	/**
	 * Zero for a leaf; a node with only leaf children has 1.
	 */
	private int childDepth = 0;
	
	private List<TreeNode<V>> childs = new ArrayList<TreeNode<V>>();
	
	public TreeNodeImpl(TreeNode<V> parent) {
		this.parent = parent;
	}
	
	public Collection<TreeNode<V>> getChilds() {
		return childs;
	}
	
	/**
	 * Null and the node itself are ignored; adding the same child twice is not prevented.
	 */
	public void addChild(TreeNode<V> node) {
		if(node != null && !node.equals(this)) {
			((TreeNodeImpl)node).setParent(this);
			this.childs.add(node);
			// Levels follow this node's level: if this node is at level 2, the child becomes 3 and
			// its children become 4.
			updateChildLevels();
			// Both branches keep the larger depth. A leaf gaining a child of depth 1 gets depth 2.
			if(childDepth == 0) {
				childDepth = node.getChildDepth()+1;
			} else if((node.getChildDepth()+1) > childDepth) {
				childDepth = node.getChildDepth()+1;
			}
			updateParentDepth();
		}		
	}
	
	/**
	 * Searches depth first and removes the first child equal to the argument. Returning right
	 * after the removal avoids modifying the list while it is still being iterated.
	 */
	public void removeChild(TreeNodeImpl<V> node) {
		if(node != null) {
			for(TreeNode<V> rn : childs) {
				if(rn.equals(node)) {
					childs.remove(node);
					return;
				}
				((TreeNodeImpl)rn).removeChild(node);
			}
		}
	}
	
	public void updateChildLevels() {
		for(TreeNode<V> rn : childs) {
			((TreeNodeImpl)rn).setLevel(getLevel()+1);
			((TreeNodeImpl)rn).updateChildLevels();
		}		
	}
	
	public void updateParentDepth() {
		// Climbing stops at the first ancestor that is already deep enough, so only ancestors
		// whose depth grows are visited.
		if(parent != null && parent.getChildDepth() < (childDepth+1)) {
			((TreeNodeImpl)parent).setChildDepth(childDepth+1);
			((TreeNodeImpl)parent).updateParentDepth();
		}
	}
	
	@Override
	public Collection<TreeNode<V>> getNodesForLevel(int level) {
		List<TreeNode<V>> set = new ArrayList<TreeNode<V>>();
		if(level == 0) {
			set.add(this);
		} else {		
			addNodes(set,getChilds(),1,level);
		}
		return set;
	}
	
	/**
	 * currentLevel is the distance of levelNodes from this node. A requested level beyond the
	 * tree, or a negative one, adds nothing and yields an empty list.
	 */
	private void addNodes(List<TreeNode<V>> total,Collection<TreeNode<V>> levelNodes,int currentLevel,int level) {
		if(level == currentLevel) {
			total.addAll(levelNodes);
		} else if(currentLevel < level) {
			int newLevel = currentLevel + 1;
			for(TreeNode<V> node : levelNodes) {
				addNodes(total,node.getChilds(),newLevel,level);
			}
		} 
		
	}
	
	public int getLevel() {
		return level;
	}

	public void setLevel(int newLevel) {
		this.level = newLevel;
	}
	
	public TreeNode<V> getParent() {
		return parent;
	}
	
	public void setParent(TreeNode<V> newParent) {
		this.parent = newParent;
	}
	

	public boolean hasChilds() {
		return childs != null && childs.size() > 0;
	}
	
	public void setChildDepth(int childDepth) {
		this.childDepth = childDepth;
	}
	
	@Override
	public int getChildDepth() {
		return childDepth;
	}
	
	@Override
	public Iterator<TreeNode<V>> iterate() {
		return iterate(TreeTraverser.TraverserType.BRANCH_TRAVERSER,null);
	}
	
	public void setNodeObject(V object) {
		this.object = object;
	}
	
	public V getNodeObject() {
		return object;
	}
	
	public Iterator<TreeNode<V>> iterate(TreeTraverser.TraverserType type,Map<String,Object> ctx) {
		if(TreeTraverser.TraverserType.BRANCH_TRAVERSER.equals(type)) {
			return new TreeBranchIteratorImpl<V>(this,ctx);
		} else if(TreeTraverser.TraverserType.LEVEL_TRAVERSER.equals(type)) {
			return new TreeLevelIteratorImpl<V>(this,ctx);
		}
		// Any other type, including null, returns null.
		return null;
	}
		
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("");
		StringBuffer sb2 = new StringBuffer("");
		for(TreeNode<V> rn : childs) {
			sb2.append(rn+",");
		}
		sb.append("["+object+"("+getLevel()+") childs: "+sb2.toString()+"]");
		return sb.toString();
	}

    /**
     * Orders nodes by their objects. A node with a null object compares as less than any other
     * node.
     */
    @Override
    public int compareTo(TreeNode o) {
        if(object != null) {
            return object.compareTo(o.getNodeObject());
        } else {
            return -1;
        }
    }
	
	
}
