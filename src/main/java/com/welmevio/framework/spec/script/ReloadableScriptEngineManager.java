/*
 * Keeps script engines in step with their source files on disk. monitorScript saves a temporary
 * copy of a file, registers this object with the FileMonitorService and records which engine owns
 * the file. On a modification event, onFileChange re-evaluates the changed file into that engine.
 * restoreScript evaluates the saved copy into the same engine. Both paths share tryUpdate, and the
 * two maps are keyed by the same File objects.
 */
package com.welmevio.framework.spec.script;

import com.welmevio.framework.service.FileMonitorService;
import com.welmevio.framework.spec.FileListener;

import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import net.dramerio.framework.service.ServiceManager;
import net.dramerio.util.FileUtil;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.log.ClassLogFactory;

public class ReloadableScriptEngineManager implements FileListener {
	private final static ClassLog log = ClassLogFactory
			.getLog("ReloadableScriptEngineManager");

	/**
	 * Built eagerly when the class loads, so the global ServiceManager must already offer
	 * "FileMonitorService" by then.
	 */
	private static ReloadableScriptEngineManager _global = new ReloadableScriptEngineManager();

	public static ReloadableScriptEngineManager getGlobal() {
		return _global;
	}

	private ScriptEngineManager manager;

	private FileMonitorService monitor;

	private Map<File, ScriptEngine> files;

	/**
	 * Maps each script to its temporary copy. A later backupScript call for the same file replaces
	 * the entry.
	 */
	private Map<File, File> backups = new HashMap<File, File>();

	private ReloadableScriptEngineManager() {
		manager = new ScriptEngineManager();

		monitor = (FileMonitorService) ServiceManager.getGlobal().getService("FileMonitorService");
		files = new HashMap<File, ScriptEngine>();
	}

	public ScriptEngineManager getEngineManager() {
		return manager;
	}

	public void monitorScript(File f, ScriptEngine engine) {
		backupScript(f);
		monitor.monitorFile(f, this);
		files.put(f, engine);
	}

	/**
	 * A failure is only logged. Any earlier backup for the file stays in the map because put is
	 * never reached.
	 */
	public void backupScript(File f) {
		try {
			File tmp = FileUtil.createTempFileFromName(f.getName());
			FileUtil.copy(f, tmp);
			backups.put(f, tmp);
		} catch (Exception e) {
			log.warn("backupScript() Unable to create backup file for script: "
					+ f.getAbsolutePath());
		}
	}

	/**
	 * Evaluates the saved copy into the engine registered for f. Nothing is written back to the
	 * file on disk.
	 */
	public void restoreScript(File f) {
		File tmp = backups.get(f);
		ScriptEngine se = files.get(f);

		if (tmp == null)
			log.error("restoreScript() no backup available. Restore failed.");
		else if (tryUpdate(tmp, se))
			log.info("restoreScript() successfully restored script.");
		else
			log.error("restoreScript() failed to restore script.");
	}
	
	@Override
	public void onFileChange(FileChangeEvent event)
	{
		if (FileListener.FileChangeEvent.EventType.FILE_MODIFIED.equals(event.getEventType()))
		{
			File f = event.getFile();
			ScriptEngine se = files.get(f);

			if (!tryUpdate(f, se))
				log.warn("onFileChange() failed to update script runtime");
			else
				log.info("onFileChange() successfully updated script: "
						+ f.getAbsolutePath());
		}
	}

	/**
	 * Logs the whole script text, then evaluates the file and closes the reader in finally. Any
	 * exception, including a missing engine for an unmonitored file, yields false.
	 */
	private boolean tryUpdate(File f, ScriptEngine se) {
		try {
			log.info("tryUpdate: " + FileUtil.fileToString(f));
			FileReader reader = new FileReader(f);
			try {
				se.eval(reader);
			} finally {
				reader.close();
			}
			return true;
		} catch (Exception e) {
			log.error("onFileChange() error re-evaluating script: " + f.getAbsolutePath(), e);
			return false;
		}
	}
}
