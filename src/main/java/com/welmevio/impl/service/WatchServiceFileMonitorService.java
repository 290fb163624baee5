/*
 * Watches files and directories through the extended watch service library and delivers create,
 * delete and modify events to registered FileListener objects. start opens the watch service and
 * launches a monitor thread that blocks on it; the cron callback polls the same service only when
 * that thread is not running. monitorFile registers the containing directory and maps the returned
 * key back to the requested file. Both consumers build a full path for each event, drop repeats
 * and pass the event to the listeners of that file or of its parent directory, while stop ends the
 * thread and closes the service.
 */
package com.welmevio.impl.service;

import com.welmevio.framework.service.FileMonitorService;
import com.welmevio.framework.spec.FileListener;
import com.welmevio.framework.spec.FileListener.FileChangeEvent;
import com.welmevio.framework.spec.FileListener.FileChangeEvent.EventType;
import com.welmevio.os.OSUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import name.pachler.nio.file.ClosedWatchServiceException;
import name.pachler.nio.file.FileSystems;
import name.pachler.nio.file.Path;
import name.pachler.nio.file.Paths;
import name.pachler.nio.file.StandardWatchEventKind;
import name.pachler.nio.file.WatchEvent;
import name.pachler.nio.file.WatchKey;
import name.pachler.nio.file.WatchService;

import net.dramerio.impl.services.AbstractCronService;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.FileUtil;
import net.dramerio.util.cron.CronHandler;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.log.ClassLogFactory;

/**
 * Monitor a file for changes and notify to a listener. This services uses the extended watchservice
 * library and requieres the native library installed for the specified OS.
 * 
 */
