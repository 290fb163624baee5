/*
 * Holds one process-wide MetricsManagement whose class name comes from global configuration under
 * MetricsManagement, defaulting to a basic implementation, and is created through the class
 * factory.
 */
package com.welmevio.framework.spec.metric;

import net.dramerio.util.ClassFactoryManager;
import net.dramerio.util.ConfigurationHelper;

public class MetricsManager
{
	/**
	 * Declared before _global so it is already set when the static initializer runs the
	 * constructor, which reads it.
	 */
	private static final String CLASSNAME = ConfigurationHelper.getGlobal().getString("MetricsManagement","com.welmevio.framework.impl.metric.BasicMetricsManagement");

	private static MetricsManager _global = new MetricsManager();

	private final MetricsManagement mgm;

	private MetricsManager() {
		mgm = (MetricsManagement) ClassFactoryManager.getGlobal().getInstance(CLASSNAME);
	}

	/**
	 * 
	 * @return a global instance of the class.
	 */
	public static MetricsManager getGlobal() {
		if (_global == null) {
			synchronized (MetricsManager.class) {
				if (_global == null) {
					_global = new MetricsManager();
				}
			}
		}

		return _global;
	}

	public MetricsManagement getManagement() {
		return mgm;
	}
}
