/*
 * Wraps each task scheduled through the WithReset methods in a Future that keeps a supplier
 * calling this pool's own schedule method again with the same task, delays and period. The Future
 * holds the current ScheduledFuture and passes every query, wait and cancel to it. reset cancels
 * that one without interrupting and installs a fresh scheduling in its place.
 */
package net.dramerio.util.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

/**
 * A scheduled pool of at most maxThreads threads whose futures can be reset: the task is
 * cancelled and scheduled again with the delays it was first given.
 */
public class ResettableScheduledExecutorImpl extends ScheduledThreadPoolExecutor implements ResettableScheduledExecutorService
{
	public ResettableScheduledExecutorImpl(int maxThreads)
	{
		super(maxThreads);
		setMaximumPoolSize(maxThreads);
	}

	public <V> ResettableScheduledFuture<V> scheduleWithReset(Callable<V> task, long delay, TimeUnit unit)
	{
		return new Future<V>(() -> schedule(task, delay, unit));
	}

	public ResettableScheduledFuture<?> scheduleWithReset(Runnable task, long delay, TimeUnit unit)
	{
		// Executors.callable turns the Runnable into a Callable that returns null, so get on this
		// future yields null.
		return new Future<Object>(() -> (ScheduledFuture) schedule(Executors.callable(task), delay, unit));
	}

	public ResettableScheduledFuture<?> scheduleAtFixedRateWithReset(Runnable task, long delay, long period, TimeUnit unit)
	{
		return new Future<Object>(() -> (ScheduledFuture) scheduleAtFixedRate(task, delay, period, unit));
	}

	public ResettableScheduledFuture<?> scheduleWithFixedDelayWithReset(Runnable task, long initialDelay, long delay, TimeUnit unit)
	{
		return new Future<Object>(() -> (ScheduledFuture) scheduleWithFixedDelay(task, initialDelay, delay, unit));
	}

	private static class Future<V> implements ResettableScheduledFuture<V>
	{
		private final Supplier<ScheduledFuture<V>> scheduler;
		/**
		 * Volatile so that calls on other threads see the future that reset installed.
		 */
		private volatile ScheduledFuture<V> current;

		Future(Supplier<ScheduledFuture<V>> scheduler)
		{
			this.scheduler = scheduler;
			// Scheduling happens once here, so the task is already pending when the Future is
			// handed back.
			this.current = scheduler.get();
		}

		public synchronized ResettableScheduledFuture<V> reset()
		{
			// cancel(false) lets a run already in progress finish; the new schedule counts its
			// delay from the reset, e.g. a 10 s delay reset after 7 s fires about 10 s later, not
			// 3.
			current.cancel(false);
			current = scheduler.get();
			return this;
		}

		public boolean cancel()
		{
			return cancel(false);
		}

		public boolean cancel(boolean mayInterruptIfRunning)
		{
			return current.cancel(mayInterruptIfRunning);
		}

		public boolean isCancelled()
		{
			return current.isCancelled();
		}

		public boolean isDone()
		{
			return current.isDone();
		}

		public V get() throws InterruptedException, ExecutionException
		{
			return current.get();
		}

		public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException
		{
			return current.get(timeout, unit);
		}

		public long getDelay(TimeUnit unit)
		{
			return current.getDelay(unit);
		}

		public int compareTo(Delayed o)
		{
			// Ordering is whatever the current underlying future gives, so it follows the latest
			// reset.
			return current.compareTo(o);
		}
	}
}
