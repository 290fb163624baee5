package com.welmevio.settings;

import net.dramerio.util.ConfigurationHelper;

/**
 * Session-wide configuration settings. 
 *
 */
public final class Mechanical {
	
	/**
	 * Number of cores, read from the global configuration (defaults to 1).
	 */
	public final static int CORES = ConfigurationHelper.getGlobal().getIntX("com.welmevio.settings.Cores","com.welmevio.settings.Cores",1);
}
