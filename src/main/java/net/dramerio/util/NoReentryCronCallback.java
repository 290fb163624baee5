package net.dramerio.util;

import java.util.concurrent.Semaphore;

import net.dramerio.util.cron.CronCallback;
import net.dramerio.util.cron.CronHandler;
import net.dramerio.util.cron.util.VirtualCronHandler;
import net.dramerio.util.log.Log;

/**
 * A default implementation of the CronCallback interface.
 * - the callback() will be NOT reentry'ed. Never.
 * - the START and STOP virtual handlers are routed to callbackOnStart() and callbackOnStop().
 */
public abstract class NoReentryCronCallback extends InitializableBase implements CronCallback
{
    /**
     * A single permit means at most one callbackNR runs at a time on this instance.
     */
    private Semaphore mutex=new Semaphore(1);          
    
    @Override
    public void onInit()
    {
        super.onInit();
    }
    

    @Override
    /**
     * Method called from Cron Service, explicitly, by each defined handler.
     * mark it as final in order to avoid overwriting such method.
     * In case it'd be used that way there's no sense to use the extra layer of
     * callback(CronHandler)
     */
    public final boolean callback(CronHandler ch)
    {
        // START and STOP bypass the semaphore, so they can run while a callbackNR is still in
        // progress.
        if (ch.equals(VirtualCronHandler.START))
        {
            return callbackOnStart();
        }
        else if (ch.equals(VirtualCronHandler.STOP))
        {
            return callbackOnStop();
        }
        else if (this.mutex.tryAcquire())
        {
            // tryAcquire does not wait: a tick that overlaps a running one is skipped, not queued.
            try
            {
                return callbackNR(ch);
            }
            catch (RuntimeException ex)
            {
                throw ex;
            }
            finally
            {
                // Released in finally, so an exception does not leave the permit taken and block
                // every later run.
                this.mutex.release();
            }
        }
        else
        {
            Log.warn("NoReentryCronCallback.callback instance already runnning. Try to adjust periodicity.");
            // A skipped run still reports true to the cron service.
            return true;
        }
    }
    
    /**
     * Called when the START virtual handler is received.
     */
    protected boolean callbackOnStart()
    {
        return true;
    }

    /**
     * Called when the STOP virtual handler is received.
     * @see callbackOnStart()
     */
    protected boolean callbackOnStop()
    {
        return true;
    }
    
    /**
     * Callback body, run while holding the mutex.
     * Forces no reentrancy of the callback method
     * @return the same that the explicit callback(CronHandler)
     * @note The only way to exec method is calling callback(CronHandler) instead
     * of callbackNR(CronHandler)
     */
    public abstract boolean callbackNR(CronHandler ch);
    
}
