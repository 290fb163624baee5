/*
 * Hook that, when set, performs each cron callback invocation instead of a direct call.
 */
package net.dramerio.util.cron;

public interface CronCaller {

	boolean doCall(CronCallback ccb, CronHandler ch);
	
}
