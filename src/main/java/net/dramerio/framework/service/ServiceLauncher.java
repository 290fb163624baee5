package net.dramerio.framework.service;

import com.welmevio.framework.spec.event.EventManager;
import com.welmevio.framework.util.ParameterUtil;

import java.util.Arrays;

import net.dramerio.util.ClassFactoryManager;
import net.dramerio.util.cron.CronManager;

/**
 * Starts the program: the aliases files on the classpath (META-INF/aliases.xml and the others
 * that AliasClassFactory names), plus the files given as arguments, build the service manager;
 * the cron timer starts, the event manager adds its timer events to it, then the services start,
 * and the stored parameters are applied again. A shutdown hook stops the services and the cron.
 */
public class ServiceLauncher
{
	public static void main(String[] args)
	{
		if (args.length > 0)
			ClassFactoryManager.addAliasesFiles(Arrays.asList(args));
		ServiceManager sm = ServiceManager.getGlobal();
		CronManager.getGlobal().start();
		EventManager.getGlobal();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			sm.stopServices();
			CronManager.getGlobal().stop();
		}));
		sm.startServices();
		ParameterUtil.executeStoredParameters(true);
	}
}
