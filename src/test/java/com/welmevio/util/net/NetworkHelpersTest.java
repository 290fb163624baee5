/*
 * Exercises the network helpers against peers on the loopback address only: a listening server
 * socket for NetworkUtil's port probe, a one-shot UDP peer for UDPutil.sendUnique, and a scripted
 * telnet server for TelnetConversation. Each peer runs on threads started through
 * EchoServersTest.startDaemon and binds to port 0 so the system picks a free port, which the test
 * then hands to the code under test. The telnet peer splits every write into two parts, so the
 * conversation must put together replies that arrive in pieces.
 */
package com.welmevio.util.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dramerio.util.ClassFactoryManager;

import org.junit.jupiter.api.Test;

/**
 * L15: NetworkUtil on the loopback, UDPutil and TelnetConversation against loopback peers.
 */
class NetworkHelpersTest
{
	/**
	 * Loopback address shared by every peer and every call, so no test reaches another host.
	 */
	private static final InetAddress LOCAL = InetAddress.getLoopbackAddress();

	@Test
	void networkUtilOnTheLoopback() throws Exception
	{
		// Port from EchoServersTest.freePort, taken before the server below opens; the later probe
		// expects nothing listening there.
		int closedPort = EchoServersTest.freePort();
		// Backlog 1 is enough since only the probe connects; the port stays open only inside this
		// block.
		try (ServerSocket open = new ServerSocket(0, 1, LOCAL))
		{
			assertTrue(NetworkUtil.isSocketOpened(LOCAL, open.getLocalPort(), 1000));
		}
		// Probed after the open server is closed, against the port from freePort, so the expected
		// false shows the probe reports a failed connect within the given 1000.
		assertFalse(NetworkUtil.isSocketOpened(LOCAL, closedPort, 1000));
		assertTrue(NetworkUtil.isLocalhost("127.0.0.1"));
		assertTrue(NetworkUtil.isHostAddress(LOCAL));
		assertTrue(NetworkUtil.isLoopback(LOCAL));
	}

