/*
 * Defines a node of a configuration tree: a parent link, a short name taken from its complete
 * name, a string value, all or only visible children, an optional definition, and copying to and
 * from a map.
 */
package net.dramerio.util.conf;

import java.util.List;
import java.util.Map;

public interface ConfigEntry
{
	public ConfigEntry getConfigParent();

	public void setConfigParent(ConfigEntry ce);

	public boolean isFolder();

	public String getName();

	public String getDisplayName();

	public String getValue();

	public String getCompleteName();

	public ConfigEntry getChild(String name);

	public List<ConfigEntry> getChildrenList();

	public List<ConfigEntry> getVisibleChildrenList();

	public boolean getVisible();

	public ConfigurationDef getDefinition();

	public void fromMap(Map<String,?> m);

	public void toMap(Map m);

	public boolean getExternal();

	public void onUpdate();

	public boolean getShouldBeVisible(String key);
}
