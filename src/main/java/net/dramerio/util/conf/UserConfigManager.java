/*
 * Builds, at initialisation, a map from user name to UserConfigEntry and answers lookups from it.
 * onInit gathers the config lists "configs", "xconfigs", "yconfigs" and "zconfigs" in that order.
 * It turns each map into an object through the global class factory using the map's "class" key,
 * and keys the object by getUser(). getUserConfig needs onInit to have run first, since the map is
 * null until then.
 */
package net.dramerio.util.conf;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dramerio.util.ClassFactoryManager;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.FileUtil;
import net.dramerio.util.InitializableBase;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.log.ClassLogFactory;

public class UserConfigManager extends InitializableBase {

	private static final ClassLog log = ClassLogFactory.getLog("net.dramerio.util.conf.UserConfigManager");
	
	private static UserConfigManager global_ = null;
	
	/**
	 * The manager is fetched lazily from the class factory under "USER_CONFIG_MANAGER";
	 * synchronization lets only one thread do the first lookup.
	 */
	public static synchronized UserConfigManager getGlobal() {
		
	    if ( global_ == null )
	        global_ = (UserConfigManager) ClassFactoryManager.getGlobal().getInstance("USER_CONFIG_MANAGER");
		
		return global_;
	}
	
    public static boolean createDirectoryToFile(File file) {
    	File dir = FileUtil.parent(file);
    	return FileUtil.makeSureDirectoryExists(dir);
    }
    
	private LinkedHashMap<String,UserConfigEntry> configurations;
	
	@Override
	public synchronized void onInit() {
		super.onInit();
		configurations = new LinkedHashMap<>();
		ConfigurationHelper ch = getConfigurationHelper();
		List l = ch.getList("configs", "config");
		List lx = ch.getList("xconfigs", "config");
		List ly = ch.getList("yconfigs", "config");
		List lz = ch.getList("zconfigs", "config");
		// A missing "configs" list still lets the other three lists be gathered.
		if ( l == null )
			l = new ArrayList();
		if ( lx != null )
			l.addAll(lx);
		if ( ly != null )
			l.addAll(ly);
		if ( lz != null )
			l.addAll(lz);
		Iterator<Map> it = l.iterator();
		while ( it.hasNext() ) {
			Map m = it.next();
			UserConfigEntry def = (UserConfigEntry) ClassFactoryManager.getGlobal().getInstance((String)m.get("class"), m);
			// A map the factory cannot turn into an object is logged and skipped, so one bad entry
			// doesn't stop the rest.
			if ( def == null ) {
				log.error("ConfigurationDef unable to instantiate any object from Map: " + m);
				continue;
			}
			// A later entry for the same user replaces the earlier one but keeps its first
			// position in the LinkedHashMap.
			configurations.put(def.getUser(), def);
		}
	}

	public UserConfigEntry getUserConfig(String user) {
		return configurations.get(user);
	}

}
