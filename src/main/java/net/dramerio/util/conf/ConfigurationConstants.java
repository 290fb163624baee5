/*
 * Loads configuration definitions in onInit into an insertion-ordered map and answers lookups by
 * exact key through a global instance created on first use. Each definition map names the class to
 * instantiate. The created object is stored under its own getKey value, so a later definition with
 * the same key replaces an earlier one.
 */
package net.dramerio.util.conf;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dramerio.util.ClassFactoryManager;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.InitializableBase;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.log.ClassLogFactory;

public class ConfigurationConstants extends InitializableBase
{
	private static final ClassLog log=ClassLogFactory.getLog("net.dramerio.util.conf.ConfigurationConstants");

	private static ConfigurationConstants global_=null;

	public static synchronized ConfigurationConstants getGlobal()
	{
		// Created on the first call; the method is synchronized, so concurrent first calls share
		// one instance.
		if(global_==null) global_=(ConfigurationConstants)ClassFactoryManager.getGlobal().getInstance("CONFIGURATION_CONSTANTS");
		return global_;
	}

	private LinkedHashMap<String,ConfigurationDef> definitions;

	@Override
	public synchronized void onInit()
	{
		super.onInit();
		this.definitions=new LinkedHashMap<String,ConfigurationDef>();

		// las definiciones se leen de definitions, xdefinitions, ydefinitions y zdefinitions
		final ConfigurationHelper ch=getConfigurationHelper();
		List l=ch.getList("definitions","definition");
		// If there is no main definitions list, the x, y and z lists are ignored and the map stays
		// empty.
		if(l!=null)
		{
			final List lx=ch.getList("xdefinitions","definition");
			final List ly=ch.getList("ydefinitions","definition");
			final List lz=ch.getList("zdefinitions","definition");
			// Extra lists follow the main one, so their entries win for duplicate keys, while a
			// LinkedHashMap keeps the position of the key's first insertion.
			if(lx!=null) l.addAll(lx);
			if(ly!=null) l.addAll(ly);
			if(lz!=null) l.addAll(lz);

			final Iterator<Map> it=l.iterator();
			while(it.hasNext())
			{
				final Map m=(Map)it.next();
				final ConfigurationDef def=(ConfigurationDef)ClassFactoryManager.getGlobal().getInstance((String)m.get("class"),m);
				// A null instance is logged and skipped, so nothing is stored for it.
				if(def!=null)
					definitions.put(def.getKey(),def);
				else
				log.error("ConfigurationDef unable to instantiate any object from Map: "+m);
			}

		}
	}

	public synchronized ConfigurationDef getDefinition(final String key)
	{
		return definitions.get(key);
	}
}
