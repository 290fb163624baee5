/*
 * Runs actuator actions for events while keeping two actions that share a running context from
 * overlapping. A call enters through execute, which splits multi-actions into their sub-actions
 * and hands each to the synchronized executeSimpleAction. That method checks the actions
 * registered under the same context, discards the call if a still-cached one matches, and
 * otherwise registers and launches it. When the previous future for the same action class and
 * context is still pending, buzzer or speaker actions (if enabled by configuration) go onto a
 * queue that a background thread drains once that future completes. A cron callback periodically
 * logs executed and discarded counts.
 */
package com.welmevio.framework.impl.actuator;

import com.welmevio.framework.spec.actuator.ActionExecutor;
import com.welmevio.framework.spec.actuator.ActionFuture;
import com.welmevio.framework.spec.actuator.ActuatorAction;
import com.welmevio.framework.spec.actuator.ActuatorEvent;
import com.welmevio.framework.spec.actuator.ActuatorMultiAction;
import com.welmevio.util.LogUtil;
import com.welmevio.util.MathUtil;
import com.welmevio.util.ThroughputX;
import com.welmevio.util.collections.Long2LongHashMapX;
import com.welmevio.util.collections.Z0ValueExpireCache;
import com.welmevio.util.hashing.HashUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.InitializableBase;
import net.dramerio.util.StringUtil;
import net.dramerio.util.ValueCache;
import net.dramerio.util.cron.CronCallback;
import net.dramerio.util.cron.CronHandler;
import net.dramerio.util.cron.CronManager;
import net.dramerio.util.log.ClassLog;

import org.agrona.collections.Long2ObjectHashMap;

public class DefaultActionExecutor extends InitializableBase implements ActionExecutor {
    
    private static final ClassLog log = ClassLog.getClassLog("[ACTION_EXECUTOR]");
    
    /**
     * Keys are execution ids from executeSimpleAction; an entry expires after the action's
     * expected duration times ttlFactor, so only recently started actions take part in the overlap
     * check.
     */
    private ValueCache<Long, ActionEventMap> actionsCache; //actions in execution, expiring by expected duration
    
    /**
     * Maps a running context to a map of execution id to the System.nanoTime value at
     * registration; it is read and written only from executeSimpleAction's call path, under this
     * object's lock.
     */
    private Long2ObjectHashMap<Long2LongHashMapX> actionsMap = new Long2ObjectHashMap<>();//here goes all registered actions per context
    /**
     * Keyed by getActionQueueKey (action class plus running context), not by execution id, so a
     * new future replaces the previous one for that pair.
     */
    private Long2ObjectHashMap<ActionFuture<?>> actionsFutures = new Long2ObjectHashMap<>();//here goes all futures per action
    /**
     * Filled by realExecute and drained by the dispatcher thread, hence a concurrent queue; its
     * monitor also serves for the wait/notify between them.
     */
    private Queue<QueueHolder> actionsQueue = new ConcurrentLinkedQueue<>(); //queue to delay actions to be executed
    
    private boolean debug;
    /**
     * Multiplier on the expected duration used as the cache TTL; defaults to 1.5.
     */
    private double ttlFactor;
    private QueueDispatcher dispatcher;
    private boolean queueBuzzerAction;
    private boolean queueSpeakerAction;
    
    private String cronSpec;
    
    /**
     * Counts calls dropped by the overlap check or by an error while preparing them; reported by
     * Reporter.
     */
    private long totalDiscarded = 0;
    private ThroughputX inThroughput = ThroughputX.getThroughput(10000);
    private ThroughputX outThroughput = ThroughputX.getThroughput(10000);
    private Reporter reporter = new Reporter();

    @Override
    public void onInit() {
        super.onInit();
        
        ConfigurationHelper ch = getConfigurationHelper();
        
        actionsCache = new Z0ValueExpireCache<>(80, TimeUnit.SECONDS.toNanos(5));
        debug = ch.getBooleanX("debug", "com.welmevio.framework.ActionExecutorDebug", false);
        ttlFactor = ch.getDouble("ttlFactor", 1.5);
        
        queueBuzzerAction = ch.getBooleanX("queueBuzzerAction", "com.welmevio.framework.QueueBuzzerAction", false);
        queueSpeakerAction = ch.getBooleanX("queueSpeakerAction", "com.welmevio.framework.QueueSpeakerAction", false);
        
        // A dispatcher thread is started only when none exists yet, so a second onInit does not
        // spawn another.
        if (dispatcher == null) {
            dispatcher = new QueueDispatcher();
            dispatcher.start();
        }
        
        // Read as standard cron fields, the default fires at minute 0 of every third hour.
        cronSpec = ch.getStringX("cronSpec", "com.welmevio.stats.CronSpec", "0 0,3,6,9,12,15,18,21 * * *");
        CronManager.getGlobal().addSpecification(cronSpec, reporter);
    }

