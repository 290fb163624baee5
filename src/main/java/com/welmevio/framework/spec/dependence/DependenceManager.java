/*
 * Caches one version dependence management per tree name and creates each one on its first request
 * through the global class factory.
 */
package com.welmevio.framework.spec.dependence;

import java.util.HashMap;
import java.util.Map;

import net.dramerio.util.ClassFactoryManager;
import net.dramerio.util.InitializableBase;
import net.dramerio.util.log.ClassLog;

public class DependenceManager extends InitializableBase {
	private static final ClassLog log = ClassLog
			.getClassLog("DependenceManager");
	private static DependenceManager _global = (DependenceManager) ClassFactoryManager
			.getGlobal().getInstance("DEPENDENCE_MANAGER");

	private Map<String, VersionDependenceManagement> map = new HashMap<String, VersionDependenceManagement>();

	static public DependenceManager getGlobal() {
		return _global;
	}

	@Override
	public void onInit() {
		super.onInit();
	}

	/**
	 * Synchronized, so the cache map is read and filled by one caller at a time. For example, tree
	 * "core" is looked up under the factory key DEPENDENCE_TREE_core.
	 */
	public synchronized VersionDependenceManagement getManagementForTree(
			String tree) {
		VersionDependenceManagement vdm = map.get(tree);
		if (vdm == null) {
			try {
				vdm = (VersionDependenceManagement) ClassFactoryManager
						.getGlobal().getInstance("DEPENDENCE_TREE_" + tree);
				map.put(tree, vdm);
			} catch (Exception e) {
				log.error("Error getting dependence tree for: " + tree, e);
			}
		}
		return vdm;
	}
}
