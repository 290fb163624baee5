/*
 * Joins the service lifecycle with CronCallback, adding no members.
 */
package net.dramerio.framework.service.services;

import net.dramerio.framework.service.Service;
import net.dramerio.util.cron.CronCallback;

public interface CronService extends Service, CronCallback 
{
	
}
