/*
 * Kernel that wires its services from its own configuration: onInit fetches the session and user
 * management objects and the configuration map for language management, and getLanguageManagement
 * builds the language service from that map on first use.
 */
package net.dramerio.impl.kernel;

import java.util.Map;

import net.dramerio.framework.kernel.Kernel;
import net.dramerio.framework.kernel.LanguageManagement;
import net.dramerio.framework.kernel.SessionManagement;
import net.dramerio.framework.kernel.UserManagement;
import net.dramerio.util.ClassFactoryManager;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.InitializableBase;

public class DummyKernel extends InitializableBase implements Kernel{
	private SessionManagement sessionmanagement;
	private UserManagement usermanagement;
	private LanguageManagement languagemanagement;
	private Map languageMap;
	
	public void onInit(){
		super.onInit();
		ConfigurationHelper ch=getConfigurationHelper();
		// Any failure is printed and swallowed; fields not yet assigned stay null, so the getters
		// below can then return null.
		try{
			sessionmanagement=(SessionManagement)ch.getObject("sessionmanagement");
			usermanagement=(UserManagement)ch.getObject("usermanagement");
			languageMap=ch.getMap("languagemanagement");
		}catch (Exception e){e.printStackTrace();}
	}
	
	public SessionManagement getSessionManagement(){							//get Session Management
		return sessionmanagement;
	}
	
	public UserManagement getUserManagement(){								//get User Management
		return usermanagement;
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one instance; relies on onInit
	 * having already stored languageMap.
	 */
	public synchronized LanguageManagement getLanguageManagement(){
		if(languagemanagement==null){
			languagemanagement = (LanguageManagement) ClassFactoryManager.getGlobal().getInstance(languageMap);
		}
		return languagemanagement;
	}
}
