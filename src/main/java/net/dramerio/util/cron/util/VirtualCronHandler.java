/*
 * CronHandler with two fixed instances, START and STOP, whose specification is just their name;
 * the private constructor stops other instances being built outside the class.
 */
package net.dramerio.util.cron.util;

import net.dramerio.util.cron.CronHandler;

public class VirtualCronHandler implements CronHandler {

	public static final VirtualCronHandler START = new VirtualCronHandler("START");
	public static final VirtualCronHandler STOP = new VirtualCronHandler("STOP");
	
	private String spec;
	
	private VirtualCronHandler(String spec) {
		this.spec = spec;
	}
	
	public String getSpecification() {
		return spec;
	}
}