    @Override
    public void shutdown() {
        if (dispatcher != null) {
            // The flag alone would only be seen once the dispatcher's 50 ms wait ends; the notify
            // wakes it at once.
            dispatcher.shutdown = true;
            synchronized (actionsQueue) {
                actionsQueue.notify();
            }
        }
    }

    @Override
    public <V> ActionFuture<V> execute(ActuatorAction action, ActuatorEvent event) {
        return execute(action, event, null);
    }
    
    @Override
    public <V> ActionFuture<V> execute(ActuatorAction action, ActuatorEvent event, Map<String, Object> params) {
        inThroughput.hit();
        
        // Multi-actions always return null, even if sub-actions produced futures; each sub-action
        // is checked, registered and launched on its own.
        if (action instanceof ActuatorMultiAction) {
            ActuatorMultiAction ama = (ActuatorMultiAction) action;
            if (ama.getActions() == null || ama.getActions().size() == 0) { //case of configuration issue
                if (debug) {
                    log.info("No actions configured for MultiAction: " + action.getID());
                }
            } else { //execute sub-actions
                for (ActuatorAction subAction : ama.getActions()) {
                    executeSimpleAction(subAction, event, params);
                }
            }
            
            return null;
        } else {
            return executeSimpleAction(action, event, params);
        }
    }
    
    /**
     * Synchronized so the overlap check, registration and launch are atomic against other callers
     * and against the dispatcher thread, which re-enters here.
     */
    private synchronized <V> ActionFuture<V> executeSimpleAction(final ActuatorAction action, final ActuatorEvent event, Map<String, Object> params) {
        // Sub-actions that are themselves multi-actions are not expanded further; they are logged
        // and skipped.
        if (action instanceof ActuatorMultiAction) {
            log.warn("Unsupported action type: " + action);
            return null;
        }
        
        String debugId = null;
        if (debug) {
            debugId = StringUtil.generateRandomString(4);
        }
        
        final long id;
        final long ctxId = action.getRunningContext(event);
        final long startNanos = System.nanoTime();
        
        try {
            Long2LongHashMapX ids = getRunningActions(action, event);
            
            if (debug) {
                log.info("Currently in execution for event[" + debugId + "][" + action.getID() + ":" + ctxId + "]: " + (ids != null ? ids.keySet() : ""));
            }
            
            // Queueable actions skip the overlap check entirely and go straight to registration,
            // so a queued buzzer or speaker action is never discarded here.
            if (ids != null && !queue(event, action, params)) {
                //some action from this context is being executed at the moment
                //let's look if it can be executed concurrently
                boolean discard = false;
                for (long actionId : ids.keySet()) {
                    // Registrations whose cache entry has expired return null and no longer block
                    // a new execution.
                    ActionEventMap m = actionsCache.get(actionId);
                    if (m != null) {
                        if (!canBeExecuted(action, event, m, debugId)) {
                            discard = true;
                            break;
                        }
                    }
                }
                
                if (discard) {
                    if (debug) {
                        log.info("Discarding execution for event[" + debugId + "]");
                    }
                    totalDiscarded++;
                    return null;
                }
            }
            
            // The id mixes the action class hash with the start time, so two calls of the same
            // class get distinct ids unless they start at the same nanosecond.
            id = HashUtil.hash64(action.getClass().hashCode(), startNanos);
        } catch (Exception e) {
            log.error("notify() error while preparing execution for event " + event + ". Error message: " + e.getMessage());
            // The stack trace is logged at most once every 1,800,000 ms (30 minutes) for this key,
            // while the error line above is logged every time.
            if (LogUtil.shouldLogWithTimeFrequency("ACTION_EXECUTOR_ERR1", 1800000)) {
                log.info("", e);
            }
            
            totalDiscarded++;
            return null;
        }
        
        // Called outside the try, so failures during execution are not counted as discards.
        return realExecute(id, action, event, debugId, startNanos);
    }
        
    private boolean queue(ActuatorEvent event, ActuatorAction action, Map<String, Object> params) {
        // && binds tighter than ||, so each flag applies only to its own action id; e.g.
        // queueBuzzerAction true, queueSpeakerAction false and id "SPEAKER_ACTION" gives false.
        if ((queueBuzzerAction && "BUZZER_ACTION".equals(action.getID())) ||
              queueSpeakerAction && "SPEAKER_ACTION".equals(action.getID())) {
            
            return true;
        }
        
        return false;
    }

