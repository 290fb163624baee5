/*
 * Walks a tree node by node and turns the order of the visit into structural events for registered
 * listeners. traverse asks the tree for an iterator of the chosen type, then traverseLevels or
 * traverseBranches compares each node with the one before it. Each comparison emits leave events
 * for the previous node, events for any level or sub-branch change, and then ENTERING_NODE for the
 * new node. Every event goes through notifyListeners, which wraps it in a
 * DummyTraverserListenerEvent and hands that one object to each listener in the set. An empty
 * iterator produces no events at all.
 */
package com.welmevio.util.tree;

import static com.welmevio.util.tree.TreeTraverser.TraverserListenerEvent.TraverserListenerEventType.ENTERING_LEVEL;
import static com.welmevio.util.tree.TreeTraverser.TraverserListenerEvent.TraverserListenerEventType.ENTERING_NODE;
import static com.welmevio.util.tree.TreeTraverser.TraverserListenerEvent.TraverserListenerEventType.ENTERING_SUB_BRANCH;
import static com.welmevio.util.tree.TreeTraverser.TraverserListenerEvent.TraverserListenerEventType.LEAVING_LEVEL;
import static com.welmevio.util.tree.TreeTraverser.TraverserListenerEvent.TraverserListenerEventType.LEAVING_NODE;
import static com.welmevio.util.tree.TreeTraverser.TraverserListenerEvent.TraverserListenerEventType.LEAVING_SUB_BRANCH;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import com.welmevio.util.tree.TreeTraverser.TraverserListenerEvent.TraverserListenerEventType;

/** 
 * This is a dummy non optimized implementation for the {@link TreeTraverser}
 * interface.
 */

public class TreeTraverserImpl<V> implements TreeTraverser<V> {

	/**
	 * The external listeners.
	 */
	private Set<TraverserListener<V>> listeners = new HashSet<TraverserListener<V>>();
	
	/**
	 * The tree we are going to traverse over. No null reference is allowed.
	 */
	private TreeNode<V> tree;
	
	/**
	 * 
	 * This constructor receives a Tree instance which this traverser will process
	 * when traverse() is invoked.
	 * 
	 * @param tree The tree to traverse. A valid reference is mandatory.
	 */
	public TreeTraverserImpl(TreeNode<V> tree)
	{
		// The reference is stored without a check; a null tree only fails once traverse calls
		// tree.iterate.
		this.tree = tree;
	}
		
	/* (non-Javadoc)
	 * @see com.welmevio.util.tree.TreeTraverser#addTraverserListener(com.welmevio.util.tree.TreeTraverser.TraverserListener)
	 */
	public void addTraverserListener(TraverserListener<V> listener) 
	{
		// Null listeners are dropped silently. Because the set is a HashSet, adding the same
		// listener twice still gives one notification per event, and the order across listeners is
		// not defined.
		if(listener != null)
		{
			listeners.add(listener);	
		}
	}
	
	/* (non-Javadoc)
	 * @see com.welmevio.util.tree.TreeTraverser#traverse()
	 */
	public void traverse() 
	{
		// Defaults to the branch walk with a null context, which is handed unchanged to the tree's
		// iterate.
		traverse(TraverserType.BRANCH_TRAVERSER, null);
	}
		
	/* (non-Javadoc)
	 * @see com.welmevio.util.tree.TreeTraverser#traverse(com.welmevio.util.tree.TreeTraverser.TraverserType, java.util.Map)
	 */
	public void traverse(TraverserType type, Map<String, Object> ctx) 
	{
		Iterator<TreeNode<V>> it = tree.iterate(type, ctx);
		// Only LEVEL_TRAVERSER selects the level walk; any other value, null included, falls
		// through to traverseBranches. The same type also chose the iterator's order above, so the
		// walk and the iteration order stay matched.
		if(TraverserType.LEVEL_TRAVERSER.equals(type))
		{
			traverseLevels(it);
		}else {
			traverseBranches(it);			
		}
	}
			
