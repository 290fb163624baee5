/*
 * Builds LinuxNetworkManagement instances from maps whose command entries cat recorded text files,
 * so parsing and apply run without touching the host's network. The first test checks what is
 * parsed. The others run apply on a background thread and poll the file it writes or the command
 * log it appends to. settings and write build the inputs, and await reads the result.
 */
package com.welmevio.os.linux;

import static org.junit.jupiter.api.Assertions.*;

import com.welmevio.os.OSManager;
import com.welmevio.os.spec.NetworkManagement;
import com.welmevio.util.impl.net.DummyNetworkInterface;
import com.welmevio.util.net.NetworkSettings;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.dramerio.util.ClassFactoryManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Devices read from recorded ifconfig, interfaces, route and resolv.conf output. */
class LinuxNetworkManagementTest {

	@Test
	void devicesFromRecordedOutput(@TempDir Path dir) throws Exception {
		Map<String, Object> m = new HashMap<>();
		// The "class" key picks the type the class factory builds; the other keys replace its
		// commands.
		m.put("class", LinuxNetworkManagement.class.getName());
		m.put("ifaceCommand", "cat " + write(dir, "ifconfig",
				"eth0: flags=4163<UP,BROADCAST,RUNNING,MULTICAST>  mtu 1500\n"
				+ "        inet 192.0.2.10  netmask 255.255.255.0  broadcast 192.0.2.255\n"
				+ "        ether 00:11:22:33:44:55  txqueuelen 1000  (Ethernet)\n\n"
				+ "docker0: flags=4099<UP,BROADCAST,MULTICAST>  mtu 1500\n"
				+ "        inet 172.17.0.1  netmask 255.255.0.0  broadcast 172.17.255.255\n\n"
				+ "lo: flags=73<UP,LOOPBACK,RUNNING>  mtu 65536\n"
				+ "        inet 127.0.0.1  netmask 255.0.0.0\n\n"));
		m.put("catInterfacesCommand", "cat " + write(dir, "interfaces", "# auto\niface eth0 inet static\n"));
		m.put("routeCommand", "cat " + write(dir, "route", "Kernel IP routing table\n"
				+ "Destination     Gateway         Genmask         Flags Metric Ref    Use Iface\n"
				+ "0.0.0.0         192.0.2.1       0.0.0.0         UG    100    0        0 eth0\n"
				+ "192.0.2.0       0.0.0.0         255.255.255.0   U     100    0        0 eth0\n"));
		m.put("catDNSCommand", "cat " + write(dir, "resolv", "# dns\nnameserver 192.0.2.53\n"));
		// docker0 matches this entry and is left out of the devices.
		m.put("blockedInterfaces", "docker");
		LinuxNetworkManagement nm = (LinuxNetworkManagement) ClassFactoryManager.getGlobal().getInstance(m);

		assertEquals(Set.of("eth0", "lo"), nm.getDevices());
		// The address and mask come from ifconfig, the gateway from eth0's default route line, the
		// static type from the interfaces file, and the DNS server from resolv.conf.
		NetworkSettings eth0 = nm.getSettings("eth0");
		assertEquals(InetAddress.getByName("192.0.2.10"), eth0.getAddress());
		assertEquals(InetAddress.getByName("255.255.255.0"), eth0.getMask());
		assertEquals(InetAddress.getByName("192.0.2.1"), eth0.getGateway());
		assertEquals(NetworkSettings.Type.STATIC, eth0.getType());
		assertTrue(eth0.getDNSs().contains(InetAddress.getByName("192.0.2.53")));
		// lo gets no DNS servers here.
		assertTrue(nm.getSettings("lo").getDNSs() == null || nm.getSettings("lo").getDNSs().isEmpty());
		assertSame(eth0, nm.getSettingsForNetwork(InetAddress.getByName("192.0.2.99")));
	}

	/** Through the shipped alias (dry run): the static template renders and resolv.conf gets the DNS. */
	@Test
	void dryApplyWritesResolvConf() throws Exception {
		NetworkManagement nm = OSManager.getGlobal().getNetworkManager();
		// This is the path used by the shipped configuration. It is deleted first so a file left
		// by an earlier run can't satisfy the wait.
		File resolv = new File("/tmp/welmevio-resolv.conf");
		resolv.delete();
		applyInBackground(nm, settings("lo", "127.0.0.1", "255.0.0.0"));
		// The file is replaced, not appended to: it holds just the header line and the one DNS
		// server.
		assertEquals("# Created automatically by Welmevio\nnameserver 192.0.2.53\n", await(resolv, "192.0.2.53\n"));
	}

