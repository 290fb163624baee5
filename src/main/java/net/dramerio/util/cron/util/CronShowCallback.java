/*
 * Cron callback that prints, in brackets, the current date followed by the configured "msg" text
 * (" CALLBACK" when unset), then reports success by returning true.
 */
package net.dramerio.util.cron.util;

import java.util.Date;

import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.InitializableBase;
import net.dramerio.util.cron.CronCallback;
import net.dramerio.util.cron.CronHandler;

public class CronShowCallback extends InitializableBase implements CronCallback {

	@Override
	public boolean callback(CronHandler handler) {
		ConfigurationHelper helper = getConfigurationHelper();
		System.out.println("[CALLBACK " + new Date() + helper.getString("msg", " CALLBACK") + "]");
		return true;
	}
}