	private void traverseBranches (Iterator<TreeNode<V>>it)
	{				
		TreeNode<V> oldNode = null;
		TreeNode<V> newNode = null;
		// oldLevel mirrors oldNode's level, with -1 meaning no node has been seen yet.
		int oldLevel = -1;
		while(it.hasNext()){
			
			newNode = it.next();
			if(oldNode != null)
			{
				notifyListeners(LEAVING_NODE, oldNode, null);				
			}						
			
			if(oldNode == null)
			{
				// First node: its level and its sub-branch are opened, and because old is still
				// null these events report an old level of -1.
				notifyListeners(ENTERING_LEVEL, newNode, oldNode);
				notifyListeners(ENTERING_SUB_BRANCH, newNode, oldNode);
				
			}else if (oldNode.getLevel() != newNode.getLevel())
			{
				notifyListeners(LEAVING_LEVEL, oldNode, null);
				notifyListeners(ENTERING_LEVEL, newNode, oldNode);
			}
			
			// A sub-branch closes only when the level drops by exactly one. With levels 0,1,2,1,
			// at the last node oldLevel is 2 and the new level 1 equals 2-1, so LEAVING_SUB_BRANCH
			// and ENTERING_SUB_BRANCH follow the level pair; a jump from 2 straight to 0 emits no
			// sub-branch events.
			if(oldLevel != -1 && newNode.getLevel() == oldLevel-1)
			{
				notifyListeners(LEAVING_SUB_BRANCH, oldNode, null);
				notifyListeners(ENTERING_SUB_BRANCH, newNode, oldNode);										
			}
						
			notifyListeners(ENTERING_NODE, newNode, oldNode);
			oldNode = newNode;
			oldLevel = oldNode.getLevel();
		}						
		// newNode is non-null only if at least one node was seen. At this point newNode and
		// oldNode are the same last node, so LEAVING_NODE reports equal old and new levels before
		// the last level and sub-branch are closed.
		if(newNode != null)
		{
			notifyListeners(LEAVING_NODE, newNode, oldNode);
			notifyListeners(LEAVING_LEVEL, oldNode, null);
			notifyListeners(LEAVING_SUB_BRANCH, oldNode, null);
		}
	}
	
	private void traverseLevels(Iterator<TreeNode<V>>it)
	{				
		TreeNode<V> oldNode = null;
		TreeNode<V> newNode = null;
		
		while(it.hasNext()){
			
			newNode = it.next();
						
			if(oldNode != null)
			{
				notifyListeners(LEAVING_NODE, oldNode, null);				
			}						
			
			if(oldNode == null)
			{
				notifyListeners(ENTERING_LEVEL, newNode, oldNode);
				notifyListeners(ENTERING_SUB_BRANCH, newNode, oldNode);
				
			}else {
				if (oldNode.getLevel() != newNode.getLevel())
				{
					notifyListeners(LEAVING_LEVEL, oldNode, null);					
				}				
				// Parents are compared with equals after the one-sided null checks. This block and
				// the next test the same condition and are split so that leaving events precede
				// entering ones: leave node, leave level, leave sub-branch, enter sub-branch,
				// enter level, enter node.
				if((newNode.getParent() != null && oldNode.getParent() == null)
						||
					(newNode.getParent() == null && oldNode.getParent() != null)
						||
					(!newNode.getParent().equals(oldNode.getParent())))
				{
					notifyListeners(LEAVING_SUB_BRANCH, oldNode, null);															
				}								
				if((newNode.getParent() != null && oldNode.getParent() == null)
						||
					(newNode.getParent() == null && oldNode.getParent() != null)
						||
					(!newNode.getParent().equals(oldNode.getParent())))
				{
					notifyListeners(ENTERING_SUB_BRANCH, newNode, oldNode);										
				}
				if (oldNode.getLevel() != newNode.getLevel())
				{					
					notifyListeners(ENTERING_LEVEL, newNode, oldNode);
				}
			}
			notifyListeners(ENTERING_NODE, newNode, oldNode);
			oldNode = newNode;
		}							
		if(newNode != null)
		{
			notifyListeners(LEAVING_NODE, newNode, oldNode);
			notifyListeners(LEAVING_LEVEL, oldNode, null);
			notifyListeners(LEAVING_SUB_BRANCH, oldNode, null);
		}
	}
	
	private void notifyListeners(TraverserListenerEventType type, TreeNode<V> node, TreeNode<V> old)
	{
		// One event object is built per call and shared by all listeners, so every listener
		// receives the same instance.
		TraverserListenerEvent<V> event = new DummyTraverserListenerEvent<V>(type, node, old);		
		for(TraverserListener<V> l : listeners)
		{
			l.onTraverseEvent(event );
		}
	}

		
	
	private static class DummyTraverserListenerEvent<V> implements TraverserListenerEvent<V>
	{
		
		private TraverserListenerEventType type;
		private TreeNode<V> node;
		private TreeNode<V> old;
		
		public DummyTraverserListenerEvent(TraverserListenerEventType type, TreeNode<V> node, TreeNode<V> old)
		{
			this.type = type;
			this.node = node;
			this.old = old;			
		}
		
		@Override
		public TraverserListenerEventType getEventType() {
			return type;
		}

		@Override
		public TreeNode getTreeNode() {
			return node;
		}

		/**
		 * Both level getters return -1 when their node is null, which is how events for the first
		 * node show that nothing came before.
		 */
		public int getNewLevel() {
			if(node != null)
			{
				return node.getLevel();
			}
			return -1;
		}

		@Override
		public int getOldLevel() {
			if(old != null)
			{
				return old.getLevel();
			}
			return -1;
		}
				
		
		public String toString()
		{
			// Example: entering level 1 from a level-0 node prints Node[ENTERING_LEVEL] old level:
			// 0 new level: 1.
			return "Node[" + type + "] old level: " + getOldLevel() + " new level: " + getNewLevel();  
		}				
	}

		
}
