/*
 * Parses a captured ipconfig /all output with WindowsNetworkManagement and checks the settings of
 * both adapters. The same text is written to a file, and a cat of that file is the configured
 * ipCommand. A parse started from the command therefore sees the same adapters as the one started
 * from the reader.
 */
package com.welmevio.os.win;

import static org.junit.jupiter.api.Assertions.*;

import com.welmevio.util.net.NetworkSettings;

import java.io.StringReader;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.dramerio.util.ClassFactoryManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The ipconfig /all parser on captured text. */
class WindowsNetworkManagementTest {

	/**
	 * There are two adapters, and lines end in CRLF. The first has only a disconnected media
	 * state. The second is fully set up, with its second DNS server on an indented continuation
	 * line.
	 */
	static final String IPCONFIG = "\r\nWindows IP Configuration\r\n\r\n"
			+ "   Host Name . . . . . . . . . . . . : pc1\r\n\r\n"
			+ "Ethernet adapter Local Area Connection:\r\n\r\n"
			+ "   Media State . . . . . . . . . . . : Media disconnected\r\n"
			+ "Ethernet adapter LAN 2:\r\n\r\n"
			+ "   Description . . . . . . . . . . . : Intel(R) Ethernet\r\n"
			+ "   Physical Address. . . . . . . . . : 00-11-22-33-44-5F\r\n"
			+ "   DHCP Enabled. . . . . . . . . . . : No\r\n"
			+ "   IPv4 Address. . . . . . . . . . . : 192.0.2.20\r\n"
			+ "   Subnet Mask . . . . . . . . . . . : 255.255.255.0\r\n"
			+ "   Default Gateway . . . . . . . . . : 192.0.2.1\r\n"
			+ "   DNS Servers . . . . . . . . . . . : 192.0.2.53\r\n"
			+ "                                       192.0.2.54\r\n";

	@Test
	void ipconfigOutputGivesTheAdapters(@TempDir Path dir) throws Exception {
		// getDevices() parses again through ipCommand: it prints the same capture.
		Path f = Files.writeString(dir.resolve("ipconfig.txt"), IPCONFIG);
		WindowsNetworkManagement nm = (WindowsNetworkManagement) ClassFactoryManager.getGlobal().getInstance(
				Map.of("class", WindowsNetworkManagement.class.getName(), "ipCommand", "cat " + f));
		nm.test(new StringReader(IPCONFIG));

		// The adapters are named tmp0 and tmp1 in the order they appear; the disconnected one is
		// inactive.
		assertFalse(nm.getSettings("tmp0").isActive());
		NetworkSettings lan = nm.getSettings("tmp1");
		assertTrue(lan.isActive());
		// The description comes back in lower case.
		assertEquals("intel(r) ethernet", lan.getDesc());
		// "DHCP Enabled ... No" gives the static type.
		assertEquals(NetworkSettings.Type.STATIC, lan.getType());
		assertEquals(InetAddress.getByName("192.0.2.20"), lan.getAddress());
		assertEquals(InetAddress.getByName("255.255.255.0"), lan.getMask());
		assertEquals(InetAddress.getByName("192.0.2.1"), lan.getGateway());
		// The dash-separated physical address becomes six bytes.
		assertArrayEquals(new byte[] { 0, 0x11, 0x22, 0x33, 0x44, 0x5f }, lan.getMacAddress());
		// The continuation line adds the second server; copying into a List makes the comparison
		// check order too.
		assertEquals(List.of(InetAddress.getByName("192.0.2.53"), InetAddress.getByName("192.0.2.54")), List.copyOf(lan.getDNSs()));
	}
}
