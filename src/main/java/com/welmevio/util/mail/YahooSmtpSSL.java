package com.welmevio.util.mail;

/**
 * Sends mail through Yahoo's SMTP server (default smtp.mail.yahoo.com:465) over SSL.
 */
public class YahooSmtpSSL extends SmtpMailSupport {

	public YahooSmtpSSL(String user, String password) {
		super(user, password, "smtp.mail.yahoo.com", 465, true);
	}

}
