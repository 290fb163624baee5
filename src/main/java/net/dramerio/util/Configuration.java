/*
 * Declares a single lookup of a configuration value by string key.
 */
package net.dramerio.util;

public interface Configuration
{
   Object getConfigurationValue(String key);
}