    private <V> ActionFuture<V> realExecute(long id, ActuatorAction action, ActuatorEvent event, String debugId, long currentTimeNanos) {
        ActionFuture<V> af = null;
        
        try {
            //register running action
            updateRunningActions(action, event, id, currentTimeNanos);
            
            if (debug) {
                log.info("Execution[" + debugId + "]: " + action.getID() + ":" + action.getRunningContext(event));
            }
            
            //execute action, or queue it while a previous one is still running
            long actionKey =  getActionQueueKey(action, event);
            
            ActionFuture<?> future = actionsFutures.get(actionKey);
            // While the previous future for this class and context is pending, only queueable
            // actions are kept for later; any other action is neither run nor queued, and null is
            // returned.
            if (future != null && !future.isDone()) {
                if (queue(event, action, null)) {
                    if (debug) {
                        log.info("Queued action for later execution: " + actionKey);
                    }
                    
                    // The holder keeps the queue key so the dispatcher can poll the same future
                    // through isFutureDone.
                    actionsQueue.add(new QueueHolder(actionKey, event, action));
                    // notify requires holding the monitor; it wakes the dispatcher from its timed
                    // wait.
                    synchronized (actionsQueue) {
                        actionsQueue.notify();
                    }
                }
            } else {
                af = action.execute(event);
                outThroughput.hit();
            }

            // A null future, as when the action was queued, leaves any previous entry for this key
            // in place.
            if (af != null) {
                actionsFutures.put(actionKey, af);
            }
            
            if (debug) {
                log.info("Execution[" + debugId + "] ended: " + action.getID());
            }
        } catch (Exception e) {
            log.error("notify() error while executing action for event " + event + ". Error message: " + e.getMessage(), e);
        }
        
        return af;
    }
    
    /**
     * Synchronized because the dispatcher thread calls it and actionsFutures is not a concurrent
     * map; a missing future counts as done.
     */
    private synchronized boolean isFutureDone(long key) {
        ActionFuture<?> f = actionsFutures.get(key);
        return f == null || f.isDone();
    }
    
    private long getActionQueueKey(ActuatorAction action, ActuatorEvent event) {
        // Two executions of the same action class with the same running context share this key,
        // whatever the event.
        return HashUtil.hash64(action.getClass().hashCode(), action.getRunningContext(event));
    }
    
    /**
     * @return <code>true</code> if these events are compatible and can be executed
     */
    private boolean canBeExecuted(ActuatorAction action, ActuatorEvent event, ActionEventMap runningMap, String actionIdForDebug) {
        long oldContext = runningMap.action.getRunningContext(runningMap.event);
        long newContext = action.getRunningContext(event);
        
        if (debug) {
            log.info("action[" + actionIdForDebug + "]: " + action.getID() + ". Old context: " + oldContext + ". New context: " + newContext);
        }
        
        //in case of incompatible events, the execution should be discarded
        if (newContext == oldContext) {//same context -> inCONSISTENCY
            if (debug) {
                log.info("action[" + actionIdForDebug + "]: " + action.getID() + " cannot be executed. Context: " 
                            + action.getRunningContext(event));
            }
            return false;
        }
        
        return true;
    }

    /**
     * Updates map of running actions.
     */
    private void updateRunningActions(ActuatorAction action, ActuatorEvent event, long id, long currentTimeNanos) {
        // Treated as milliseconds, both by the cleanup threshold and by the cache TTL conversion
        // below.
        long duration = action.getExpectedDuration();
        long ctxId = action.getRunningContext(event);
        
        Long2LongHashMapX ids = actionsMap.get(ctxId);
        if (ids == null) {
            ids = new Long2LongHashMapX(-1);
            actionsMap.put(ctxId, ids);
        } else { //clean old entries
            // Pruning runs only when this context already has entries, and judges every entry by
            // the new action's duration.
            for (Iterator<Long> it = ids.keySet().iterator(); it.hasNext(); ) {
                long key = it.next();
                
                // An entry is stale once older than twice the expected duration: with 500 ms, one
                // registered more than 1,000,000,000 ns before currentTimeNanos is removed from
                // both the map and the cache.
                if (currentTimeNanos > TimeUnit.MILLISECONDS.toNanos(duration * 2) + ids.get(key)) {
                    if (debug) {
                        log.info("Removed action: " + key);
                    }
                    it.remove();
                    actionsCache.remove(key);
                }
            }
        }

        ids.put(id, currentTimeNanos);
        
        //in case TTL factor is higher then 1, then allow some time before discarding possible consistency issues 
        actionsCache.put(id, new ActionEventMap(action, event), (long) (duration * ttlFactor * 1e6));
    }
    
