/*
 * Schedules one-shot callbacks, Callables, fixed-rate and fixed-delay tasks on a resettable
 * scheduled executor. Requests made while the service is not running are parked in four maps keyed
 * by the task object, and start replays them. onInit must run before start, because it reads
 * maxThreads and minThreshold and creates the executor. stop shuts that executor down at once and
 * builds a fresh one, so a later start schedules into a new pool. start, stop and every schedule
 * method are synchronized on the instance, which guards the running flag and the pending maps.
 */
package net.dramerio.impl.services.scheduler;

import com.welmevio.util.LogUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.dramerio.framework.service.services.SchedulerService;
import net.dramerio.framework.service.services.SchedulerServiceCallback;
import net.dramerio.impl.services.AbstractService;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.concurrent.ResettableScheduledExecutorImpl;
import net.dramerio.util.concurrent.ResettableScheduledExecutorService;

public class DefaultSchedulerService extends AbstractService implements SchedulerService {
	
	/**
	 * Replaced by a new instance on every stop, so a reference to it must not be kept across a
	 * stop.
	 */
	private ResettableScheduledExecutorService executor;
	
	/**
	 * Settings for repeating tasks; period is the rate for fixed-rate tasks and the gap between
	 * runs for fixed-delay tasks.
	 */
	private static class ScheduleTaskAtFixedRateSettings extends ScheduleTaskSettings {
		ScheduleTaskAtFixedRateSettings(long initialDelay, long period, TimeUnit tu) {
			super(initialDelay, tu);
			this.period = period;
		}
		
		long period;
	}

	private static class ScheduleTaskSettings {
		ScheduleTaskSettings(long delay, TimeUnit tu) {
			this.delay = delay;
			this.tu = tu;
		}
		long delay;
		TimeUnit tu;
	}

