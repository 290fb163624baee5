/*
 * Builds a tree r with children a and b, and a1 under a, then checks lookups by level and the
 * order in which the level traverser enters nodes.
 */
package com.welmevio.util.tree;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** L13 trees. */
class TreeTest {

	@Test
	void traverserVisitsEveryNode() {
		TreeNodeImpl<String> root = node(null, "r");
		TreeNodeImpl<String> a = node(root, "a");
		node(root, "b");
		node(a, "a1");
		// Level 1 holds a and b, level 2 holds only a1.
		assertEquals(2, root.getNodesForLevel(1).size());
		assertEquals(1, root.getNodesForLevel(2).size());
		TreeTraverserImpl<String> t = new TreeTraverserImpl<>(root);
		List<String> entered = new ArrayList<>();
		// The listener records node objects only for ENTERING_NODE events.
		t.addTraverserListener(e -> {
			if (e.getEventType() == TreeTraverser.TraverserListenerEvent.TraverserListenerEventType.ENTERING_NODE) {
				entered.add(e.getTreeNode().getNodeObject());
			}
		});
		t.traverse(TreeTraverser.TraverserType.LEVEL_TRAVERSER, null);
		assertEquals(List.of("a1", "a", "b", "r"), entered); // deepest level first by default
	}

	/**
	 * Links both ways: the constructor gets the parent and the parent's addChild gets the node; a
	 * null parent makes a root.
	 */
	private static TreeNodeImpl<String> node(TreeNodeImpl<String> parent, String v) {
		TreeNodeImpl<String> n = new TreeNodeImpl<>(parent);
		n.setNodeObject(v);
		if (parent != null) {
			parent.addChild(n);
		}
		return n;
	}
}
