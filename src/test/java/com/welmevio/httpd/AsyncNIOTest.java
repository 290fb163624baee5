/*
 * Tests AsyncNIOServer and AsyncNIO2HTTPClient against each other on a fixed loopback port shared
 * by every test: the server is built once with a 1024-byte buffer and handlers for several paths,
 * and one client is reused. Handler answers come back as HTTP/1.1 status, reason, body and
 * headers, including 401, a 404 with a JSON error body for an unregistered path, and 500 when a
 * handler throws. Raw-socket tests check that a request split across writes or exactly filling the
 * buffer is still answered; separate loopback peers check the client's request head and its error
 * path for a reply that is not HTTP, and the client's main must print an answer.
 */
package com.welmevio.httpd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * P9, P10: AsyncNIOServer's handlers answer AsyncNIO2HTTPClient on 127.0.0.1.
 */
class AsyncNIOTest
{
	private static AsyncNIOServer server;
	private static AsyncNIO2HTTPClient client;
	private static int port;

	@BeforeAll
	static void start() throws Exception
	{
		// the port AsyncNIO2HTTPClient.main asks
		port = 8080;
		// The 1024-byte buffer set here is the size the buffer-filling test below builds its
		// request to.
		server = new AsyncNIOServer.Builder(port).backlog(32).nioBuffSize(1024).createServer();
		// Echoes the trimmed Authorization header back as X-Auth, so the test can see what the
		// client sent.
		server.registerCallHandler("/alarms/1", t -> {
			t.getResponse().getOutputStream().write("true".getBytes());
			t.getResponse().addHeader("Content-Length", 4);
			t.getResponse().addHeader("X-Auth", t.getRequest().getHeader("Authorization").trim());
		});
		// Path with a long id, used by the split and buffer-filling raw requests.
		server.registerCallHandler("/alarms/000000000000000000000001", t -> {
			t.getResponse().getOutputStream().write("true".getBytes());
			t.getResponse().addHeader("Content-Length", 4);
		});
		// Sets only the status; the test expects the reason Unauthorized, so the server supplies
		// the reason text itself.
		server.registerCallHandler("/locked", t -> t.getResponse().setStatus(401));
		// A handler that throws; the client is expected to get status 500 for it.
		server.registerCallHandler("/broken", t -> {
			throw new IllegalStateException("broken handler");
		});
		// registerHandler returns the entire raw response bytes, head included, unlike the call
		// handlers, which fill a response object.
		server.registerHandler("/raw", req -> "HTTP/1.0 200 OK\r\nContent-Length: 3\r\n\r\nraw".getBytes());
		server.execute();
		client = new AsyncNIO2HTTPClient("127.0.0.1", port, 1024, true, false, false);
		client.init();
	}

	@AfterAll
	static void stop() throws Exception
	{
		client.shutdown();
		server.destroy();
	}

	/**
	 * Turns the callback-based client into a blocking call: onComplete and onError settle a future
	 * that is awaited at most 5 seconds, so a lost callback fails with a timeout instead of
	 * hanging. Every request carries the same basic-auth credentials.
	 */
	private static AsyncNIO2HTTPClient.HttpResponse get(String path) throws Exception
	{
		CompletableFuture<AsyncNIO2HTTPClient.HttpResponse> f = new CompletableFuture<>();
		client.get(path, new AsyncNIO2HTTPClient.RequestCompletionHandler() {
			public void onConnected()
			{
			}

			public void onComplete(AsyncNIO2HTTPClient.HttpResponse response)
			{
				f.complete(response);
			}

			public void onError(Throwable error)
			{
				f.completeExceptionally(error);
			}
		}).addBasicAuth("user", "pass").execute();
		return f.get(5, TimeUnit.SECONDS);
	}

	@Test
	void handlersAnswerTheClient() throws Exception
	{
		AsyncNIO2HTTPClient.HttpResponse r = get("/alarms/1");
		assertEquals(200, r.getStatus());
		// The server answers HTTP/1.1 even though the client's requests are HTTP/1.0, as the head
		// checked in theRequestHeadEndsWithAnEmptyLine shows.
		assertEquals("HTTP/1.1", r.getVersion());
		assertEquals("OK", r.getReason());
		assertEquals("true", new String(r.getMessageBody()));
		assertEquals("Basic dXNlcjpwYXNz", r.getHeader("X-Auth"));

		assertEquals("raw", new String(get("/raw").getMessageBody()));
		AsyncNIO2HTTPClient.HttpResponse locked = get("/locked");
		assertEquals(401, locked.getStatus());
		assertEquals("Unauthorized", locked.getReason());
		AsyncNIO2HTTPClient.HttpResponse missing = get("/nothing");
		assertEquals(404, missing.getStatus());
		assertEquals("{\"error\":\"not found\"}", new String(missing.getMessageBody()));
		assertEquals(500, get("/broken").getStatus());
	}

