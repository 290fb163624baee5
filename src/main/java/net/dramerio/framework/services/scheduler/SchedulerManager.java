package net.dramerio.framework.services.scheduler;

import net.dramerio.framework.service.services.SchedulerService;
import net.dramerio.util.ClassFactoryManager;

/**
 * It provides an entry point to global scheduler default service
 * */
public class SchedulerManager {
	
	/**Holds the reference to scheduler instance*/
	private static SchedulerService global;
	
	//{{{ static init 
	static {
		// Resolved once at class initialization. A non-SchedulerService instance fails class
		// initialization; a null result makes getGlobal return null.
		global = (SchedulerService)ClassFactoryManager.getGlobal().getInstance("SCHEDULER");
	}
	//}}}

	//{{{ Getters and Setters
	/**Get the global scheduler instance*/
	public static SchedulerService getGlobal() {
		return global;
	}
	//}}}
	
}
