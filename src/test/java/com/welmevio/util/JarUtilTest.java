/*
 * Checks JarUtil.verify against a jar built and signed once per class with the JDK's keytool and
 * jarsigner, with the key pair kept in a PKCS12 store in the shared temp directory. Two verify
 * overloads are tested: one takes a set of trusted certificates, the other the key store with
 * password and algorithm. Both must accept the signed jar, and both must reject a copy in which
 * one entry was changed after signing. The certificate-set overload must also reject a signer
 * outside the trusted set.
 */
package com.welmevio.util;

import static org.junit.jupiter.api.Assertions.*;

import com.welmevio.security.cert.CertificateVerificationException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** L16 jar signature checks, on a jar signed at test time with the JDK's keytool and jarsigner. */
class JarUtilTest {

	@TempDir
	static Path dir;
	static KeyStore ks;
	static X509Certificate cert;

	@BeforeAll
	static void signJar() throws Exception {
		String bin = System.getProperty("java.home") + "/bin/";
		String store = dir.resolve("ks.p12").toString();
		// Generates an RSA key pair under alias s, valid for two days.
		run(bin + "keytool", "-genkeypair", "-alias", "s", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=test",
				"-validity", "2", "-storetype", "PKCS12", "-keystore", store, "-storepass", "secret");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(dir.resolve("a.jar").toFile()))) {
			out.putNextEntry(new ZipEntry("data.txt"));
			out.write("original".getBytes());
			// The folder entry has no content, and the zip copy below must handle it as well.
			out.putNextEntry(new ZipEntry("sub/")); // a folder entry, as the jar tool writes
		}
		// Signs the jar in place with the key under alias s.
		run(bin + "jarsigner", "-keystore", store, "-storepass", "secret", dir.resolve("a.jar").toString(), "s");
		ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			ks.load(in, "secret".toCharArray());
		}
		// The signer's certificate, used as the trusted set.
		cert = (X509Certificate) ks.getCertificate("s");
	}

	private static void run(String... cmd) throws Exception {
		// stderr is merged into stdout so a failing tool's output appears in the assertion
		// message. Reading to the end before waitFor keeps the tool from blocking on a full pipe.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
	}

	@Test
	void signedJarFromTrustedSignerPasses() throws Exception {
		try (JarFile jar = new JarFile(dir.resolve("a.jar").toFile())) {
			JarUtil.verify(jar, Set.of(cert));
			JarUtil.verify(jar, ks, "secret".toCharArray(), "RSA");
		}
	}

	@Test
	void untrustedSignerFails() throws Exception {
		try (JarFile jar = new JarFile(dir.resolve("a.jar").toFile())) {
			// An empty trusted set means the signer is not trusted.
			assertThrows(CertificateVerificationException.class, () -> JarUtil.verify(jar, Set.of()));
		}
	}

	@Test
	void entryChangedAfterSigningFails() throws Exception {
		Path bad = dir.resolve("bad.jar");
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(dir.resolve("a.jar").toFile()));
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(bad.toFile()))) {
			// Copies every entry, including the manifest and signature files, and replaces only
			// the bytes of data.txt.
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				out.putNextEntry(new ZipEntry(e.getName()));
				out.write(e.getName().equals("data.txt") ? "changed!".getBytes() : in.readAllBytes());
			}
		}
		// Each overload gets its own JarFile.
		try (JarFile jar = new JarFile(bad.toFile())) {
			// The entry no longer matches its digest in the signature, which surfaces as a
			// SecurityException.
			assertThrows(SecurityException.class, () -> JarUtil.verify(jar, Set.of(cert)));
		}
		try (JarFile jar = new JarFile(bad.toFile())) {
			assertThrows(SecurityException.class, () -> JarUtil.verify(jar, ks, "secret".toCharArray(), "RSA"));
		}
	}
}
