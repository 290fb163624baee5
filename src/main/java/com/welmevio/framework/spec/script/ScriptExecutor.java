/*
 * Runs a script through a subclass-supplied run() and reloads it when its local file changes. The
 * constructor picks the engine by name and reads the script text from the URL. When the URL maps
 * to an existing local file, it also registers for change events. start pushes a fresh per-thread
 * context item holding the engine, evaluates the text and snapshots the file to a temporary
 * backup. It then calls run() and always pops the item afterwards. If run() fails, executeRun
 * re-evaluates the backup and retries, and onFileChange evaluates a modified file into the same
 * engine.
 */
package com.welmevio.framework.spec.script;

import com.welmevio.framework.service.FileMonitorService;
import com.welmevio.framework.spec.FileListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import net.dramerio.framework.service.ServiceManager;
import net.dramerio.util.FileUtil;
import net.dramerio.util.URLUtil;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.log.ClassLogFactory;

public abstract class ScriptExecutor implements FileListener {
	private final static ClassLog log = ClassLogFactory
			.getLog("ScriptExecutor");

	private ScriptEngineManager manager;

	private FileMonitorService monitor;

	private ScriptEngine se;

	/**
	 * Set only by start. It decides whether executeRun may restore and retry, and stays false for
	 * scripts without a local file.
	 */
	private boolean existBackup = false;

	private File file;

	private File backup;

	private String contents;

	/**
	 * A null engine from getEngineByName (unknown name) is not rejected here; it makes start fail
	 * with a wrapped exception at eval. A bad URI becomes an IOException, while non-local or
	 * missing files only disable monitoring.
	 */
	public ScriptExecutor(String engineName, URL script) throws IOException {
		manager = new ScriptEngineManager();

		monitor = (FileMonitorService) ServiceManager.getGlobal()
				.getService("FileMonitorService");

		se = manager.getEngineByName(engineName);
		contents = URLUtil.readURL(script);
		try {
			// For a URI that is not a plain file URI, such as one inside a jar, this throws
			// IllegalArgumentException, which lands in the catch that leaves file null.
			file = new File(script.toURI());

			if(!file.exists()) {
				log.warn("ScriptExecutor() script is not a regular file. Cannot be monitored.");
				file = null;
			} else {
				monitor.monitorFile(file, this);
			}
		} catch (URISyntaxException e) {
			throw new IOException(e);
		} catch (IllegalArgumentException e) {
			log.warn("ScriptExecutor() script is not a local file. Cannot be monitored.");
			file = null;
		}
	}

	/**
	 * Any ScriptException or checked exception comes out wrapped in a RuntimeException, while
	 * runtime exceptions are rethrown as they are. Each is printed first.
	 */
	public Object start() {
		try {
			ScriptExecutorContext.pushContextItem(new ScriptExecutorContextItem());
			ScriptExecutorContextUtil.setAttribute("engine", se);

			se.eval(contents);
			// The backup is taken only after the text evaluated without error, so it copies the
			// file as it is on disk at that moment.
			existBackup = backupScript();

			return executeRun();
		} catch (ScriptException ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		} catch (RuntimeException rex) {
			rex.printStackTrace();
			throw rex;
		} catch (Exception e) {
            e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
            // Pops on every exit path so this thread's context stack stays balanced even when
            // evaluation or run() throws.
            ScriptExecutorContext.popContextItem();
        }
	}

	/**
	 * If run() fails and a backup exists, the backup is evaluated into the engine and run() is
	 * called once more. The original exception is then rethrown, unless that call throws its own.
	 */
	private Object executeRun() throws ScriptException, NoSuchMethodException {
		try {
			return run();
		} catch (ScriptException e) {
			e.printStackTrace();
			if(existBackup)
			{
				restoreScript();
				run();
			}
			throw e;
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			if(existBackup)
			{
				restoreScript();
				run();
			}
			throw e;
		}
    }

	protected abstract Object run() throws ScriptException, NoSuchMethodException;

	@Override
	public void onFileChange(FileChangeEvent event)
	{
		if (FileListener.FileChangeEvent.EventType.FILE_MODIFIED.equals(event.getEventType()))
		{
			File f = event.getFile();

			if (!tryUpdate(f, se))
				log.warn("onFileChange() failed to update script runtime");
			else
				log.info("onFileChange() successfully updated script: "
						+ f.getAbsolutePath());
		}
	}

	/**
	 * Opens the file and delegates to the Reader overload, closing the reader in finally. A
	 * missing file yields false.
	 */
	private boolean tryUpdate(File f, ScriptEngine se) {
		Reader r = null;
		try {
			r = new FileReader(f);
			return tryUpdate(r, se);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (r != null) {
				try {
					r.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Any failure during evaluation is logged and reported as false instead of being thrown.
	 */
	private boolean tryUpdate(Reader r, ScriptEngine se) {
		try {
			se.eval(r);
			return true;
		} catch (Exception e) {
			log.error("onFileChange() error re-evaluating script.", e);
			return false;
		}
	}

	private void restoreScript() {
		if (tryUpdate(backup, se))
			log.info("restoreScript() successfully restored script.");
		else
			log.error("restoreScript() failed to restore script.");
	}

	/**
	 * Returns false without copying when the script has no local file, which disables the
	 * restore-and-retry path.
	 */
	private boolean backupScript() {
		if (file == null)
			return false;
		try {
			backup = FileUtil.createTempFileFromName(file.getName());
			FileUtil.copy(file, backup);
			return true;
		} catch (Exception e) {
			log.warn("backupScript() Unable to create backup file for script: "
					+ file.getAbsolutePath());
			return false;
		}
	}
}