public class WatchServiceFileMonitorService extends AbstractCronService implements FileMonitorService {
	private final static ClassLog log = ClassLogFactory.getLog("[FILE_MONITOR]");
	/**
	 * Listeners for each requested file or directory, held in a set, so adding the same listener
	 * twice has no effect.
	 */
	private Map<File, Set<FileListener>> listeners = new ConcurrentHashMap<File, Set<FileListener>>();
	/**
	 * Maps each registration key to the file passed to monitorFile, which is later used to rebuild
	 * an event's full path.
	 */
	private Map<WatchKey, File> keys = new ConcurrentHashMap<WatchKey, File>();
	private WatchService watchService;
	private FileMonitorThread fmt;
	// shell command run on Linux at start-up to adjust the inotify limits
	private String linuxInitCommand = "";
	
	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		linuxInitCommand = ch.getString("inotifyLinuxCommand", "echo 32000 > /proc/sys/fs/inotify/max_user_watches");
	}
	
	@Override
	public void start() {
		try {
			// If the library or its native part is missing, this throws before the thread starts
			// and watchService stays null, so later monitorFile and callback calls return early.
			watchService = FileSystems.getDefault().newWatchService();
			fmt = new FileMonitorThread();
			fmt.start();
			// The inotify command runs after the thread has started; a failure is only logged and
			// does not stop the start-up.
			if (OSUtil.IS_LINUX) {
				try {
					if (log.isDebugEnabled()) {
						log.debug("Applying iNotify command: " + linuxInitCommand);
					}
					OSUtil.runOSCommand(new String[] {"/bin/sh", "-c", linuxInitCommand}, null, null);
				} catch (Exception e) {
					log.error("Error Applying iNotify command: " + linuxInitCommand, e);
				}
			}
			// Reached only when every step above succeeded, so a failed setup leaves the cron part
			// unstarted.
			super.start();
		} catch (NoClassDefFoundError error) {
			log.warn("watch library not found: " + error.getMessage());
			log.info("Watch service disabled.");
			if (log.isDebugEnabled()) {
				log.debug("", error);
			}
		} catch (UnsatisfiedLinkError error) {
			log.warn("Unable to found required native library for this platform: " + OSUtil.OS_ARCH + " Error: "
					+ error.getMessage());
			log.warn("Watch service disabled.");
			if (log.isDebugEnabled()) {
				log.debug("", error);
			}
		} catch (Exception e) {
			log.warn("Error instantiating watch service: " + e.getMessage(), e);
			log.warn("Watch service disabled.");
			if (log.isDebugEnabled()) {
				log.debug("", e);
			}
		}
	}

	@Override
	public void stop() {
		// Besides the flag and the interrupt, closing the service below makes a blocked take throw
		// ClosedWatchServiceException, which the thread also treats as a signal to exit.
		if (fmt != null) {
			fmt.shutdown();
			fmt.interrupt();
		}
		if (watchService == null) {
			return;
		}
		try {
			watchService.close();
		} catch (IOException e) {
			log.error("Error closing watch service: " + e.getMessage(), e);
		}
		super.stop();
	}

	@Override
	public void monitorFile(File file, FileListener listener) {
		if (watchService == null) {
			log.warn("monitorFile() watchService not inited.");
			return;
		}
		monitorFile(file, listener, false);
	}

	@Override
	public void monitorFile(File file, FileListener listener, boolean recurse) {
		if (watchService == null) {
			log.warn("monitorFile() watchService not inited.");
			return;
		}
		if (file == null) {
			log.warn("monitorFile() null file.");
			return;
		}
		if (recurse) {
			log.warn("recursivity is not implemented. Watching file " + file.getAbsolutePath() + " only.");
		}
		// A plain file is watched through its parent directory, e.g. /data/conf/app.xml registers
		// /data/conf, while the key still maps back to app.xml itself.
		File dir = file;
		if (!file.isDirectory()) {
			dir = FileUtil.parent(file);
		}
		Path watchedPath = Paths.get(dir.getAbsolutePath());
		WatchKey key = null;
		try {
			key =
					watchedPath.register(watchService, new WatchEvent.Kind[] { StandardWatchEventKind.ENTRY_CREATE,
							StandardWatchEventKind.ENTRY_DELETE, StandardWatchEventKind.ENTRY_MODIFY });
			// If registration fails, the error is logged but the listener below is still added,
			// although this file has no key of its own.
			keys.put(key, file);
		} catch (UnsupportedOperationException uox) {
			log.error("Error instantiating watch service: " + uox.getMessage());
			if (log.isDebugEnabled()) {
				log.debug("", uox);
			}
		} catch (IOException e) {
			log.error("IOError instantiating watch service: " + e.getMessage());
			if (log.isDebugEnabled()) {
				log.debug("", e);
			}
		}
		// The lock makes the check and creation of a listener set atomic across concurrent
		// monitorFile calls; the copy-on-write set lets notify iterate while listeners are being
		// added.
		synchronized (listeners) {
			Set<FileListener> l = listeners.get(file);
			if (l == null) {
				l = new CopyOnWriteArraySet<FileListener>();
				listeners.put(file, l);
			}
			l.add(listener);
		}
	}

	@Override
	public boolean callback(CronHandler handler) {
		if (watchService == null) {
			return false;
		}
		// While the monitor thread is running it alone consumes the watch keys.
		if (fmt != null && fmt.isAlive()) {
			return true;
		}
		// Unlike the thread, which clears its set for each key, these ids are shared by every key
		// polled in this call, so a repeated event is delivered only once per callback.
		Set<String> ids = new HashSet<String>();
		try {
			WatchKey wk = null;
			while ((wk = watchService.poll()) != null) {
				for (WatchEvent event : wk.pollEvents()) {
					Path p = (Path) event.context();
					// The id joins the watched file's absolute path, an underscore, the event's
					// relative name and the kind text, e.g. /data/conf/app.xml_other.xml followed
					// by the kind.
					String id = keys.get(wk).getAbsolutePath() + "_" + p.toString() + event.kind().toString();
					if (ids.contains(id)) {
						continue;
					}
					ids.add(id);
					if (debug) {
						log.info("notify() " + event.kind().toString() + " File " + getFile(wk, p.toString()));
					}
					if (StandardWatchEventKind.OVERFLOW.equals(event.kind())) {
						continue;
					}
					if (StandardWatchEventKind.ENTRY_CREATE.equals(event.kind())) {
						notify(getFile(wk, p.toString()), EventType.FILE_ADDED);
					} else if (StandardWatchEventKind.ENTRY_DELETE.equals(event.kind())) {
						notify(getFile(wk, p.toString()), EventType.FILE_DELETED);
					} else if (StandardWatchEventKind.ENTRY_MODIFY.equals(event.kind())) {
						notify(getFile(wk, p.toString()), EventType.FILE_MODIFIED);
					} else {
						log.warn("unknown event: " + event.kind());
					}
				}
				// Resetting after the events are handled lets the key signal again; the thread
				// resets before handling instead.
				wk.reset();
			}
			return true;
		} catch (Exception e) {
			log.error("callback() error: " + e, e);
			return false;
		}
	}

	private File getFile(WatchKey wk, String path) {
		File base = keys.get(wk);
		// Event names are relative to the watched directory, so for a file entry they resolve
		// against its parent: watching /data/conf/app.xml and seeing other.xml gives
		// /data/conf/other.xml.
		if (base.isDirectory()) {
			return new File(base, path);
		}
		return new File(FileUtil.parent(base), path);
	}

	private void notify(File f, EventType et) {
		// Listeners of the exact file are tried first and the parent directory's only when there
		// are none. For example, with only /data/conf/app.xml registered, an event on
		// /data/conf/other.xml matches neither entry and is dropped.
		Set<FileListener> l = listeners.get(f);
		if (l == null) {
			l = listeners.get(FileUtil.parent(f));
			if (l == null) {
				//no registered listeners for this file
				if (log.isDebugEnabled()) {
					log.debug("notify() file " + f.getAbsolutePath() + " is not monitored");
				}
				return;
			}
		}
		for (FileListener listener : l) {
			listener.onFileChange(new DefaultFileChangeEvent(f, et));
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

	/**
	 * File monitor thread which receive notifications from the watch service.
	 * 
	 */
	private class FileMonitorThread extends Thread {
		private boolean shutdown = false;

		public FileMonitorThread() {
			super("Welmevio.FileMonitorThread");
		}

		@Override
		public void run() {
			//ids of the events already handled for the current key, to skip duplicates
			Set<String> ids = new HashSet<String>();
			while (!shutdown) {
				ids.clear();
				WatchKey wk;
				try {
					wk = watchService.take();
				} catch (InterruptedException ix) {
					log.info("InterruptedException caught, terminating...");
					return;
				} catch (ClosedWatchServiceException cwse) {
					log.info("Watch service closed, terminating...");
					return;
				}
				List<WatchEvent<?>> list = wk.pollEvents();
				// The key is reset right after its events are copied out and before listeners run,
				// so it can queue new events while notification is still in progress.
				wk.reset();
				for (WatchEvent event : list) {
					Path p = (Path) event.context();
					String id = keys.get(wk).getAbsolutePath() + "_" + p.toString() + event.kind().toString();
					if (ids.contains(id)) {
						continue;
					}
					ids.add(id);
					if (debug) {
						log.info("notify() " + event.kind().toString() + " File " + getFile(wk, p.toString()));
					}
					if (StandardWatchEventKind.OVERFLOW.equals(event.kind())) {
						continue;
					}
					if (StandardWatchEventKind.ENTRY_CREATE.equals(event.kind())) {
						WatchServiceFileMonitorService.this.notify(getFile(wk, p.toString()), EventType.FILE_ADDED);
					} else if (StandardWatchEventKind.ENTRY_DELETE.equals(event.kind())) {
						WatchServiceFileMonitorService.this.notify(getFile(wk, p.toString()), EventType.FILE_DELETED);
					} else if (StandardWatchEventKind.ENTRY_MODIFY.equals(event.kind())) {
						WatchServiceFileMonitorService.this.notify(getFile(wk, p.toString()), EventType.FILE_MODIFIED);
					} else {
						log.warn("unknown event: " + event.kind());
					}

				}
			}
		}

		public void shutdown() {
			shutdown = true;
		}
	}

}
