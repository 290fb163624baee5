/*
 * Lets a configuration register child configurations and iterate over them.
 */
package net.dramerio.util;

import java.util.Iterator;

public interface ConfigurationParent {
	public void addConfigurationChild(Configuration conf);

	public Iterator getConfigurationChildren();
}
