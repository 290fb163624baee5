/*
 * Accepts or rejects a jar by reading every entry to its end, so that JarFile checks digests and
 * records signers. It then requires each non-directory file outside META-INF to be signed and
 * named in the manifest's per-entry sections, and checks the signer certificates. The key store
 * overload builds a TrustManagerFactory and hands off to the factory overload, which runs each
 * signed entry's first signer path through the X509 trust managers. The Set overload takes the
 * entries collected by verifySignatureAndGetCerts and checks one certificate per signer with
 * CertificateVerifier. Rejection is always by exception.
 */
package com.welmevio.util;

import com.welmevio.security.cert.CertificateVerificationException;
import com.welmevio.security.cert.CertificateVerifier;

import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.KeyStore;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Accepts a jar only if every file entry outside META-INF is listed in the manifest and the signer
 * certificates pass a trust check.
 */
public class JarUtil {

    /**
     * The key store doubles as the trust store; the TrustManagerFactory uses the platform's
     * default algorithm and the check runs in the factory overload.
     */
    public static void verify(JarFile jar, KeyStore ks, char[] keyPassword, String authType) throws Exception {
	KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
	kmf.init(ks, keyPassword);
	TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	tmf.init(ks);
	verify(jar, tmf, authType);
    }

    /**
     * Every signer of every signed entry is checked, but only the first X509Certificate in each
     * signer's path goes to CertificateVerifier with the trusted set.
     */
    public static void verify(JarFile jar, Set<X509Certificate> trusted) throws CertificateVerificationException, SecurityException, IOException {
	Collection<JarEntry> entries = JarUtil.verifySignatureAndGetCerts(jar);
	// The collection is empty when no entry had signers, so an unsigned jar fails here instead of
	// passing with nothing checked.
	if (entries == null || entries.size() == 0) {
	    throw new CertificateVerificationException("JARFILE DOES NOT CONTAIN SIGNED ENTRIES");
	}
	for (JarEntry entry : entries) {
	    CodeSigner[] signers = entry.getCodeSigners();
	    if (signers == null || signers.length <= 0){
		throw new CertificateVerificationException("JARFILE ENTRY DOES NOT CONTAIN SIGNERS");
	    }
	    // The label lets a signer pass once its first X509 certificate is verified; falling out of
	    // the inner loop means the path held no X509 certificate.
	    signerLoop:
	    for (CodeSigner signer : signers) {
		CertPath certPath = signer.getSignerCertPath();
		List<? extends Certificate> certs = certPath.getCertificates();
		if (certs == null || certs.size() == 0) {
		    throw new CertificateVerificationException("JARFILE ENTRY SIGNER DOES NOT CONTAIN A VALID CERTIFICATE PATH");
		}
		for (Certificate cert : certs) {
		    if (cert instanceof X509Certificate) {
			CertificateVerifier.verifyCertificate((X509Certificate) cert, trusted);
			continue signerLoop;
		    }
		}
		throw new CertificateVerificationException("JARFILE ENTRY SIGNER CERTIFICATE PATH CANNOT BE VERIFIED");
	    }
	}
    }

    public static void verify(JarFile jar, TrustManagerFactory trustManager, String authType) throws Exception {
	Set<String> names = new HashSet<String>();
	Enumeration<JarEntry> entries = jar.entries();
	while (entries.hasMoreElements()) {
	    JarEntry entry = entries.nextElement();
	    // Reading the entry to its end makes JarFile check its digest and signers and may throw
	    // SecurityException, which is passed on unchanged.
	    try (InputStream in = jar.getInputStream(entry)) {
		in.readAllBytes();
	    } catch (SecurityException se) {
		throw se;
	    }
	    // File names outside META-INF are collected so that any name missing from the manifest entries
	    // makes the jar fail.
	    if (!entry.getName().startsWith("META-INF/") && !entry.isDirectory()) {
		// JarEntry.getCodeSigners stays null until the entry has been read fully, so the read
		// above must come first; a file outside META-INF that is still unsigned fails the jar.
		if (entry.getCodeSigners() == null) {
		    throw new SecurityException();
		}
		names.add(entry.getName());
	    }
	    CodeSigner[] signers = entry.getCodeSigners();
	    if (signers != null) {
		System.out.println("[" + entry.getName() + "] signers: " + signers.length);
		// Only the first signer's certificate path is checked against the trust managers; any
		// further signers are only counted in the log line.
		CodeSigner firstSigner = signers[0];
		CertPath certPath = firstSigner.getSignerCertPath();
		List<? extends Certificate> certs = certPath.getCertificates();
		System.out.println("[" + entry.getName() + "] certs: " + certs.size());
		verifyCerts(certPath, trustManager, authType);
	    }
	}
	// Names in the manifest's per-entry sections are struck off, and any leftover name is a file
	// the manifest does not list. Example: files a/B.class and c.txt with only a/B.class in the
	// manifest leave c.txt, so the jar is rejected.
	Manifest m = jar.getManifest();
	Map<String, Attributes> me = m.getEntries();
	for (String s : me.keySet()) {
	    names.remove(s);
	}
	if (names.size() > 0) {
	    throw new SecurityException();
	}
    }

    /**
     * Walks the jar like the factory overload of verify, with the same signed and manifest checks,
     * but gathers the entries that have signers instead of checking trust.
     */
    private static Collection<JarEntry> verifySignatureAndGetCerts(JarFile jar) throws SecurityException, IOException {
	Collection<JarEntry> signed = new ArrayList<JarEntry>();
	Set<String> names = new HashSet<String>();
	Enumeration<JarEntry> entries = jar.entries();
	while (entries.hasMoreElements()) {
	    JarEntry entry = entries.nextElement();
	    try (InputStream in = jar.getInputStream(entry)) {
		in.readAllBytes();
	    } catch (SecurityException se) {
		throw se;
	    }
	    if (!entry.getName().startsWith("META-INF/") && !entry.isDirectory()) {
		if (entry.getCodeSigners() == null) {
		    throw new SecurityException();
		}
		names.add(entry.getName());
	    }
	    CodeSigner[] signers = entry.getCodeSigners();
	    if (signers != null) {
		System.out.println("[" + entry.getName() + "] signers: " + signers.length);
		CodeSigner firstSigner = signers[0];
		CertPath certPath = firstSigner.getSignerCertPath();
		List<? extends Certificate> certs = certPath.getCertificates();
		System.out.println("[" + entry.getName() + "] certs: " + certs.size());
		signed.add(entry);
	    }
	}
	Manifest m = jar.getManifest();
	Map<String, Attributes> me = m.getEntries();
	for (String s : me.keySet()) {
	    names.remove(s);
	}
	if (names.size() > 0) {
	    throw new SecurityException();
	}
	return signed;
    }

    /**
     * Copies the path into an array in path order, where a non-X509 certificate raises
     * ClassCastException, then calls checkServerTrusted with authType on each X509TrustManager; a
     * rejection ends the check with its CertificateException.
     */
    private static void verifyCerts(CertPath certPath, TrustManagerFactory tmf, String authType) throws CertificateException {
	List<? extends Certificate> certs = certPath.getCertificates();
	X509Certificate[] x509s = new X509Certificate[certs.size()];
	int counter = 0;
	for (Certificate cert : certs) {
	    x509s[counter++] = (X509Certificate) cert;
	}
	for (TrustManager trustManager : tmf.getTrustManagers()) {
	    if (!(trustManager instanceof X509TrustManager))
		continue;
	    X509TrustManager x509TrustManager = (X509TrustManager) trustManager;
	    x509TrustManager.checkServerTrusted(x509s, authType);
	}
    }
}
