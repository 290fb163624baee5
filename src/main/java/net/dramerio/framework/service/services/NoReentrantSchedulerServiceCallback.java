package net.dramerio.framework.service.services;

import java.util.concurrent.Semaphore;

import net.dramerio.util.log.Log;

/**
 * Callback for the scheduler whose code must be non reentrant.
 */
public abstract class NoReentrantSchedulerServiceCallback implements SchedulerServiceCallback {

	/**
	 * One permit: at most one callbackNR per instance runs at a time. Overlapping calls are
	 * skipped, not queued.
	 */
	private Semaphore mutex = new Semaphore(1);

	/**
	 * Prevents callback from being called while an instance is still running. 
	 * A skipped run returns false.
	 */
	@Override
	public boolean callback() {
		if (mutex.tryAcquire()) {
			try {
				return callbackNR();
			} catch (RuntimeException exx) {
				throw exx;
			} finally {
				// Released in finally so an exception cannot block every later run.
				mutex.release();
			}
		}
		Log.warn("NoReentrantSchedulerServiceCallback.callback instance already runnning. Try to adjust periodicity.") ;
		return false;
	}

	/**
	 * Do the work
	 */
	public abstract boolean callbackNR();

}
