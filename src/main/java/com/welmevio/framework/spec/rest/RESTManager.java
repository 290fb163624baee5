/*
 * Keeps a process-wide RESTManager, obtained from the global class factory under "REST_MANAGER",
 * whose onInit reads the "management" object from its configuration.
 */
package com.welmevio.framework.spec.rest;

import net.dramerio.util.ClassFactoryManager;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.InitializableBase;

public class RESTManager extends InitializableBase{
	
	private static RESTManager _global = (RESTManager)ClassFactoryManager.getGlobal().getInstance("REST_MANAGER");
	private RESTManagement mgt;

	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		// getManagement returns null until onInit has run, because mgt is only assigned here.
		mgt = (RESTManagement)ch.getObject("management");
	}
	
	public static RESTManager getGlobal(){
		return _global;
	}
	
	public RESTManagement getManagement(){
		return mgt;
	}
	

	
	
}
