/*
 * Runs AsyncNIOHTTPSClient against a one-shot TLS server on the loopback address. A fresh RSA key
 * pair is made with the JDK keytool into a temporary PKCS12 file; the server SSLContext uses that
 * key, and a client SSLContext trusting only its certificate is installed as the JVM default,
 * which the client is expected to use. The server task records the request head and sends a fixed
 * HTTP/1.0 reply, while the client's console output is captured to check that the handshake
 * succeeded and the reply was printed.
 */
package com.welmevio.httpd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * P11: AsyncNIOHTTPSClient completes a handshake with a TLS peer on 127.0.0.1 (key pair made by
 * keytool) and reads its reply.
 */
class AsyncNIOHTTPSClientTest
{
	@Test
	void getsAReplyOverTls(@TempDir Path dir) throws Exception
	{
		String ks = dir.resolve("peer.p12").toString();
		// keytool is taken from the running JDK's java.home, so no PATH lookup is needed;
		// inheritIO sends its output to the test console, and any exit code other than 0 fails the
		// next assertion.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
			"-genkeypair", "-alias", "peer", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
			"-validity", "2", "-storetype", "PKCS12", "-keystore", ks, "-storepass", "secret").inheritIO().start();
		assertEquals(0, p.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(ks))
		{
			keys.load(in, "secret".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "secret".toCharArray());
		SSLContext serverCtx = SSLContext.getInstance("TLS");
		serverCtx.init(kmf.getKeyManagers(), null, null);
		KeyStore trust = KeyStore.getInstance("PKCS12");
		// load(null, null) creates an empty in-memory store, which then holds only the generated
		// certificate, so the client trusts that peer alone.
		trust.load(null, null);
		trust.setCertificateEntry("peer", keys.getCertificate("peer"));
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext clientCtx = SSLContext.getInstance("TLS");
		clientCtx.init(null, tmf.getTrustManagers(), null);

		// The default SSLContext and System.out are JVM-wide; saving them lets the finally block
		// restore both for other tests even when an assertion fails.
		SSLContext oldDefault = SSLContext.getDefault();
		PrintStream oldOut = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Port 0 lets the system pick a free port, with a backlog of 1, bound to loopback only.
		try (SSLServerSocket server = (SSLServerSocket) serverCtx.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			// Bounds accept to 5 seconds so the server task fails instead of hanging when the
			// client never connects.
			server.setSoTimeout(5000);
			CompletableFuture<String> request = CompletableFuture.supplyAsync(() -> {
				try (SSLSocket s = (SSLSocket) server.accept())
				{
					InputStream in = s.getInputStream();
					StringBuilder head = new StringBuilder();
					// Reads one byte at a time until the blank line that ends the head, so none of
					// the reply is written before the whole request head has arrived.
					while (!head.toString().endsWith("\r\n\r\n"))
						head.append((char) in.read());
					s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 5\r\n\r\nhello".getBytes(StandardCharsets.US_ASCII));
					return head.toString();
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			});
			// Installed only once the server socket exists and just before the client is built, so
			// the client's handshake uses the trust store above.
			SSLContext.setDefault(clientCtx);
			System.setOut(new PrintStream(out, true));
			AsyncNIOHTTPSClient c = new AsyncNIOHTTPSClient("127.0.0.1", server.getLocalPort(), 32, 2048, true, false, false);
			c.init();
			// execute runs on another thread so the test can bound it with the 10-second wait
			// below.
			CompletableFuture<Void> done = CompletableFuture.runAsync(() -> {
				try
				{
					c.get(null).addBasicAuth("u", "p").execute("/status");
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			});
			done.get(10, TimeUnit.SECONDS);
			// The client must send an HTTP/1.0 GET with an Authorization header built from the
			// addBasicAuth arguments and a Connection: close header, and nothing else before the
			// blank line.
			assertEquals("GET /status HTTP/1.0\r\nAuthorization: Basic dTpw\r\nConnection: close\r\n\r\n", request.get(5, TimeUnit.SECONDS));
		}
		finally
		{
			System.setOut(oldOut);
			SSLContext.setDefault(oldDefault);
		}
		// Read only after System.out is restored, so a failing assertion prints to the real
		// console.
		String printed = out.toString();
		assertTrue(printed.contains("handshake success"), printed);
		assertTrue(printed.contains("HTTP/1.0 200 OK\r\nContent-Length: 5\r\n\r\nhello"), printed);
	}
}
