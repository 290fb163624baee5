/*
 * Runs a service on cron schedules. onInit reads semicolon-separated specifications from the
 * "spec" entry of the "cron" configuration map. start registers this service with the global Cron
 * once per specification and keeps each returned handler at the same index. stop removes those
 * handlers, so start must have run before stop.
 */
package net.dramerio.impl.services;

import java.util.Map;

import net.dramerio.framework.service.services.CronService;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.StringUtil;
import net.dramerio.util.cron.Cron;
import net.dramerio.util.cron.CronHandler;
import net.dramerio.util.cron.CronManager;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.log.ClassLogFactory;

public abstract class AbstractCronService extends AbstractService implements CronService {
	
	private static final ClassLog log = ClassLogFactory.getLog("net.dramerio.nfc.service.AbstractCronService");

	private String[] specs;

	private CronHandler[] handlers;

	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		Map cronSpec= ch.getMap("cron");
		if(cronSpec!=null){
			String specl=(String) cronSpec.get("spec");
			specs = StringUtil.splitStr(specl, ";");
			
		}
	}

	public void start() {
		Cron cron = CronManager.getGlobal();
		// A missing cron section leaves specs null; treating it as empty lets start succeed with
		// no registrations, and the empty arrays also keep stop's loop from touching anything.
		if (specs == null) {
			specs = new String[0];
		}
		handlers=new CronHandler[specs.length];
		for (int i = 0; i < specs.length; i++) {
			String spec=specs[i];
			handlers[i]= cron.addSpecification(spec, this);
		}
		this.running = true;
	}

	public void stop() {
		Cron cron = CronManager.getGlobal();
		for (int i = 0; i < specs.length; i++) {
			cron.removeSpecification(handlers[i]);
		}
		this.running = false;
	}


}
