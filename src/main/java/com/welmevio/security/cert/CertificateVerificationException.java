package com.welmevio.security.cert;

/**
 * A certificate could not be verified against the trusted certificates.
 */
public class CertificateVerificationException extends Exception {

	private static final long serialVersionUID = 1L;

	public CertificateVerificationException(String message) {
		super(message);
	}

	public CertificateVerificationException(String message, Throwable cause) {
		super(message, cause);
	}
}
