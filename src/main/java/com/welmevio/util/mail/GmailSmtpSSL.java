package com.welmevio.util.mail;

/**
 * Sends mail through Gmail's SMTP server (default smtp.gmail.com:465) over SSL.
 */
public class GmailSmtpSSL extends SmtpMailSupport {

	public GmailSmtpSSL(String user, String password) {
		super(user, password, "smtp.gmail.com", 465, true);
	}

}
