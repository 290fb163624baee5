package net.dramerio.util.cron;

import java.util.List;

public interface Cron {

	/**
	 * Separates the specifications given to addMultipleSpecification.
	 */
	public static final String SPEC_SEPARATOR = ";";

	/**
	 * One week in milliseconds: 7 * 24 * 3,600,000 = 604,800,000. A clock jump larger than this
	 * counts as a date-time change.
	 */
	public static final long DATETIME_CHANGE = 7L * 24L * 3600000L;

	abstract void start();

	abstract void stop();

	abstract boolean isRunning();

	// adds a cron specification to the cron list, so that if the system date
	// matches this specification,
	// the callback object is called.
	// The specs follows the vixie-cron specifications explained in
	// manpage crontab(5)
	//
	// The specs is a list of five parameters: minutes, hours, day of month,
	// month of year and day of week.
	// It is also possible to add a specs as "@" number (delay in
	// milliseconds) for a private thread.
	//
	// If a "start" spec is declared, then the callback is called at once.
	//
	// If a "stop" specs is declared, then the callback will be called when the Cron is
	// shut down.
	//
	// If the same CronCallback is given and multiple specifications,
	// and they collide in time, it may also occur that the callback is
	// called multiple times.
	abstract CronHandler addSpecification(String specs, CronCallback icb);

	// adds a group of cron specifications separated by semicolon
	// works like addSpecification
	// all created specs for the same callback are returned in the list
	abstract List<CronHandler> addMultipleSpecification(String specs, CronCallback icb);

	// removes a specification returned by addSpecification
	abstract void removeSpecification(CronHandler cronspecification);

	public abstract CronCaller getCronCaller();

	public abstract CronCaller setCronCaller(CronCaller cc);

}
