package net.dramerio.util.conf;

/**
 * This object decides which instance will be used for each particular 
 * key-value pair.
 *
 */
public interface ConfigEntryFactory
{
	/**
	 * Returns null when the key is not a folder key and the value is null.
	 */
	public ConfigEntry createEntry(String key,Object jsone);
}
