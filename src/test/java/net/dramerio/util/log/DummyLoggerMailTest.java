/*
 * Sends one logged line through DummyLogger's mail path to a GreenMail SMTP server on a free
 * loopback port. DummyLogger reads its mail settings from system properties, so these are set
 * first. It is then loaded by a fresh class loader so that its settings are read with these
 * values. The logger is driven by reflection: log a line, then flush, which sends the mail. The
 * test then waits for the message and checks its subject and body.
 */
package net.dramerio.util.log;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

/**
 * J18: DummyLogger mails its lines on flush (here through MandrillSmtpOpen) to a loopback SMTP
 * server. DummyLogger reads its mail settings once per class load, so it is loaded anew.
 */
class DummyLoggerMailTest {

	@Test
	void flushMailsTheLoggedLines() throws Exception {
		int port;
		// Binding port 0 on loopback picks a free port. The socket is closed before GreenMail
		// binds the same port.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		String p = "net.dramerio.util.log.DummyLogger.";
		System.setProperty(p + "useMandrill", "true");
		System.setProperty(p + "emailUser", "alerts@example.test");
		System.setProperty(p + "emailPassword", "secret");
		System.setProperty(p + "emailTo", "ops@example.test");
		System.setProperty(p + "emailSubject", "ALERT");
		// These two properties point the mail sender at the loopback server; the finally block
		// clears only the DummyLogger properties.
		System.setProperty("com.welmevio.util.mail.MandrillSmtpOpen.host", "127.0.0.1");
		System.setProperty("com.welmevio.util.mail.MandrillSmtpOpen.port", String.valueOf(port));
		GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		// The account matches the configured user and password, so the SMTP login succeeds.
		smtp.setUser("alerts@example.test", "alerts@example.test", "secret");
		List<URL> urls = new ArrayList<>();
		// The test class path from surefire is preferred, and the JVM class path is the fallback.
		for (String e : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator)) {
			urls.add(new File(e).toURI().toURL());
		}
		// With the platform loader as parent, DummyLogger and its mail classes load anew from
		// these URLs rather than being shared with the test's loader.
		try (URLClassLoader cl = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
			// javax.activation loads its mail handlers through the context loader.
			Thread.currentThread().setContextClassLoader(cl);
			// The class comes from another loader and cannot be cast to the test's DummyLogger
			// type, so it is created and called by reflection.
			Class<?> c = cl.loadClass(DummyLogger.class.getName());
			Object logger = c.getConstructor(String.class).newInstance("Disk");
			c.getMethod("log", int.class, Object.class, Throwable.class, boolean.class).invoke(logger, 4, "disk full", null, false);
			c.getMethod("flush").invoke(logger);
			assertTrue(smtp.waitForIncomingEmail(5000, 1));
			MimeMessage m = smtp.getReceivedMessages()[0];
			// The subject begins with the configured subject, two spaces and the logger name
			// followed by "@".
			assertTrue(m.getSubject().startsWith("ALERT  Disk@"), m.getSubject());
			assertTrue(GreenMailUtil.getBody(m).contains("disk full"));
		} finally {
			// The test's own loader is restored as the context loader so later tests do not load
			// through the closed one.
			Thread.currentThread().setContextClassLoader(DummyLoggerMailTest.class.getClassLoader());
			smtp.stop();
			for (String k : new String[] { "useMandrill", "emailUser", "emailPassword", "emailTo", "emailSubject" }) {
				System.clearProperty(p + k);
			}
		}
	}
}
