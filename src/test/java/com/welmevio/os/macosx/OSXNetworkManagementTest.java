/*
 * Feeds a captured system_profiler plist to OSXNetworkManagement through its test reader method
 * and checks the settings derived for one interface. The instance comes from the class factory
 * with no other configuration.
 */
package com.welmevio.os.macosx;

import static org.junit.jupiter.api.Assertions.*;

import com.welmevio.util.net.NetworkSettings;

import java.io.StringReader;
import java.net.InetAddress;
import java.util.Map;

import net.dramerio.util.ClassFactoryManager;

import org.junit.jupiter.api.Test;

/** The system_profiler plist parser on captured text. */
class OSXNetworkManagementTest {

	@Test
	void plistGivesTheInterfaces() throws Exception {
		// One item under _items, for interface en0, with its IPv4 dict.
		String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<array>\n<dict>\n"
				+ "<key>_items</key>\n<array>\n<dict>\n"
				+ "<key>_name</key>\n<string>Built-in</string>\n"
				+ "<key>interface</key>\n<string>en0</string>\n"
				+ "<key>type</key>\n<string>Wired</string>\n"
				+ "<key>IPv4</key>\n<dict>\n"
				+ "<key>Addresses</key>\n<array>\n<string>192.0.2.30</string>\n</array>\n"
				+ "<key>ConfigMethod</key>\n<string>DHCP</string>\n"
				+ "<key>Router</key>\n<string>192.0.2.1</string>\n"
				+ "<key>SubnetMasks</key>\n<array>\n<string>255.255.255.0</string>\n</array>\n"
				+ "</dict>\n</dict>\n</array>\n</dict>\n</array>\n</plist>\n";
		OSXNetworkManagement nm = (OSXNetworkManagement) ClassFactoryManager.getGlobal().getInstance(
				Map.of("class", OSXNetworkManagement.class.getName()));
		// Parses the plist from the reader instead of running a command.
		nm.test(new StringReader(plist));

		NetworkSettings en0 = nm.getSettings("en0");
		// The description joins _name and type as "name (type)".
		assertEquals("Built-in (Wired)", en0.getDesc());
		// ConfigMethod DHCP gives the DHCP type.
		assertEquals(NetworkSettings.Type.DHCP, en0.getType());
		// The address and mask are the first elements of their arrays, and Router gives the
		// gateway.
		assertEquals(InetAddress.getByName("192.0.2.30"), en0.getAddress());
		assertEquals(InetAddress.getByName("255.255.255.0"), en0.getMask());
		assertEquals(InetAddress.getByName("192.0.2.1"), en0.getGateway());
		assertTrue(en0.isActive());
	}
}
