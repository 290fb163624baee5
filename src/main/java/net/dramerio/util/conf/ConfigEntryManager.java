/*
 * Exposes a single manager that is fetched from the class factory under the key
 * CONFIG_ENTRY_MANAGER when the class loads. Its onInit reads the ConfigEntryFactory from the
 * configuration property factory. getFactory returns null until onInit has set it.
 */
package net.dramerio.util.conf;

import net.dramerio.util.ClassFactoryManager;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.InitializableBase;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.log.ClassLogFactory;

public class ConfigEntryManager extends InitializableBase
{
	private static final ClassLog log=ClassLogFactory.getLog("net.dramerio.util.conf.ConfigEntryManager");
	
	private static ConfigEntryManager global_=(ConfigEntryManager)ClassFactoryManager.getGlobal().getInstance("CONFIG_ENTRY_MANAGER");
	
	private ConfigEntryFactory factory;
	
	public void onInit()
	{
		final ConfigurationHelper ch=getConfigurationHelper();
		factory=(ConfigEntryFactory)ch.getObject("factory");
	}
	
	public static ConfigEntryManager getGlobal()
	{
		return global_;
	}
	
	public ConfigEntryFactory getFactory()
	{
		return factory;
	}
}
