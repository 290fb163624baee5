/*
 * Logback evaluator that triggers an e-mail once LIMIT events have arrived since the first event
 * at ERROR or higher, and at most once per quiet period.
 */
package net.dramerio.util.log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.boolex.EvaluationException;
import ch.qos.logback.core.boolex.EventEvaluatorBase;

import java.util.Date;

import net.dramerio.util.ConfigurationHelper;

public class SMTPEvaluator extends EventEvaluatorBase<ILoggingEvent> {
	
	/**
	 * Number of events from the first error to the trigger, 16 by default; a limit below 1 is
	 * never reached.
	 */
	private static int LIMIT = ConfigurationHelper.getGlobal().getInt("net.dramerio.util.log.SMTPEvaluatorLimit", 16);
	private static int NO_EMAIL_PERIOD  = ConfigurationHelper.getGlobal().getInt("net.dramerio.util.log.SMTPEvaluatorNoEmailPeriod", 60);		
	
	int counter = 0;
	boolean hasError = false;
	String name;
	private Date lastEmailTime = null;
	/**
	 * Minutes converted to milliseconds: the default of 60 gives 3,600,000.
	 */
	private long noEmailPeriod = NO_EMAIL_PERIOD*60l*1000l;
	
	public boolean evaluate(ILoggingEvent event) throws NullPointerException, EvaluationException {
		// Sticky: once an error is seen, every later event of any level counts. With LIMIT 16, the
		// error plus fifteen more events reach the check.
		hasError |= (event.getLevel().levelInt >= Level.ERROR_INT);
		if ( hasError ) counter++;
		if ( counter == LIMIT ) {
			counter = 0;
			hasError = false;
			// A trigger inside the quiet period is dropped, and counting has already restarted
			// from zero, waiting for a new error.
			if( lastEmailTime == null ||
				( new Date().getTime() - lastEmailTime.getTime() ) > noEmailPeriod ) {
				lastEmailTime = new Date();				
				return true;
			}
		}
		return false;
	}

}
