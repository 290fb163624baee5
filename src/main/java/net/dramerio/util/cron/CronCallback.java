package net.dramerio.util.cron;

/**
 * Implemented by objects that the cron calls when one of their specifications fires.
 */
public interface CronCallback{

	// called by the cron with the handler which identifies the origin of the call
	abstract boolean callback(CronHandler handler);

}
