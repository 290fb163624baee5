package com.welmevio.util.tree;

import com.welmevio.util.CompoundIterator;

import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Branch iterator for {@link TreeNode}s using recursivity. 
 *
 * @param <V> the node object type
 */
public class TreeBranchIteratorImpl<V> extends CompoundIterator {
    
    //flag to be used in the iteration context to consider the root node as first or last element
    //by default root node is processed as last element
    public static final String ROOT_NODE_FIRST = "ROOT_NODE_FIRST";
    
    private TreeNode<V> node;
    
    private boolean usedNode = false;
    private boolean rootNodeFirst = false;
       
    /**
     * Each node yields itself plus one child iterator per child. By default a node comes after its
     * subtree: with root A and one child B the order is B, A, and with ROOT_NODE_FIRST it is A, B.
     */
    public TreeBranchIteratorImpl(TreeNode<V> node) { //default with postfix traversing
        this(node,null);
    }
        
    public TreeBranchIteratorImpl(TreeNode<V> node, Map<String,Object> ctx) { //default with postfix traversing
        this.node = node;
        if(ctx != null && ctx.containsKey(ROOT_NODE_FIRST)) {
            // The value must be a Boolean. The same ctx is passed to every child, so one setting
            // applies to the whole subtree.
            this.rootNodeFirst = ((Boolean)ctx.get(ROOT_NODE_FIRST)).booleanValue();
        }
        // Child iterators are built eagerly and recursively, so later changes to the tree are not
        // seen.
        for(TreeNode<V> n : node.getChilds()) {
            super.addIterator(new TreeBranchIteratorImpl<V>(n,ctx));
        }
    }

    @Override
    public boolean hasNext() {
        if(rootNodeFirst) {
            // There is more while this node is still unreturned or any child iterator has
            // elements.
            if(!usedNode || super.hasNext()) {
                return true;
            }
        } else {
            if(super.hasNext() || !usedNode) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object next() {
        if(rootNodeFirst) {
            if(!usedNode) {
                usedNode = true;
                return node;
            } else if(super.hasNext()) {
                return super.next();
            }
        } else {
            if(super.hasNext()) {
                return super.next();
            } else if(!usedNode) {
                usedNode = true;
                return node;
            }
        }
        throw new NoSuchElementException();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

}
