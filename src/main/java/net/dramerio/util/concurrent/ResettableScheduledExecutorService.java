package net.dramerio.util.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Extension to the ScheduledExecutorService specifying support for 
 * 'resettable' tasks.
 * <p>
 * A task submitted using one of the scheduleWithReset() methods will have a
 * a ResettableScheduledFuture returned. Resetting the task 
 * is an alternative to canceling the task and submitting an equivalent task,
 * resetting the task will make sure that it has exactly the same state as when
 * it was first submitted, eliminating the risk or losing the work queue 
 * position.
 * 
 * @see ResettableScheduledFuture
 */
public interface ResettableScheduledExecutorService extends
                ScheduledExecutorService {

    /**
     * Like schedule(), but the returned future can reset the task to its submitted state instead
     * of cancelling and resubmitting it.
     */
    public <V> ResettableScheduledFuture<V> scheduleWithReset(Callable<V> task,
                                                           long delay,
                                                           TimeUnit unit);

    public ResettableScheduledFuture<?> scheduleWithReset(Runnable task, long delay,
                                                          TimeUnit unit);

    /**
     * Fixed rate: periods are measured between start times, as in scheduleAtFixedRate.
     */
    public ResettableScheduledFuture<?> scheduleAtFixedRateWithReset(Runnable task,
                                                                  long delay,
                                                                  long period,
                                                                  TimeUnit unit);

    /**
     * Fixed delay: the delay runs from the end of one run to the start of the next, as in
     * scheduleWithFixedDelay.
     */
    public ResettableScheduledFuture<?> scheduleWithFixedDelayWithReset(Runnable task,
                                                                     long initialDelay,
                                                                     long delay,
                                                                     TimeUnit unit);
    /**
     * Get the number of threads currently allocated to this pool, this count 
     * includes active and idle threads.
     * 
     * @return the number of pooled threads. 
     */
    public int getPoolSize();
    
    /**
     * Get the number of currently 'active'/'working' threads in this pool, that
     * is: the number of pooled threads that have been scheduled to a task but
     * that have yet to complete the task.
     * 
     * @return the active count
     */
    public int getActiveCount();
    
    /**
     * Maximum number of pooled threads
     * 
     * @return the maximum number of pooled threads
     */
    public int getMaximumPoolSize();

}
