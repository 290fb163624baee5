package net.dramerio.util;

public class ConfigurationManager {
		
	private static volatile Configuration conf;
	
	/**
	 * Load messages are printed only when the systemlog property is exactly "X".
	 */
	private static boolean log=System.getProperty("systemlog","").equals("X");
	
	/**
	 * By default the default configuration provider is AliasConfiguration. But
	 * could be modified by setting the system property ConfigProvider and
	 * setting the name of the class that implements Configuration.
	 */
	private static void initConfigurationManager() {
		ConfigurationManager.reset();
	}

	private static void reset() {
		if (log) {
			System.out.println(System.currentTimeMillis() + ". ConfigurationManager. Loading configuration");
		}		
		// The named class must implement Configuration, or the cast throws ClassCastException.
		String cn = System.getProperty("ConfigProvider","net.dramerio.util.AliasConfiguration");
		ConfigurationManager.conf = (Configuration)ClassFactoryManager.getGlobal().getInstance(cn);
	}

	/**
	 * Singleton
	 */
	public static Configuration getGlobal() {
		if (ConfigurationManager.conf == null) {
			synchronized (ConfigurationManager.class) {			
				if (ConfigurationManager.conf == null) {
					ConfigurationManager.initConfigurationManager();
				} else {
					return ConfigurationManager.conf;
				}							
			}
		}		
		return ConfigurationManager.conf;
	}
}
