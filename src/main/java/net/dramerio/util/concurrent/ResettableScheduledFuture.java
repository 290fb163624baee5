package net.dramerio.util.concurrent;

import com.welmevio.framework.spec.actuator.ActionFuture;

import java.util.concurrent.ScheduledFuture;

/**
 * An asynchronous task submitted to a ResettableScheduledExecutorService. 
 * It allows a task/action to be cancelled if needed.
 * 
 * @see ResettableScheduledExecutorService
 */
public interface ResettableScheduledFuture<V> extends ScheduledFuture<V>, ActionFuture<V> {

    /**
     * Reset the action associated with this Future.
     * <p>
     * If the task has ended and a completion listener has been registered 
     * with this future, invoking this method will call reset() 
     * on the task and place it on the queue to be executed again.
     * 
     * @return the returned ScheduledFuture will be different but will 
     *         behave exactly like this Future implementation. It's 
     *         provided as a chaining mechanism
     */
    public ResettableScheduledFuture<V> reset();

    /**
     * Attempts to cancel the associated task
     *
     * @return <tt>false</tt> if the task could not be cancelled,
     * typically because it has already completed normally;
     * <tt>true</tt> otherwise
     */
    public boolean cancel();


}
