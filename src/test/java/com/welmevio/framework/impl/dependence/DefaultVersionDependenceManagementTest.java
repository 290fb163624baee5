/*
 * Tests version dependence management: the tree configured for "core" is shared through the global
 * DependenceManager and holds a ServiceManager source whose children are its targets, a management
 * set up with no properties has no sources, and software versions compare part by part as numbers.
 */
package com.welmevio.framework.impl.dependence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welmevio.framework.spec.dependence.DependenceManager;
import com.welmevio.framework.spec.dependence.VersionDependenceManagement;
import com.welmevio.framework.spec.dependence.VersionDependenceManagement.DependenceNode;
import com.welmevio.util.DependenceUtil;
import com.welmevio.util.tree.TreeNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.dramerio.util.SoftwareVersion;

import org.junit.jupiter.api.Test;

class DefaultVersionDependenceManagementTest
{
	@Test
	void shippedTreeHoldsSourceWithExpandedTargets()
	{
		VersionDependenceManagement vdm = DependenceManager.getGlobal().getManagementForTree("core");
		assertSame(vdm, DependenceManager.getGlobal().getManagementForTree("core"));
		// The first child of the tree root is the source; its own children are the targets it
		// depends on.
		TreeNode<DependenceNode> source = vdm.getDependenceTree().getChilds().iterator().next();
		assertEquals("net.dramerio.framework.service.ServiceManager", source.getNodeObject().getClassName());
		assertEquals("1.0.0", source.getNodeObject().getVersion().getVersion());
		List<String> targets = new ArrayList<>();
		for (TreeNode<DependenceNode> t : source.getChilds())
			targets.add(t.getNodeObject().getClassName());
		// Targets must keep the order in which the configuration lists them.
		assertEquals(List.of("com.welmevio.framework.spec.rest.RESTManager", "com.welmevio.framework.spec.event.EventManager"), targets);
		// Lookup by node id gives back the same node object, not an equal copy.
		assertSame(source, vdm.getDependenceTreeForId(source.getNodeObject().getNodeId()));
	}

	@Test
	void configurationWithoutSourcesGivesAnEmptyTree()
	{
		DefaultVersionDependenceManagement vdm = new DefaultVersionDependenceManagement();
		// An empty property map names no source, yet onInit must still build a root to return.
		vdm.setProperties(new HashMap<>());
		vdm.onInit();
		assertTrue(vdm.getDependenceTree().getChilds().isEmpty());
	}

	@Test
	void multiDigitVersionPartsOrderAsNumbers()
	{
		// As text "1.10" sorts before "1.9"; compared as numbers 10 > 9, and the second argument
		// decides when the first ones are equal, as with "10" over "9".
		SoftwareVersion v19 = new SoftwareVersion("1.9", "9"), v110 = new SoftwareVersion("1.10", "9");
		assertTrue(v110.compareTo(v19) > 0);
		assertTrue(DependenceUtil.compareVersions(v110, v19) > 0);
		assertTrue(new SoftwareVersion("1.9", "10").compareTo(v19) > 0);
	}
}
