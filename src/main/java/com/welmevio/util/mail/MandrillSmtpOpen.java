package com.welmevio.util.mail;

/**
 * Sends mail through Mandrill's SMTP server (default smtp.mandrillapp.com:587) over a plain (not
 * encrypted) connection.
 */
public class MandrillSmtpOpen extends SmtpMailSupport {

	public MandrillSmtpOpen(String user, String password) {
		super(user, password, "smtp.mandrillapp.com", 587, false);
	}

}