	/**
	 * Builds a map from alternating key and value arguments: config("a", 1, "b", 2) gives {a=1,
	 * b=2}. Keys must be Strings or the cast throws, and an odd argument count throws
	 * ArrayIndexOutOfBoundsException at the last key.
	 */
	private static Map<String, Object> config(Object... kv)
	{
		// A mutable HashMap, so a test can add keys later, as the IGNORE_RESPONSE step does.
		Map<String, Object> m = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	@Test
	void udpSendUniqueReturnsTheReplyOrNullWhenNoneComes() throws Exception
	{
		try (DatagramSocket peer = new DatagramSocket(0, LOCAL))
		{
			// Out port 0, timeout 300 and one retry; the short timeout bounds how long the calls
			// that get no reply wait.
			Map<String, Object> cfg = config(UDPutil.SOCKET_OUT_PORT, 0, UDPutil.SOCKET_TIMEOUT, 300, UDPutil.SEND_RETRIES, 1);
			// The peer thread handles exactly one datagram and then ends, so every later send goes
			// unanswered.
			EchoServersTest.startDaemon(() -> {
				try
				{
					DatagramPacket p = new DatagramPacket(new byte[64], 64);
					peer.receive(p);
					// Echoes the payload with an "ack:" prefix, so "ping" comes back as
					// "ack:ping"; the 64-byte buffer cuts off anything longer.
					byte[] reply = ("ack:" + new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII)).getBytes(StandardCharsets.US_ASCII);
					// Sent to the packet's source address, so the reply reaches whatever socket
					// and port sendUnique sent from.
					peer.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			});
			DatagramPacket r = UDPutil.sendUnique(LOCAL, LOCAL, peer.getLocalPort(), "ping".getBytes(StandardCharsets.US_ASCII), cfg);
			assertEquals("ack:ping", new String(r.getData(), 0, r.getLength(), StandardCharsets.US_ASCII));
			// the peer answers only once
			assertNull(UDPutil.sendUnique(LOCAL, LOCAL, peer.getLocalPort(), "ping".getBytes(StandardCharsets.US_ASCII), cfg));
			// Same map, now with IGNORE_RESPONSE set; with it the call is expected to return null.
			cfg.put(UDPutil.IGNORE_RESPONSE, true);
			assertNull(UDPutil.sendUnique(LOCAL, LOCAL, peer.getLocalPort(), "x".getBytes(StandardCharsets.US_ASCII), cfg));
		}
	}

	/** A telnet peer: a banner, then "OK <line>" for each line it gets; each in two parts 20 ms apart. */
	private static ServerSocket telnetPeer(String banner) throws Exception
	{
		// The accept loop runs on its own thread; closing the returned server makes accept throw,
		// which ends the loop.
		ServerSocket server = new ServerSocket(0, 1, LOCAL);
		EchoServersTest.startDaemon(() -> {
			try
			{
				while (true)
				{
					// Each accepted connection gets its own thread, so the loop goes straight back
					// to accept.
					Socket s = server.accept();
					EchoServersTest.startDaemon(() -> {
						// Try-with-resources on the accepted socket closes it when the line loop
						// ends or fails.
						try (s)
						{
							OutputStream os = s.getOutputStream();
							// Banner and a "login: " prompt are sent before any input is read.
							writeInTwoParts(os, banner + "\r\nlogin: ");
							BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
							// Answers each line until the client closes; readLine takes \n, \r or
							// \r\n as the line end.
							for (String line; (line = in.readLine()) != null;)
								writeInTwoParts(os, "OK " + line + "\r\n");
						}
						catch (Exception e)
						{
							// the conversation closed the connection
						}
					});
				}
			}
			catch (Exception e)
			{
				// the peer is closed
			}
		});
		return server;
	}

	/**
	 * Writes the first three characters, waits 20 ms, then writes the rest, so a reader sees the
	 * text over at least two reads. Text shorter than three characters would throw
	 * StringIndexOutOfBoundsException; every caller here passes longer text.
	 */
	private static void writeInTwoParts(OutputStream os, String text) throws Exception
	{
		os.write(text.substring(0, 3).getBytes(StandardCharsets.US_ASCII));
		Thread.sleep(20);
		os.write(text.substring(3).getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * Newline characters default to "13,10".
	 */
	private static TelnetConversation conversation(int port, String expectedResponse)
	{
		return conversation(port, expectedResponse, "13,10");
	}

	private static TelnetConversation conversation(int port, String expectedResponse, String newLineChars)
	{
		// One command as a config map for the class factory: request "show ${item}" with item
		// required, the expected reply, and definesVersion set.
		Map<String, Object> command = config("class", TelnetConversation.Command.class.getName(), "request", "show ${item}",
			"paramsExist", "item", "expectedResponse", expectedResponse, "definesVersion", "true");
		// Mutable copy of the one-command list.
		List<Object> commands = new ArrayList<>(List.of(command));
		// Built by the global ClassFactoryManager from the "class" key, expecting version "v7"
		// with no default delay.
		TelnetConversation tc = (TelnetConversation) ClassFactoryManager.getGlobal().getInstance(config("class", TelnetConversation.class.getName(),
			"expectedVersion", "v7", "newLineChars", newLineChars, "defaultDelay", "0", "commands", config("command", commands)));
		// Host and port are set on the fields after construction, pointing at the loopback peer.
		tc.host = "127.0.0.1";
		tc.port = port;
		return tc;
	}

	@Test
	void telnetConversationRunsItsCommandsAgainstALoopbackPeer() throws Exception
	{
		try (ServerSocket peer = telnetPeer("Reader v7"))
		{
			TelnetConversation tc = conversation(peer.getLocalPort(), "OK show tags");
			// connect returns the received text, which includes the banner.
			assertTrue(tc.connect().contains("Reader v7"));
			// With item "tags" the request is "show tags"; the peer answers "OK show tags",
			// matching the expected reply, so execute returns TRUE.
			assertEquals(Boolean.TRUE, tc.execute(new HashMap<>(Map.of("item", "tags"))));
		}
		// Each case uses a fresh peer and a fresh conversation.
		try (ServerSocket peer = telnetPeer("Reader v7"))
		{
			// without newLineChars a command still ends its line
			TelnetConversation tc = conversation(peer.getLocalPort(), "OK show tags", null);
			tc.connect();
			assertEquals(Boolean.TRUE, tc.execute(new HashMap<>(Map.of("item", "tags"))));
		}
		try (ServerSocket peer = telnetPeer("Reader v7"))
		{
			TelnetConversation tc = conversation(peer.getLocalPort(), "OK show tags");
			tc.connect();
			// The peer answers "OK show other", which differs from "OK show tags"; as the command
			// defines the version, execute returns INVALID_VERSION.
			assertEquals(TelnetConversation.INVALID_VERSION, tc.execute(new HashMap<>(Map.of("item", "other"))));
		}
		try (ServerSocket peer = telnetPeer("Reader v7"))
		{
			TelnetConversation tc = conversation(peer.getLocalPort(), "OK show tags");
			tc.connect();
			// a required parameter is missing
			assertNull(tc.execute(new HashMap<>()));
		}
		// Banner with "v6" instead of the expected "v7": connect returns null.
		try (ServerSocket peer = telnetPeer("Reader v6"))
		{
			assertNull(conversation(peer.getLocalPort(), "x").connect());
		}
	}
}
