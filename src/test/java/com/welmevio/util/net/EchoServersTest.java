/*
 * Starts the TCP, keep-alive and URL echo servers from their main methods on free loopback ports
 * and checks that what a client sends appears on the captured System.out. The static helpers
 * freePort, startDaemon and connect are also used by the other net tests. Each test swaps
 * System.out before it runs and restores it after, and the whole class runs with System.in
 * replaced by an empty pipe. Servers keep running on daemon threads after their test ends.
 */
package com.welmevio.util.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * P1-P3: the echo servers started from their mains print what a client on 127.0.0.1 sent.
 */
class EchoServersTest
{
	/**
	 * Per-test capture buffer whose text the helpers poll.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private PrintStream oldOut;

	private static InputStream realIn;

	/** TCPEchoServer's console thread reads System.in: it gets a pipe that stays empty, not the test runner's. */
	@BeforeAll
	static void emptyConsole() throws Exception
	{
		realIn = System.in;
		System.setIn(new PipedInputStream(new PipedOutputStream()));
	}

	@AfterAll
	static void restoreConsole()
	{
		System.setIn(realIn);
	}

	@BeforeEach
	void captureOut()
	{
		oldOut = System.out;
		System.setOut(new PrintStream(out, true));
	}

	@AfterEach
	void restoreOut()
	{
		System.setOut(oldOut);
	}

	/**
	 * Opens and closes a server socket on port 0 to learn a free port number for a server to bind
	 * afterwards.
	 */
	static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			return s.getLocalPort();
		}
	}

	/**
	 * Daemon threads let the test JVM exit even though the servers never stop.
	 */
	static void startDaemon(Runnable r)
	{
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Returns the port at once, before the server may be listening; connect absorbs that by
	 * retrying.
	 */
	static int startTCPEchoServer() throws Exception
	{
		int port = freePort();
		startDaemon(() -> {
			try
			{
				TCPEchoServer.main(new String[] { "" + port, "true" });
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		});
		return port;
	}

	static Socket connect(int port) throws Exception
	{
		// Retries a refused connection every 100 ms and rethrows on the 52nd failure, after about
		// five seconds.
		for (int i = 0; ; i++)
		{
			try
			{
				return new Socket(InetAddress.getLoopbackAddress(), port);
			}
			catch (java.net.ConnectException e)
			{
				if (i > 50)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	private void awaitOutput(String text) throws Exception
	{
		// Polls 50 times, 100 ms apart, then asserts with the whole output as the failure message.
		for (int i = 0; i < 50 && !out.toString().contains(text); i++)
			Thread.sleep(100);
		assertTrue(out.toString().contains(text), out.toString());
	}

	private static void send(int port, String text) throws Exception
	{
		// Closing the socket after the write is what lets the server report that the client
		// closed.
		try (Socket s = connect(port))
		{
			s.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	@Test
	void tcpEchoServerPrintsWhatTheClientSent() throws Exception
	{
		int port = startTCPEchoServer();
		send(port, "hello echo");
		awaitOutput("hello echo");
		awaitOutput("Socket closed from client");
	}

	@Test
	void tcpEchoServerServesTheNextClientAfterOneResets() throws Exception
	{
		int port = startTCPEchoServer();
		try (Socket s = connect(port))
		{
			s.getOutputStream().write("first".getBytes(StandardCharsets.UTF_8));
			awaitOutput("first");
			// closing with a zero linger sends a reset
			s.setSoLinger(true, 0);
		}
		// After the reset the server must still accept and serve the next client.
		send(port, "after reset");
		awaitOutput("after reset");
	}

	@Test
	void tcpEchoServerSendsConsoleLinesToTheCurrentClient() throws Exception
	{
		// a pipe, like System.in, whose blocked read an interrupt does not end
		Process console = new ProcessBuilder("cat").start();
		// cat copies what the test writes to its input onto its output, which becomes System.in
		// for the server's console thread.
		InputStream oldIn = System.in;
		System.setIn(console.getInputStream());
		try
		{
			int port = startTCPEchoServer();
			send(port, "first client");
			// The first client is gone before the second connects, so the console line must reach
			// the second, current client.
			awaitOutput("Socket closed from client");
			try (Socket s = connect(port))
			{
				s.getOutputStream().write("second client".getBytes(StandardCharsets.UTF_8));
				awaitOutput("second client");
				console.getOutputStream().write("to second\n".getBytes(StandardCharsets.UTF_8));
				console.getOutputStream().flush();
				s.setSoTimeout(5000);
				// "to second" is 9 bytes; readNBytes waits for them under the 5 s read timeout.
				assertEquals("to second", new String(s.getInputStream().readNBytes(9), StandardCharsets.UTF_8));
			}
		}
		finally
		{
			// Restores System.in and ends cat whether or not the test passed.
			System.setIn(oldIn);
			console.destroy();
		}
	}

	@Test
	void keepAliveServerServesTheNextClientAfterOneCloses() throws Exception
	{
		int port = freePort();
		startDaemon(() -> {
			try
			{
				TCPKeepAliveEchoServer.main(new String[] { "" + port, "true" });
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		});
		send(port, "first client");
		awaitOutput("first client");
		send(port, "second client");
		awaitOutput("second client");
	}

	@Test
	void urlEchoServerAnswersOkUnderItsContextAnd404Elsewhere() throws Exception
	{
		int port = freePort();
		// main is called on the test thread and has to return once the server is started.
		URLEchoServer.main(new String[] { "echo", "" + port });
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/echo").openConnection();
		c.setDoOutput(true);
		try (OutputStream os = c.getOutputStream())
		{
			os.write("posted body".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream())
		{
			assertEquals("<html><body>OK</body></html>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		// The posted body shows up on System.out; a path other than /echo gets 404.
		awaitOutput("posted body");
		HttpURLConnection other = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/other").openConnection();
		assertEquals(404, other.getResponseCode());
	}
}
