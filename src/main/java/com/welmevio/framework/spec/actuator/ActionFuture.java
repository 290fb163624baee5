/*
 * Handle to an action's pending result, shaped like java.util.concurrent.Future: callers can
 * cancel it, check whether it is done, or block for it with or without a timeout.
 */
package com.welmevio.framework.spec.actuator;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public interface ActionFuture<V> {
	public boolean cancel(boolean mayInterruptIfRunning);

	public boolean isDone();

	public V get() throws InterruptedException, ExecutionException;

	public V get(long timeout, TimeUnit unit) throws InterruptedException,
			ExecutionException, TimeoutException;
}
