package net.dramerio.util.conf;

import java.io.File;

/**
 * This is the main point that will be used to change the 
 * internal key/value structure. This is the one that represents in fact, the "user" that is "configuring"
 * some set of data.
 *
 */
public interface UserConfigEntry
{
	/**
	 * load() names the root folder this, and save() unwraps it by this name.
	 */
	public static final String ROOT_NODE_NAME="Configuration";

	public File getConfigFile();

	public String getUser();

	public void load();

	public void save();

	public ConfigEntry getConfigEntry();
}
