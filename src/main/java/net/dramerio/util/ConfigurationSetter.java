/*
 * Single-method interface for storing a configuration value under a key.
 */
package net.dramerio.util;

public interface ConfigurationSetter {
	public void setConfigurationValue(String key, Object value);
}
