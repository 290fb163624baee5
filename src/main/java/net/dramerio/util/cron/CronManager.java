/*
 * Holds one Cron, created by the class factory under "CRON" when this class loads.
 */
package net.dramerio.util.cron;

import net.dramerio.util.ClassFactoryManager;

public class CronManager { 
	
	private static Cron global = (Cron) ClassFactoryManager.getGlobal().getInstance("CRON");

	public static Cron getGlobal() {
		return global;
	}
	
}
