/*
 * Describes one configuration key: the key and whether it is absolute, name and description
 * labels, an example, string bounds, the value type, a unit and the allowed values.
 */
package net.dramerio.util.conf;

import java.util.List;

/**
 * This is the ConfigEdit definition interface.
 *
 */
public interface ConfigurationDef
{
	public String getKey();
	public boolean isAbsoluteKey();

	public String getNameLD();
	public String getDescriptionLD();

	public String getExample();
	public String getMin();
	public String getMax();

	public Class<?> getType();
	public String getUnitLD();

	public List<String> getValues();
}