	/** Sends the parts 100 ms apart on one connection and returns the whole answer. */
	private static String sendInParts(String... parts) throws Exception
	{
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port))
		{
			s.setSoTimeout(5000);
			for (String part : parts)
			{
				s.getOutputStream().write(part.getBytes(StandardCharsets.US_ASCII));
				Thread.sleep(100);
			}
			// readAllBytes blocks until the server closes the connection; the 5-second socket
			// timeout bounds that wait.
			return new String(s.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
		}
	}

	@Test
	void aRequestSplitOrFillingTheBufferIsAnswered() throws Exception
	{
		// The first write is 16 bytes and cuts the path in the middle, so the server must keep it
		// and join the second write before parsing.
		assertTrue(sendInParts("GET /alarms/0000", "00000000000000000001 HTTP/1.0\r\n\r\n").startsWith("HTTP/1.1 200"));
		// This head is 54 bytes, so the padding is 1024 - 54 - 4 = 966 x's and, with the closing
		// CRLF CRLF, the request is exactly 1024 bytes.
		String head = "GET /alarms/000000000000000000000001 HTTP/1.0\r\nX-Pad: ";
		// exactly the 1024 bytes of the server's buffer
		assertTrue(sendInParts(head + "x".repeat(1024 - head.length() - 4) + "\r\n\r\n").startsWith("HTTP/1.1 200"));
	}

	@Test
	void theRequestHeadEndsWithAnEmptyLine() throws Exception
	{
		// A plain ServerSocket serves as the peer so the exact bytes the client writes can be
		// read.
		try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			AsyncNIO2HTTPClient c = new AsyncNIO2HTTPClient("127.0.0.1", peer.getLocalPort(), 1024, true, false, false);
			c.init();
			// execute is called before accept; the connection waits in the backlog of 1 until
			// accept below takes it.
			c.get("/a", null).addBasicAuth("u", "p").execute();
			peer.setSoTimeout(5000);
			try (Socket s = peer.accept())
			{
				s.setSoTimeout(5000);
				InputStream in = s.getInputStream();
				StringBuilder head = new StringBuilder();
				while (!head.toString().endsWith("\r\n\r\n"))
					head.append((char) in.read());
				// Unlike the HTTPS client's head, this one carries no Connection header.
				assertEquals("GET /a HTTP/1.0\r\nAuthorization: Basic dTpw\r\n\r\n", head.toString());
				OutputStream os = s.getOutputStream();
				os.write("HTTP/1.0 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			}
			c.shutdown();
		}
	}

	@Test
	void aResponseWithoutAHeadReachesOnError() throws Exception
	{
		try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			AsyncNIO2HTTPClient c = new AsyncNIO2HTTPClient("127.0.0.1", peer.getLocalPort(), 1024, true, false, false);
			c.init();
			CompletableFuture<Throwable> error = new CompletableFuture<>();
			c.get("/a", new AsyncNIO2HTTPClient.RequestCompletionHandler() {
				public void onConnected()
				{
				}

				public void onComplete(AsyncNIO2HTTPClient.HttpResponse response)
				{
					// A response would also settle the future, with null, so the instanceof
					// assertion below fails at once instead of waiting for a timeout.
					error.complete(null);
				}

				public void onError(Throwable e)
				{
					error.complete(e);
				}
			}).execute();
			peer.setSoTimeout(5000);
			try (Socket s = peer.accept())
			{
				// Bytes that are not an HTTP status line, then the socket closes; the client must
				// report an AsyncNIOServer.HttpFormatException through onError.
				s.getOutputStream().write("garbage".getBytes(StandardCharsets.US_ASCII));
			}
			assertTrue(error.get(5, TimeUnit.SECONDS) instanceof AsyncNIOServer.HttpFormatException);
			c.shutdown();
		}
	}

	@Test
	void theClientProgramPrintsTheAnswers() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try
		{
			// main targets port 8080, where the server from start is listening; its printed output
			// must contain "200 true".
			AsyncNIO2HTTPClient.main(new String[0]);
		}
		finally
		{
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("200 true"), printed.toString());
	}
}