	/** wlan0 (with its alias wlan0:1) is applied, not eth0. */
	@Test
	void applyNamesTheAppliedDevice(@TempDir Path dir) throws Exception {
		// Each interface command below appends to this log, recording the order in which apply ran
		// them.
		String log = dir.resolve("log") + "";
		Map<String, Object> m = new HashMap<>();
		m.put("class", LinuxNetworkManagement.class.getName());
		m.put("ifaceCommand", "cat " + write(dir, "ifconfig",
				"eth0: flags=4163<UP>  mtu 1500\n        inet 192.0.2.10  netmask 255.255.255.0  broadcast 192.0.2.255\n\n"
				+ "wlan0: flags=4163<UP>  mtu 1500\n        inet 198.51.100.10  netmask 255.255.255.0  broadcast 198.51.100.255\n\n"
				+ "wlan0:1: flags=4163<UP>  mtu 1500\n        inet 198.51.100.11  netmask 255.255.255.0  broadcast 198.51.100.255\n\n"));
		m.put("catInterfacesCommand", "cat " + write(dir, "interfaces", "iface wlan0 inet dhcp\n"));
		m.put("routeCommand", "cat " + write(dir, "route", "Destination Gateway Genmask Flags Iface\n0.0.0.0 192.0.2.1 0.0.0.0 UG eth0\n"));
		// true prints nothing, so no DNS servers are read.
		m.put("catDNSCommand", "true");
		m.put("stopInterface", "echo down ${iface} >> " + log);
		m.put("startInterface", "echo up ${iface} >> " + log);
		m.put("removeIP", "echo del ${oldip} ${iface} >> " + log);
		m.put("copyCommand", "cp ${source} " + dir.resolve("applied"));
		m.put("resolvConfFile", dir.resolve("resolv.conf") + "");
		LinuxNetworkManagement nm = (LinuxNetworkManagement) ClassFactoryManager.getGlobal().getInstance(m);
		applyInBackground(nm, settings("wlan0", "198.51.100.20", "255.255.255.0"));
		// The alias goes down first, then the old address is removed from wlan0, then wlan0 is
		// restarted; eth0 never appears. The wait ends at "up ", so it doesn't wait for the
		// delayed restart.
		assertEquals("down wlan0:1\ndel 198.51.100.10 wlan0\ndown wlan0\nup wlan0\n", await(new File(log), "up "));
		String applied = Files.readString(dir.resolve("applied"));
		// The copied file is the rendered interfaces template carrying the new static address.
		assertTrue(applied.contains("iface wlan0 inet static") && applied.contains("address 198.51.100.20"), applied);
	}

	/** apply() waits 10 s before it restarts derived interfaces; what it writes before that is read. */
	static void applyInBackground(NetworkManagement nm, NetworkSettings s) {
		// The thread is a daemon so the pending apply can't keep the JVM running after the tests
		// end.
		Thread t = new Thread(() -> nm.apply(s));
		t.setDaemon(true);
		t.start();
	}

	static NetworkSettings settings(String name, String address, String mask) throws Exception {
		DummyNetworkInterface s = new DummyNetworkInterface();
		s.setName(name);
		s.setType(NetworkSettings.Type.STATIC);
		s.setAddress(InetAddress.getByName(address));
		s.setMask(InetAddress.getByName(mask));
		s.addDNS(InetAddress.getByName("192.0.2.53"));
		s.setActive(true);
		return s;
	}

	/** The file's text once it holds part, waiting up to 5 s. */
	static String await(File f, String part) throws Exception {
		// 100 polls of 50 ms give the 5 s bound.
		for (int i = 0; i < 100 && !(f.exists() && Files.readString(f.toPath()).contains(part)); i++) {
			Thread.sleep(50);
		}
		// Returns null if the file never appeared; otherwise returns its text, whether or not it
		// contains part.
		return f.exists() ? Files.readString(f.toPath()) : null;
	}

	static File write(Path dir, String name, String text) throws Exception {
		// Returns the file so its path can be put into a cat command.
		return Files.writeString(dir.resolve(name), text).toFile();
	}
}