	/**
	 * Pending requests keyed by task; scheduling the same task twice while stopped keeps only the
	 * last settings, because HashMap.put replaces the earlier value.
	 */
	private Map<SchedulerServiceCallback, ScheduleTaskSettings> taskToStart = new HashMap<SchedulerServiceCallback, ScheduleTaskSettings>();
	private Map<Callable<?>, ScheduleTaskSettings> callableTaskToStart = new HashMap<Callable<?>, ScheduleTaskSettings>();
	private Map<SchedulerServiceCallback, ScheduleTaskAtFixedRateSettings> taskAtFixedRateToStart = new HashMap<SchedulerServiceCallback, ScheduleTaskAtFixedRateSettings>();
	private Map<SchedulerServiceCallback, ScheduleTaskAtFixedRateSettings> taskWithDelay = new HashMap<SchedulerServiceCallback, ScheduleTaskAtFixedRateSettings>();
	private boolean running = false;
	private int maxThreads;
	/**
	 * Safety margin for the thread warning; with the defaults 5 and 2, a warning is logged once 3
	 * or more threads are active.
	 */
	private int minThreshold;

	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		maxThreads = ch.getInt("maxThreads", 5);
		minThreshold = ch.getInt("minThreshold", 2);
		// Pool size is fixed here from maxThreads, and stop reuses the same value when it
		// recreates the executor.
		executor = new ResettableScheduledExecutorImpl(maxThreads);
	}
	
	public synchronized void start() {
		super.start();
		// running is set before draining so each schedule call below goes to the executor;
		// otherwise it would just park the task again in the map being drained.
		if (!running) {
			this.running = true;
			for (Iterator<SchedulerServiceCallback> it = taskToStart.keySet().iterator(); it.hasNext();) {
				SchedulerServiceCallback task = it.next();
				log.info("Scheduling taskToStart pending to start: " + task);
				ScheduleTaskSettings settings = taskToStart.get(task);
				scheduleTask(task, settings.delay, settings.tu);
				// Removing through the iterator empties each map as it is replayed, so a later
				// start does not schedule the same task twice.
				it.remove();
			}
			for (Iterator<Callable<?>> it = callableTaskToStart.keySet().iterator(); it.hasNext();) {
				Callable<?> callable = it.next();
				ScheduleTaskSettings settings = callableTaskToStart.get(callable);
				// The future returned here is discarded, so the result of a Callable parked before
				// start cannot be read by its caller.
				scheduleTask(callable, settings.delay, settings.tu);
				it.remove();
			}
			for (Iterator<SchedulerServiceCallback> it = taskAtFixedRateToStart.keySet().iterator(); it.hasNext();) {
				SchedulerServiceCallback task = it.next();
				log.info("Scheduling taskAtFixedRateToStart pending to start: " + task);
				ScheduleTaskAtFixedRateSettings settings = taskAtFixedRateToStart.get(task);
				scheduleTaskAtFixedRate(task, settings.delay, settings.period, settings.tu);
				it.remove();
			}
			for (Iterator<SchedulerServiceCallback> it = taskWithDelay.keySet().iterator(); it.hasNext();) {
				SchedulerServiceCallback task = it.next();
				log.info("Scheduling taskWithDelay pending to start: " + task);
				ScheduleTaskAtFixedRateSettings settings = taskWithDelay.get(task);
				scheduleTaskWithFixedDelay(task, settings.delay, settings.period, settings.tu);
				it.remove();
			}
		}
	}

	public synchronized void stop() {
		super.stop();
		if (running) {
			// Tasks already handed to the executor are not parked again, so after stop and start
			// they run only if their owners schedule them anew.
			executor.shutdownNow();
			executor = new ResettableScheduledExecutorImpl(maxThreads);
			running = false;
		}
	}
	
	/**
	 * Returns null both for a null callback and for a parked one, so a null result does not mean
	 * failure.
	 */
	public synchronized ScheduledFuture<?> scheduleTask(final SchedulerServiceCallback callback, long delay, TimeUnit unit) {
		if (callback == null) {
			return null;
		}
		if(callback.getName() == null){
			System.out.println();
		}
		if (!running) {
			// The parked-task notice is gated by LogUtil with the class's simple name and 600000
			// ms, ten minutes; the Callable overload uses the same key.
			if (LogUtil.shouldLogWithTimeFrequency(getClass().getSimpleName(), 600000L)) {
				log.info("scheduleTask() service has not been started. Task[" + callback.getName() + "] will be scheduled when this service starts.");
			}
			taskToStart.put(callback, new ScheduleTaskSettings(delay, unit));
			return null;
		}
		if (log.isDebugEnabled()) {
			log.debug("scheduleTask() scheduled task[" + callback.getName() + "]. Will start execution in " + delay + " " + unit);
		}
		// Only warns when close to the pool size; the task is still scheduled.
		if (executor.getActiveCount() >= executor.getMaximumPoolSize() - minThreshold) {
			log.warn("DefaultSchedulerService.scheduleTask() running threads " + executor.getActiveCount() + " is above the security level");
		}
		
		// Exceptions from the callback are caught and logged inside the Runnable, so they never
		// reach the executor.
		return executor.scheduleWithReset(new Runnable() {
			public void run() {
				try {
					callback.callback();
				} catch (Exception e) {
					log.error("Error executing scheduled task: " + callback.getName() + ". Error message: " + e.getMessage(), e);
				}
			}
		}, delay, unit);
	}

	/**
	 * Same flow as the callback overload, but the Callable is handed over unwrapped, so its
	 * exceptions are not caught or logged here.
	 */
	public synchronized <V> ScheduledFuture<V> scheduleTask(final Callable<V> callable, long delay, TimeUnit unit) {
		if (callable == null) {
			return null;
		}
		if (!running) {
			if (LogUtil.shouldLogWithTimeFrequency(getClass().getSimpleName(), 600000L)) {
				log.info("scheduleTask() service has not been started. Callable task will be scheduled when this service starts.");
			}
			callableTaskToStart.put(callable, new ScheduleTaskSettings(delay, unit));
			return null;
		}
		if (log.isDebugEnabled()) {
			log.debug("scheduleTask() scheduled Callable task. Will start execution in " + delay + " " + unit);
		}
		if (executor.getActiveCount() >= executor.getMaximumPoolSize() - minThreshold) {
			log.warn("DefaultSchedulerService.scheduleTask() running threads " + executor.getActiveCount() + " is above the security level");
		}
		return executor.scheduleWithReset(callable, delay, unit);
	}

	public synchronized ScheduledFuture<?> scheduleTaskAtFixedRate(final SchedulerServiceCallback callback, long initialDelay, long period, TimeUnit unit) {
		if (callback == null) {
			return null;
		}
		if (!running) {
			log.info("scheduleTaskAtFixedRate() service has not been started. Task[" + callback.getName() + "] will be scheduled when this service starts.");
			taskAtFixedRateToStart.put(callback, new ScheduleTaskAtFixedRateSettings(initialDelay, period, unit));
			return null;
		}
		if (log.isDebugEnabled()) {
			log.debug("scheduleTaskAtFixedRate() scheduled task[" + callback.getName() + "]. Will start execution in " + initialDelay + " " + unit);
		}
		if (executor.getActiveCount() >= executor.getMaximumPoolSize() - minThreshold) {
			log.warn("scheduleTaskAtFixedRate() running threads " + executor.getActiveCount() + " is above the security level");
		}
		// Exceptions are caught inside each run, so none reaches the executor; they go to standard
		// error, not the service log.
		return executor.scheduleAtFixedRateWithReset(new Runnable() {
			public void run() {
				try {
					callback.callback();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, initialDelay, period, unit);
	}

	@Override
	public synchronized ScheduledFuture<?> scheduleTaskWithFixedDelay(final SchedulerServiceCallback callback, long initialDelay, long delay, TimeUnit unit) {
		if (callback == null) {
			return null;
		}
		if (!running) {
			log.info("scheduleTaskWithFixedDelay() service has not been started. Task[" + callback.getName() + "] will be scheduled when this service starts.");
			taskWithDelay.put(callback, new ScheduleTaskAtFixedRateSettings(initialDelay, delay, unit));
			return null;
		}
		if (log.isDebugEnabled()) {
			log.debug("scheduleTaskWithFixedDelay() scheduled task[" + callback.getName() + "]. Will start execution in " + initialDelay + " " + unit);
		}
		if (executor.getActiveCount() >= executor.getMaximumPoolSize() - minThreshold) {
			log.warn("scheduleTaskWithFixedDelay() running threads " + executor.getActiveCount() + " is above the security level");
		}
		return executor.scheduleWithFixedDelayWithReset(new Runnable() {
			public void run() {
				try {
					callback.callback();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, initialDelay, delay, unit);
	}


}
