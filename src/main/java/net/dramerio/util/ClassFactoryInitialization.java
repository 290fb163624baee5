/*
 * Declares two callbacks: one taking a properties map, one for initialization.
 */
package net.dramerio.util;

import java.util.Map;

public interface ClassFactoryInitialization
{
	public void setProperties(Map props);

	public void onInit();
}
