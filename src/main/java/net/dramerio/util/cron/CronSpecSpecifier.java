package net.dramerio.util.cron;

/**
 * Lets an object supply its own cron specification string.
 */
public interface CronSpecSpecifier {

	// returns the cron specification
	abstract String getSpec();
	
}
