/*
 * Runs TestADRDCommands.main against a one-connection loopback server, which reads as many bytes
 * as TestADRDCommands.VERSION holds, answers with seven fixed bytes and hands the received bytes
 * back through a future. Standard output is swapped for a buffer while main runs and restored in
 * finally, and the captured text must show the reply's length and its bytes in lowercase hex.
 */
package com.welmevio.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * P12: the reader probe sends VERSION to a loopback peer and prints the peer's reply in hex.
 */
class TestADRDCommandsTest
{
	@Test
	void sendsVersionAndPrintsTheReply() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream oldOut = System.out;
		try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			// Runs on another thread so accept does not block main's connect.
			CompletableFuture<byte[]> request = CompletableFuture.supplyAsync(() -> {
				try (Socket s = peer.accept())
				{
					byte[] bb = s.getInputStream().readNBytes(TestADRDCommands.VERSION.length);
					s.getOutputStream().write(new byte[] { (byte) 0xff, 0x02, 0x03, 0x00, 0x0a, 0x1b, (byte) 0xc2 });
					return bb;
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			});
			System.setOut(new PrintStream(out, true));
			// Arguments are host, port and "2000".
			TestADRDCommands.main(new String[] { "127.0.0.1", "" + peer.getLocalPort(), "2000" });
			// main must have sent exactly VERSION; waits at most 5 seconds for the server side.
			assertArrayEquals(TestADRDCommands.VERSION, request.get(5, TimeUnit.SECONDS));
		}
		finally
		{
			System.setOut(oldOut);
		}
		// "[7]" is the byte count; each byte prints as two hex digits followed by a space.
		assertTrue(out.toString().contains("Response[7] ff 02 03 00 0a 1b c2 "), out.toString());
	}
}
