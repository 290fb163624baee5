/*
 * Checks that ClassLog lines at the default level reach standard output through DummyLogger, and
 * that a logger class name that cannot be loaded falls back to DummyLogger. Standard output and
 * the logger setting are changed for the test and restored in finally blocks.
 */
package net.dramerio.util.log;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.dramerio.util.ConfigurationHelper;

import org.junit.jupiter.api.Test;

class ClassLogTest
{
	@Test
	void lineReachesDummyLoggerOnStandardOutput()
	{
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The capturing stream flushes on each write, so every logged line is in the buffer when
		// it is read.
		System.setOut(new PrintStream(out, true));
		try
		{
			ClassLog log = ClassLog.getClassLog("test.logger");
			log.warn("disk almost full");
			log.debug("not shown at the default level");
			log.error("failed", new IllegalStateException("boom"));
		}
		finally
		{
			// Standard output is restored before the assertions, so a failure message prints
			// normally.
			System.setOut(stdout);
		}
		String s = out.toString();
		assertTrue(s.contains("[WARN] test.logger - disk almost full"), s);
		assertFalse(s.contains("not shown"), s);
		// The error line and the stack trace of the passed exception must both appear.
		assertTrue(s.contains("[ERROR] test.logger - failed") && s.contains("IllegalStateException: boom"), s);
	}

	@Test
	void unknownLoggerClassFallsBackToDummyLogger()
	{
		// The logger setting names a class that does not exist, so creating it has to fail over to
		// DummyLogger.
		ConfigurationHelper.getGlobal().setConfigurationValue("logger", "no.such.Logger");
		LogManager.useDefaultLogger(false);
		try
		{
			assertInstanceOf(DummyLogger.class, LogManager.getLogger("test.unknown.logger"));
		}
		finally
		{
			LogManager.useDefaultLogger(true);
		}
	}
}
