/*
 * Service contract for running a callback or a Callable once after a delay, or a callback
 * repeatedly at a fixed rate or with a fixed delay, each call handing back a ScheduledFuture for
 * the task it scheduled.
 */
package net.dramerio.framework.service.services;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.dramerio.framework.service.Service;

public interface SchedulerService extends Service
{
	
	//{{{ Interface Methods
	@Override
	public void start();
	@Override
	public void stop();


	/**
	 * The future is a wildcard because a callback's result is not typed.
	 */
	public ScheduledFuture<?> scheduleTask (SchedulerServiceCallback callback, long delay, TimeUnit unit);


	public <V> ScheduledFuture<V> scheduleTask(Callable<V> callable, long delay, TimeUnit unit);


	public ScheduledFuture<?> scheduleTaskAtFixedRate(SchedulerServiceCallback callback, long initialDelay, long period, TimeUnit unit);


	public ScheduledFuture<?> scheduleTaskWithFixedDelay(SchedulerServiceCallback callback, long initialDelay, long delay, TimeUnit unit);


	//}}}
	
}
