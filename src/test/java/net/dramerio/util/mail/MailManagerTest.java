/*
 * Sends a mail with one file attached through MailManager to a GreenMail server. The server's
 * loopback host and free port are first written into the global configuration under MailManager's
 * keys. The test then checks the subject, the sender and the two-part multipart body.
 */
package net.dramerio.util.mail;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import net.dramerio.util.ConfigurationHelper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** L19: a mail with an attachment reaches a loopback SMTP server set in the configuration. */
class MailManagerTest {

	/**
	 * Binds port 0 on loopback to get an unused port and releases it at once so GreenMail can take
	 * it.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	@Test
	void mailWithAttachmentArrives(@TempDir Path dir) throws Exception {
		int port = freePort();
		ConfigurationHelper ch = ConfigurationHelper.getGlobal();
		// The host and port are set in the global configuration before sending, so MailManager
		// reads the loopback server's values.
		ch.setConfigurationValue("net.dramerio.util.mail.MailManager.host", "127.0.0.1");
		ch.setConfigurationValue("net.dramerio.util.mail.MailManager.port", String.valueOf(port));
		GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try {
			File report = Files.writeString(dir.resolve("report.csv"), "a,b\n1,2\n").toFile();
			// Only the first address is given; the three nulls leave the other address fields
			// empty.
			assertTrue(MailManager.sendMailFromContentWithAttachments("ops@example.test", null, null, null,
					"Report", "See attached", "text/plain", List.of(report)));
			assertTrue(smtp.waitForIncomingEmail(5000, 1));
			MimeMessage m = smtp.getReceivedMessages()[0];
			assertEquals("Report", m.getSubject());
			// The sender is MailManager's static from address, since the call passes none.
			assertEquals(MailManager.mail_smtp_emailFrom, m.getFrom()[0].toString());
			Multipart mp = (Multipart) m.getContent();
			// One part holds the text body and the second holds the attachment, so the file name
			// is read from index 1.
			assertEquals(2, mp.getCount());
			assertEquals("report.csv", mp.getBodyPart(1).getFileName());
		} finally {
			smtp.stop();
		}
	}
}
