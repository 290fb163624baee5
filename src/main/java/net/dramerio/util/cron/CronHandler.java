package net.dramerio.util.cron;

/**
 * Identifies a registered specification and is handed back to the callback on each call.
 */
public interface CronHandler {

	// returns cron specification
	abstract String getSpecification();

}
