package net.dramerio.util.cron.DummyCron;

/**
 * Cron misconfiguration exceptions.
 *
 * Cron fields may be unparseable and values may be out of their valid
 * range. In any such case this exception is thrown.
 */
public class CronException extends Exception {
    /**
     * Constructs a new CronException with the supplied message.
     *
     * @param s a string describing the exact problem
     */
    public CronException(String s) {
	// Only the message is kept, and its text names the field that failed.
	super(s);
    }
}
