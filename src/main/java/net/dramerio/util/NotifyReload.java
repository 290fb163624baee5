package net.dramerio.util;

/**
 * Generic interface for object that wants to be noticed of reload events
 */
public interface NotifyReload {
    /**
     * Method called every time a reload event is notified.
     */
    public void onNotifyReload();
}
