/*
 * Declares the mutators for an entry's value, complete name and children.
 */
package net.dramerio.util.conf;

public interface ConfigEntrySetter
{
	public void setValue(String valor);
	public void setName(String name);
	public void addChild(ConfigEntry ce);
}
