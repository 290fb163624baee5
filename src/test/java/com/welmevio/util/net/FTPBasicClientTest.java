/*
 * Runs FTPBasicClient against an FTP server expected on port 21 of the loopback address and skips
 * the class when none accepts a connection. One test appends to a remote file twice with a
 * disconnect in between, checks the content by reading the same path from the local disk, and
 * deletes it; the other expects a refused login to fail connect.
 */
package com.welmevio.util.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * P8: FTPBasicClient against the local FTP server .ci/run starts (127.0.0.1:21, user ftpuser with
 * the password main uses).
 */
class FTPBasicClientTest
{
	private static final InetAddress LOCAL = InetAddress.getLoopbackAddress();

	@BeforeAll
	static void serverRuns()
	{
		// A bare connect probe: the socket closes at once and only a failure matters.
		try (Socket s = new Socket(LOCAL, 21))
		{
		}
		catch (IOException e)
		{
			Assumptions.abort("no FTP server on 127.0.0.1:21");
		}
	}

	private static FTPBasicClient client(String password)
	{
		return new FTPBasicClient.Builder(LOCAL).setUsername("ftpuser").setPassword(password.toCharArray())
			.setConnectionTimeout(2000).setTimeout(6000).buildClient();
	}

	@Test
	void appendsThenDeletesAFile() throws Exception
	{
		FTPBasicClient c = client("CHANGE_ME");
		// The process id keeps file names of parallel runs apart; the first delete clears any
		// leftover, and its result is ignored.
		String remote = "/home/ftpuser/test_clientftp_" + ProcessHandle.current().pid() + ".txt";
		c.deleteFile(remote);
		assertTrue(c.appendFile(remote, new ByteArrayInputStream("one ".getBytes(StandardCharsets.UTF_8))));
		c.disconnect();
		// the next call connects again by itself
		assertTrue(c.appendFile(remote, new ByteArrayInputStream("two".getBytes(StandardCharsets.UTF_8))));
		assertTrue(c.isConnected());
		// The server shares this machine's file system, so the remote path is read directly.
		assertEquals("one two", Files.readString(Path.of(remote)));
		assertTrue(c.deleteFile(remote));
		// A second delete of the file that is already gone reports false.
		assertFalse(c.deleteFile(remote));
		assertFalse(Files.exists(Path.of(remote)));
		c.disconnect();
	}

	@Test
	void aRefusedLoginFailsTheConnect()
	{
		// the server answers a wrong password only after a delay of a few seconds
		FTPBasicClient c = client("wrong");
		IOException e = assertThrows(IOException.class, c::connect);
		// The refused login surfaces as an IOException with the message "CONNECTION FAILED", and
		// the client stays disconnected.
		assertEquals("CONNECTION FAILED", e.getMessage());
		assertFalse(c.isConnected());
	}
}
