/*
 * Walks a tree level by level below the start node, fetching each level's nodes through
 * getNodesForLevel. In the default DESC order it starts at the deepest level (getChildDepth) and
 * moves toward 0, and ASC goes the other way. Only hasNext moves on to the next level once the
 * current list is used up. Calling next without hasNext therefore throws at a level boundary even
 * when deeper or shallower levels remain.
 */
package com.welmevio.util.tree;

import com.welmevio.util.CompoundIterator;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Level by level iterator for {@link TreeNode}s.
 *
 * @param <V> the node object type
 */
public class TreeLevelIteratorImpl<V> extends CompoundIterator {
				
	/**
	 * Context key whose value must be a LevelOrder; any other type fails the cast in the
	 * constructor.
	 */
	public static final String LEVEL_ORDER = "LEVEL_ORDER";
	
	private TreeNode<V> node;
	
	private int currentLevel;
	
	private Iterator<TreeNode<V>> levelSet;
	
	public enum LevelOrder { ASC ,DESC };
	
	//by default we traverse DESC!!
	private LevelOrder order = LevelOrder.DESC;
	
	public TreeLevelIteratorImpl(TreeNode<V> node,Map<String,Object> ctx) {
		this.node = node;
		if(ctx != null && ctx.containsKey(LEVEL_ORDER)) {
			order = (LevelOrder) ctx.get(LEVEL_ORDER);
		}
		
		if(LevelOrder.ASC.equals(order)) {
			currentLevel = 0;
		} else {
			currentLevel = node.getChildDepth();
		}
		
		// Example: a root with children and grandchildren has depth 2. DESC yields the
		// grandchildren, then the children, then the root.
		levelSet = node.getNodesForLevel(currentLevel).iterator();
	
	}
	
	@Override
	public boolean hasNext() {
		if(levelSet != null && levelSet.hasNext()) {
			return true;
		} else {
			if(LevelOrder.ASC.equals(order)) {
				if(currentLevel < node.getChildDepth()) {
					currentLevel++;
				} else {
					// A null level set marks the end, so later hasNext and next calls fail fast.
					levelSet = null;
					return false;
				}
			} else if(LevelOrder.DESC.equals(order)) {
				if(currentLevel > 0) {
					currentLevel--;
				} else {
					levelSet = null;
					return false;
				}
			} else {
				levelSet = null;
				return false;
			}
			//we are set to the next level. Get the iterator and check!
			levelSet = node.getNodesForLevel(currentLevel).iterator();
			return levelSet.hasNext();
		}
	}

	@Override
	public Object next() {
		if(levelSet != null && levelSet.hasNext()) {
		    return levelSet.next();
		} 
		throw new NoSuchElementException();		
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

}
