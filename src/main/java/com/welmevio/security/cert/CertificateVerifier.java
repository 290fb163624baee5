package com.welmevio.security.cert;

import java.security.GeneralSecurityException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

/**
 * Checks a certificate with the JDK's PKIX path builder. Among the given certificates, the
 * self-signed ones are the trust anchors and the others are intermediates the path may go through.
 * Revocation is not checked, since that would need CRLs or an OCSP responder.
 */
public class CertificateVerifier {

	public static void verifyCertificate(X509Certificate cert, Set<X509Certificate> trusted) throws CertificateVerificationException {
		try {
			// A self-signed certificate is a root of its own: it is valid only as one of the trusted.
			if (isSelfSigned(cert)) {
				if (trusted.contains(cert)) {
					cert.checkValidity();
					return;
				}
				throw new CertificateVerificationException("SELF-SIGNED CERTIFICATE IS NOT TRUSTED: " + cert.getSubjectX500Principal());
			}

			Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
			Set<X509Certificate> intermediates = new HashSet<X509Certificate>();
			for (X509Certificate c : trusted) {
				if (isSelfSigned(c))
					anchors.add(new TrustAnchor(c, null));
				else
					intermediates.add(c);
			}
			intermediates.add(cert);

			X509CertSelector target = new X509CertSelector();
			target.setCertificate(cert);

			PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, target);
			params.setRevocationEnabled(false);
			params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(intermediates)));

			CertPathBuilder.getInstance("PKIX").build(params);
		} catch (GeneralSecurityException e) {
			throw new CertificateVerificationException("CERTIFICATE CANNOT BE VERIFIED: " + cert.getSubjectX500Principal(), e);
		}
	}

	private static boolean isSelfSigned(X509Certificate cert) throws GeneralSecurityException {
		if (!cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal()))
			return false;
		try {
			cert.verify(cert.getPublicKey());
			return true;
		} catch (java.security.SignatureException | java.security.InvalidKeyException e) {
			return false;
		}
	}
}
