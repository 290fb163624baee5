/*
 * Contract for walking a tree either branch by branch or level by level, with a context map for
 * options. Registered listeners receive events naming the event type, the node and the old and new
 * levels.
 */
package com.welmevio.util.tree;

import java.util.Map;

/**
 *
 * @param <V> the node object type
 */
public interface TreeTraverser<V> {
	
	/**
	 * Selects the walk mode; TreeNodeImpl.iterate maps these to the branch and level iterators.
	 */
	public enum TraverserType {
		
		BRANCH_TRAVERSER,
		LEVEL_TRAVERSER
	};
	
	public interface TraverserListener<V> {
		public void onTraverseEvent(TraverserListenerEvent<V> event); 
	}
	
	public interface TraverserListenerEvent<V> {
		
		public enum TraverserListenerEventType {
			ENTERING_NODE,
			LEAVING_NODE,
			ENTERING_LEVEL,
			LEAVING_LEVEL,
			ENTERING_SUB_BRANCH,
			LEAVING_SUB_BRANCH
		}
		
		public TraverserListenerEventType getEventType();
		public TreeNode<V> getTreeNode();
		public int getNewLevel();
		public int getOldLevel();
	}
	
	
	public void traverse();
	public void traverse(TraverserType type, Map<String,Object> ctx);
	public void addTraverserListener(TraverserListener<V> tl);

}