    private Long2LongHashMapX getRunningActions(ActuatorAction action, ActuatorEvent event) {
        return actionsMap.get(action.getRunningContext(event));
    }
    
    /*
     * Auxiliary class to keep actions/events in execution.
     */
    private static class ActionEventMap {
        ActuatorAction action;
        ActuatorEvent event;
        
        protected ActionEventMap(ActuatorAction action, ActuatorEvent event) {
            this.action = action;
            this.event = event;
        }
    }
    
    /**
     * Auxiliary class to keep action in execution.
     */
    public static class ActionRuntime {
        /**
         * Milliseconds added to the expected duration before canRun allows another run.
         */
        private static final long DURATION_MARGIN = 20;
        
        public String id;
        public long lastExecuted;     //last execution time, in nanos
        public long expectedDuration; //expected duration, in millis
        
        ActionRuntime(String id) {
            this.id = id;
        }
        
        void run(long expectedDuration) {
            this.lastExecuted = System.nanoTime();
            this.expectedDuration = expectedDuration;
        }
        
        boolean canRun() {
            // E.g. expectedDuration 100: canRun turns true once more than 120 ms (120,000,000 ns)
            // have passed since run.
            return System.nanoTime() - lastExecuted > TimeUnit.MILLISECONDS.toNanos(expectedDuration + DURATION_MARGIN);
        }
    }
    
    /*
     * Auxiliary class to encapsulate actions discarded for later retry.
     */
    private static class QueueHolder {
        /**
         * The queue key from getActionQueueKey, not an execution id.
         */
        private long id;
        private ActuatorEvent e;
        private ActuatorAction a;
        
        private QueueHolder(long id, ActuatorEvent e, ActuatorAction a) {
            this.id = id;
            this.e = e;
            this.a = a;
        }
    }
    
    private class Reporter implements CronCallback {

        private long lastTotalExecuted = 0;
        
        @Override
        public boolean callback(CronHandler cron) {
            long total = outThroughput.getTotal();
            
            // Logs only when the executed total changed since the previous callback, so idle
            // periods stay silent.
            if (total != lastTotalExecuted) {
                // The rate printed after the discard count comes from inThroughput, i.e. incoming
                // calls.
                log.info("[STATS] Executed actions: " + outThroughput.getTotal() 
                            + " (" + MathUtil.roundTwoDecimals(outThroughput.getThroughput()) + " events/s)." 
                            + " Discarded: " + totalDiscarded 
                            + " (" + MathUtil.roundTwoDecimals(inThroughput.getThroughput()) + " events/s)"
                );
                
                lastTotalExecuted = total;
            }
            
            return true;
        }
    }
    
    private class QueueDispatcher extends Thread {
         volatile boolean shutdown = false;
        
        @Override
        public void run() {
            try {
                while (true) {
                    if (shutdown) {
                        break;
                    }

                    if (actionsQueue.isEmpty()) {
                        synchronized (actionsQueue) {
                            try {
                                // The timeout lets the loop recheck shutdown even if no notify
                                // arrives.
                                actionsQueue.wait(50);
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                        
                        continue;
                    }
                    
                    if (shutdown) {
                        break;
                    }

                    try {
                        // The concurrent queue's iterator is weakly consistent, so holders added
                        // during this pass may or may not be visited in it.
                        Iterator<QueueHolder> it = actionsQueue.iterator();
                        while (it.hasNext()) {
                            QueueHolder qh = it.next();

                            // Holders whose future is still pending stay queued for a later pass.
                            if (isFutureDone(qh.id)) {
                                if (debug) {
                                    log.info("Executing queued action: " + qh.id);
                                }
                                
                                try {
                                    // Takes the full path again; being queueable, the action skips
                                    // the overlap check and, with the future done, is launched.
                                    executeSimpleAction(qh.a, qh.e, null);
                                } finally {
                                    // Removed in finally so a holder whose execution throws is not
                                    // retried on every pass.
                                    it.remove();
                                }
                            }
                        }

                        // Queue size is logged at most once every 600,000 ms (10 minutes).
                        if (LogUtil.shouldLogWithTimeFrequency(getClass().getName() + "QS", 600000)) {
                            log.info("Actions queue size: " + actionsQueue.size());
                        }
                    } catch (RuntimeException e) {
                        if (LogUtil.shouldLogWithTimeFrequency(getClass().getName()+"XXX", 1800000)) {
                            log.error("", e);
                        }
                    }
                }
            } catch (OutOfMemoryError e) {
                log.fatal(e.getMessage(), e);
                // Running out of memory ends the JVM with exit status 45.
                System.exit(45);
            }
        }
    }

}
