/*
 * Forwards configuration reads to the object registered as "CONFIGURATION" in the global
 * ClassFactoryManager, resolved once at construction through reset. Writes are forwarded only when
 * that object is a ConfigurationSetter and are silently dropped otherwise.
 */
package net.dramerio.util;

public class AliasConfiguration implements Configuration,
		ConfigurationSetter {

	protected Configuration realconf;

	public AliasConfiguration() {
		reset();
	}

	public Object getConfigurationValue(String key) {
		return realconf.getConfigurationValue(key);
	}

	protected void reset() {
		// If no object is found, only a message is printed and realconf stays null, so later reads
		// throw NullPointerException.
		realconf = (Configuration) ClassFactoryManager
				.getGlobal().getInstance("CONFIGURATION");
		if (realconf == null)
			System.out.println("ERROR: DID NOT FIND CONFIGURATION");
	}

	/**
	 * @see net.dramerio.util.ConfigurationSetter#setConfigurationValue(java.lang.String,
	 *      java.lang.Object)
	 */
	public void setConfigurationValue(String key, Object value) {
		if (realconf instanceof ConfigurationSetter)
			((ConfigurationSetter) realconf).setConfigurationValue(key, value);
	}
}
