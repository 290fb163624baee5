/*
 * Starts TCPEchoClient and SendFile from their main methods against a ServerSocket on a free
 * loopback port and checks what each side saw. The echo client runs on a daemon thread, and its
 * console output is captured from System.out, which is restored in finally. In the file test a
 * separate thread reads until the sender closes.
 */
package com.welmevio.util.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * P6, P7: TCPEchoClient and SendFile started from their mains against a peer on 127.0.0.1.
 */
class ClientsTest
{
	@Test
	void tcpEchoClientDialsTheGivenPortAndPrintsEachFramedMessage() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream oldOut = System.out;
		try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			System.setOut(new PrintStream(out, true));
			EchoServersTest.startDaemon(() -> {
				try
				{
					TCPEchoClient.main(new String[] { "-h", "127.0.0.1", "-p", "" + peer.getLocalPort(), "-d" });
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			});
			peer.setSoTimeout(5000);
			Socket s = peer.accept();
			// The framed message declares Content-Length 12, the length of "<m>hello</m>"; the
			// second header has an empty length and is followed by "unframed", 8 bytes, which the
			// client is expected to print with that length, and the leading noise precedes any
			// header.
			s.getOutputStream().write(("noise\r\nADVANNET/1.0\r\nContent-Length: 12\r\nContent-Type: text\r\n\r\n<m>hello</m>"
				+ "ADVANNET/1.0\r\nContent-Length:\r\n\r\n\r\nunframed").getBytes(StandardCharsets.UTF_8));
			// Polls up to 50 times, 100 ms apart, until the 8-byte message has been printed.
			for (int i = 0; i < 50 && !out.toString().contains("8 bytes length"); i++)
				Thread.sleep(100);
			s.close();
		}
		finally
		{
			System.setOut(oldOut);
		}
		String printed = out.toString();
		assertTrue(printed.contains("]: 12 bytes length") && printed.contains("<m>hello</m>"), printed);
		assertTrue(printed.contains("]: 8 bytes length") && printed.contains("unframed"), printed);
	}

	@Test
	void sendFileDeliversTheWholeFile(@TempDir Path dir) throws Exception
	{
		// The ñ takes two bytes in UTF-8, so the content is compared as bytes, not as text.
		byte[] content = "line one\nline two ñ\n".repeat(500).getBytes(StandardCharsets.UTF_8);
		Path file = Files.write(dir.resolve("msg.txt"), content);
		try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			// readAllBytes returns only at end of stream, so the future completes once SendFile
			// closes its connection; get waits at most 5 s.
			CompletableFuture<byte[]> received = CompletableFuture.supplyAsync(() -> {
				try (Socket s = peer.accept())
				{
					return s.getInputStream().readAllBytes();
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			});
			SendFile.main(new String[] { "-f", file.toString(), "-a", "127.0.0.1", "-p", "" + peer.getLocalPort() });
			assertArrayEquals(content, received.get(5, TimeUnit.SECONDS));
		}
	}
}
