package com.welmevio.util.mail;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends mail through one provider's SMTP server, logging in with the account's user and
 * password; the user is also the sender. Host and port are read when the sender is built from
 * the system properties &lt;class name&gt;.host and &lt;class name&gt;.port (e.g.
 * com.welmevio.util.mail.GmailSmtpSSL.port), with the provider's server as default.
 */
public abstract class SmtpMailSupport {

	private String user;
	private String password;
	private String host;
	private int port;
	private boolean ssl;

	protected SmtpMailSupport(String user, String password, String defaultHost,
			int defaultPort, boolean ssl) {
		this.user = user;
		this.password = password;
		String name = getClass().getName();
		this.host = System.getProperty(name + ".host", defaultHost);
		this.port = Integer.parseInt(System.getProperty(name + ".port",
				String.valueOf(defaultPort)).trim());
		this.ssl = ssl;
	}

	/**
	 * Sends a plain text mail with the given files attached (none when null or empty).
	 * 
	 * @param to
	 *            one address or a comma-separated list
	 */
	public void sendMailTo(String to, String subject, String body,
			List<File> attachments) throws MessagingException {
		Properties props = new Properties();
		props.put("mail.smtp.host", host);
		props.put("mail.smtp.port", String.valueOf(port));
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.ssl.enable", String.valueOf(ssl));
		Session session = Session.getInstance(props);

		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(user));
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		message.setSentDate(new Date());
		message.setSubject(subject, "UTF-8");

		Multipart multipart = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setText(body, "UTF-8");
		multipart.addBodyPart(text);
		if (attachments != null) {
			for (File file : attachments) {
				MimeBodyPart part = new MimeBodyPart();
				try {
					part.attachFile(file);
				} catch (IOException e) {
					throw new MessagingException("Unable to attach " + file, e);
				}
				multipart.addBodyPart(part);
			}
		}
		message.setContent(multipart);

		Transport.send(message, user, password);
	}
}
