package com.welmevio.framework.service;

import com.welmevio.framework.spec.FileListener;

import java.io.File;

import net.dramerio.framework.service.services.CronService;

/**
 * Monitors file changes in a specified directory.
 */
public interface FileMonitorService extends CronService{
	/**
	 * Registers a directory to be monitored, along with a file listener to be notified in case of file change.
	 * 
	 * @param dir
	 * 			The directory to be monitored.
	 * @param listener
	 * 			The listener that is going to be notified in case of a file change.
	 */
	public void monitorFile(File dir, FileListener listener);
	
	/**
	 * Registers a directory to be monitored, along with a file listener to be notified in case of file change.
	 * 
	 * @param dir
	 * 			The directory to be monitored.
	 * @param listener
	 * 			The listener that is going to be notified in case of a file change.
	 * @param modifiedFileOnly
	 * 			True if only events from files that has been modified should be reported.
	 */
	public void monitorFile(File dir, FileListener listener, boolean modifiedFileOnly);
}
