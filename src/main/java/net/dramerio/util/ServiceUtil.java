/*
 * Looks up the service registered as "Scheduler" in the global ServiceManager and returns it cast
 * to SchedulerService.
 */
package net.dramerio.util;

import net.dramerio.framework.service.ServiceManager;
import net.dramerio.framework.service.services.SchedulerService;

public class ServiceUtil
{

    public static SchedulerService getScheduler()
    {
        return (SchedulerService) ServiceManager.getGlobal().getService("Scheduler");
    }

}
