/*
 * Tests script reloading. A JavaScript file evaluated in an engine and registered with
 * monitorScript is evaluated again in that same engine after the file changes and the file monitor
 * service runs its callback. A ScriptExecutor whose run invokes a named function evaluates its
 * file anew on every start, keeping variables between starts, and hands a missing function back
 * wrapped in a RuntimeException.
 */
package com.welmevio.framework.spec.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welmevio.impl.service.DefaultFileMonitorService;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.script.Invocable;
import javax.script.ScriptEngine;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.dramerio.framework.service.ServiceManager;

class ReloadableScriptEngineManagerTest
{
	@Test
	void monitoredScriptIsEvaluatedAgainWhenItsFileChanges(@TempDir Path dir) throws Exception
	{
		File f = dir.resolve("script.js").toFile();
		Files.writeString(f.toPath(), "var answer = 1; function twice(x) { return 2 * x; }");
		ReloadableScriptEngineManager rm = ReloadableScriptEngineManager.getGlobal();
		ScriptEngine se = rm.getEngineManager().getEngineByName("javascript");
		try (FileReader r = new FileReader(f)) {
			se.eval(r);
		}
		rm.monitorScript(f, se);
		assertEquals(1, ((Number) se.get("answer")).intValue());

		Files.writeString(f.toPath(), "var answer = 42; function twice(x) { return 3 * x; }");
		// Moving the modification time two seconds ahead makes the change visible even where file
		// times are coarse; the monitor's callback is then called directly instead of waiting for
		// its schedule.
		assertTrue(f.setLastModified(f.lastModified() + 2000));
		((DefaultFileMonitorService) ServiceManager.getGlobal().getService("FileMonitorService")).callback(null);
		assertEquals(42, ((Number) se.get("answer")).intValue());
		// twice now triples, so 3 gives 9: the new function replaced the old one in the same
		// engine.
		assertEquals(9, ((Number) se.eval("twice(3)")).intValue());
	}

	@Test
	void executorEvaluatesOnEveryStartAndGivesUpOnAMissingFunction(@TempDir Path dir) throws Exception
	{
		File f = dir.resolve("run.js").toFile();
		// n is 1 on the first evaluation and one more on each later one, so the returned values
		// count the evaluations.
		Files.writeString(f.toPath(), "var n = (typeof n == 'undefined') ? 1 : n + 1; function go() { return n; }");
		String[] fn = { "go" };
		ScriptExecutor ex = new ScriptExecutor("javascript", f.toURI().toURL())
		{
			protected Object run() throws javax.script.ScriptException, NoSuchMethodException
			{
				return ((Invocable) ScriptExecutorContextUtil.getAttribute("engine")).invokeFunction(fn[0]);
			}
		};
		assertEquals(1, ((Number) ex.start()).intValue());
		assertEquals(2, ((Number) ex.start()).intValue());
		fn[0] = "missing";
		// The NoSuchMethodException from invokeFunction reaches the caller as the cause of a
		// RuntimeException.
		assertInstanceOf(NoSuchMethodException.class, assertThrows(RuntimeException.class, ex::start).getCause());
	}
}
