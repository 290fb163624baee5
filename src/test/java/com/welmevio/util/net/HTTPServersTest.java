/*
 * Starts HTTPEchoServer and HTTPAuthServer from their main methods on a free port and sends
 * requests through HttpURLConnection. startMain swaps System.in for an empty stream so main
 * reaches end of input, waits until the thread sleeps, then restores the old System.in. request
 * only prepares a connection; it is sent when its response code or body is first read.
 */
package com.welmevio.util.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

/**
 * P4, P5: the NanoHTTPD servers started from their mains (with standard input at its end) answer
 * requests on 127.0.0.1.
 */
class HTTPServersTest
{
	/**
	 * Fails the test if the main thread has not reached TIMED_WAITING after about five seconds of
	 * polling every 100 ms.
	 */
	private static int startMain(Consumer<String[]> main) throws Exception
	{
		int port = EchoServersTest.freePort();
		InputStream oldIn = System.in;
		System.setIn(new ByteArrayInputStream(new byte[0]));
		Thread t = new Thread(() -> main.accept(new String[] { "" + port }));
		t.setDaemon(true);
		t.start();
		try
		{
			// at the end of standard input main sleeps instead of spinning
			for (int i = 0; i < 50 && t.getState() != Thread.State.TIMED_WAITING; i++)
				Thread.sleep(100);
			assertEquals(Thread.State.TIMED_WAITING, t.getState());
		}
		finally
		{
			System.setIn(oldIn);
		}
		return port;
	}

	private static HttpURLConnection request(int port, String method, String path, String authorization) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setRequestMethod(method);
		if (authorization != null)
			c.setRequestProperty("Authorization", authorization);
		return c;
	}

	private static String body(HttpURLConnection c) throws Exception
	{
		// HttpURLConnection's getInputStream throws for error status codes, so those bodies are
		// read from the error stream.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	void echoServerHandsOutTokensAndServesItsPages() throws Exception
	{
		int port = startMain(HTTPEchoServer::main);
		HttpURLConnection auth = request(port, "POST", "/authentication.api/auth/startSession", null);
		assertEquals(200, auth.getResponseCode());
		// A session token is 24 uppercase hex characters.
		assertTrue(body(auth).matches("[0-9A-F]{24}"));
		HttpURLConnection form = request(port, "GET", "/FORM", null);
		assertTrue(body(form).contains("<form method='post'"));
		assertTrue(body(request(port, "GET", "/api/check_url", null)).contains("\"currentaccesspwd\": \"61626364\""));
		assertTrue(body(request(port, "GET", "/anything", null)).contains("Hello, this is the server"));
	}

	@Test
	void authServerRefusesThenIssuesAKeyThenAcceptsOnlyThatKey() throws Exception
	{
		int port = startMain(HTTPAuthServer::main);
		HttpURLConnection refused = request(port, "GET", "/alarms", null);
		assertEquals(403, refused.getResponseCode());
		assertEquals("Invalid token", body(refused));

		String json = body(request(port, "POST", "/api/auth", null));
		assertTrue(json.matches("\\{\"ApiKey\":\"[0-9a-f]{32}\"\\}"), json);
		// The prefix {"ApiKey":" is 11 characters long, so 11 to 43 cuts out the 32-character key.
		String key = json.substring(11, 43);

		HttpURLConnection ok = request(port, "GET", "/alarms", key);
		assertEquals(200, ok.getResponseCode());
		// Either body, ALARM or NO ALARM, is accepted.
		assertTrue(body(ok).matches("(NO )?ALARM"));
		// Changing only the first character of the key gets 403, so only the issued key passes.
		assertEquals(403, request(port, "GET", "/alarms", "x" + key.substring(1)).getResponseCode());
		// a GET to the auth path is no auth request
		assertEquals(403, request(port, "GET", "/api/auth", null).getResponseCode());
	}
}
