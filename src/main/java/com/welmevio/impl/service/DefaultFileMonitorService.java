/*
 * Watches files for changes by recording each file's last-modified time and comparing it with the
 * current one on every cron run. monitorFile registers listeners per file, expanding a directory
 * into its files. callback reports FILE_MODIFIED when the time changes and FILE_DELETED when the
 * file is gone, to every listener of that file. Both methods are synchronized on the service, so
 * registering and checking never overlap.
 */
package com.welmevio.impl.service;

import com.welmevio.framework.service.FileMonitorService;
import com.welmevio.framework.spec.FileListener;
import com.welmevio.framework.spec.FileListener.FileChangeEvent;
import com.welmevio.framework.spec.FileListener.FileChangeEvent.EventType;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.dramerio.impl.services.AbstractCronService;
import net.dramerio.util.cron.CronHandler;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.log.ClassLogFactory;

public class DefaultFileMonitorService  extends AbstractCronService implements FileMonitorService {
	private final static ClassLog log = ClassLogFactory.getLog("FileMonitorService");
	private Map<File, Set<FileListener>> listeners = new HashMap<File, Set<FileListener>>();
	private Map<File, Long> timestamps = new HashMap<File, Long>();

	@Override
	public void monitorFile(File file, FileListener listener) {
		monitorFile(file, listener, false);
	}

	@Override
	public synchronized void monitorFile(File file, FileListener listener, boolean recurse) {
		if(file == null) {
			log.warn("addFile() null file.");
			return;
		}
		
		// Call recursively if it's a directory
		if(file.isDirectory()) {
			File[] files = file.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					// Without recurse only plain files are kept; with it, subdirectories are kept
					// too and expanded by the recursive call.
					return !(!recurse && pathname.isDirectory()); 
				}});
			for(File f : files) {
				monitorFile(f, listener, recurse);
			}
		} else {
			Set<FileListener> l = listeners.get(file);
			if(l == null) {
				l = new HashSet<FileListener>();
				listeners.put(file, l);
			}
			l.add(listener);
			// Registering a file again resets its baseline time, so a change made before this call
			// is not reported.
			timestamps.put(file, file.lastModified());
		}
	}

	@Override
	public synchronized boolean callback(CronHandler handler) {
		try {
			for(File f: timestamps.keySet()) {
				long ts = timestamps.get(f).longValue();
				if(!f.exists()) {
					// The entry stays in timestamps, so a missing file is reported again on each
					// later run.
					notify(f, EventType.FILE_DELETED);
				} else {
					long newTs = f.lastModified();
					if(ts != newTs) {
						// The new time is stored before notifying, so each change is reported
						// once.
						timestamps.put(f, newTs);
						notify(f, EventType.FILE_MODIFIED);
					}
				}
			}
			return true;
		} catch(Exception e) {
			log.error("callback() error: " + e, e);
		}
		return false;
	}

	private void notify(File f, EventType et) {
		Set<FileListener> l = listeners.get(f);
		if(l == null) {
			log.warn("notify() file " + f.getAbsolutePath() + " is not monitored");
		} else {
			Iterator<FileListener> it = l.iterator();
			while(it.hasNext()) {
				// Each listener receives its own event object.
				it.next().onFileChange(new DefaultFileChangeEvent(f, et));
			}
		}
	}
	
	private static class DefaultFileChangeEvent implements FileChangeEvent {
		private File f;
		private EventType et;

		public DefaultFileChangeEvent(File f, EventType et) {
			this.f = f;
			this.et = et;
		}
		
		@Override
		public EventType getEventType() {
			return et;
		}

		@Override
		public File getFile() {
			return f;
		}		
	}
}
