/*
 * Tests the Lantronix tools against devices served by the test itself on 127.0.0.2. A UDP thread
 * answers discovery, master-record get and master-record set packets chosen by byte 3, keeping a
 * 120-byte record so a set can be read back; telnet threads play a MatchPort AR command line that
 * records every line, and a MatchPort BG setup menu that stores a changed address. The tests cover
 * model discovery and record changes over UDP, an interrupted discovery leaving no context,
 * reading, setting and rebooting through the AR command line along with named conversations, and a
 * BG address change read back.
 */
package com.welmevio.lantronix;

import static org.junit.jupiter.api.Assertions.*;

import com.welmevio.util.net.NetworkSettings;
import com.welmevio.util.net.RS232Config;
import com.welmevio.util.net.VersionedTelnetConversation;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import net.dramerio.util.HexStringX;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * P13 against a device stand-in on 127.0.0.2: UDP discovery (0xf6 → 0xf7 with the model),
 * master record get (0xf8 → 0xf9 + 120 bytes) and set (0xfa → 0xfb); a MatchPort AR telnet CLI and
 * a MatchPort BG setup mode.
 */
class LantronixTest {

	static final InetAddress LOCAL = addr("127.0.0.1"), DEVICE = addr("127.0.0.2");

	DatagramSocket udp;
	ServerSocket tcp;
	/**
	 * The device's master record, shared between the UDP thread and the test: a set overwrites its
	 * 120 bytes and a get returns them.
	 */
	final ConfigPacket record = new ConfigPacket();

	void startUdpDevice() throws Exception {
		record.setIP((Inet4Address) DEVICE);
		// Port 0 lets the system choose a free port, which the test reads back.
		udp = new DatagramSocket(new InetSocketAddress(DEVICE, 0));
		new Thread(() -> {
			// One buffer is reused for each packet; only byte 3 and, for a set, bytes 4 to 123 are
			// read from it.
			byte[] b = new byte[512];
			try {
				while (true) {
					DatagramPacket p = new DatagramPacket(b, b.length);
					udp.receive(p);
					byte[] reply;
					// Byte 3 selects the operation: 0xf6 gets a fixed discovery reply, 0xf8 gets
					// 0xf9 followed by the record, and any other value is treated as a set.
					if (b[3] == (byte) 0xf6) {
						reply = HexStringX.getArrayFromHexString("000000f7000001014138");
					} else if (b[3] == (byte) 0xf8) {
						reply = new byte[124];
						reply[3] = (byte) 0xf9;
						System.arraycopy(record.data, 0, reply, 4, 120);
					} else {
						// A set copies bytes 4 to 123 of the request into the record and
						// acknowledges with 0xfb.
						System.arraycopy(b, 4, record.data, 0, 120);
						reply = new byte[] { 0, 0, 0, (byte) 0xfb };
					}
					// Replies to the sender's address, so the tool's own socket receives the
					// answer.
					udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
				}
			} catch (Exception e) {
				// closed
			}
		}).start();
	}

	@AfterEach
	void stop() throws Exception {
		// Closing the sockets makes the blocked receive or accept throw, which ends the device
		// threads.
		if (udp != null) udp.close();
		if (tcp != null) tcp.close();
	}

	@Test
	void discoveryAndMasterRecordOverUdp() throws Exception {
		startUdpDevice();
		int port = udp.getLocalPort();
		// The overridden run reads the discovery reply on the executor's own socket while the
		// executor's context is set, as the LOCAL_ADDRESS check shows.
		Object model = new LantronixDiscovererExecutor(LOCAL, DEVICE, port, true, false) {
			public Object run() throws Exception {
				assertEquals(LOCAL, LantronixContextUtil.getAttribute("LOCAL_ADDRESS"));
				DatagramPacket p = new DatagramPacket(new byte[64], 64);
				getSocket().setSoTimeout(2000);
				getSocket().receive(p);
				return LantronixUtil.getModel(p.getData());
			}
		}.start();
		assertEquals(LantronixUtil.Devices.MATCHPORT_AR, model);
		// Once start returns, the context that run used is gone.
		assertFalse(LantronixContextUtil.hasContext());

		ConfigPacket rec = LantronixUDPUtil.getMasterRecord(LOCAL, DEVICE, port);
		assertEquals(DEVICE, rec.getIP());
		// Changes the IP and the speeds of both RS232 ports, 9600 on port 1 and 38400 on port 2,
		// then reads the record back from the device to check all three were written.
		rec.setIP((Inet4Address) addr("127.0.0.3"));
		rec.setRS232Config(RS232Config.fromParams(9600, null, null, null, null), 1);
		rec.setRS232Config(RS232Config.fromParams(38400, null, null, null, null), 2);
		assertTrue(LantronixUDPUtil.setMasterRecord(LOCAL, DEVICE, port, rec));
		rec = LantronixUDPUtil.getMasterRecord(LOCAL, DEVICE, port);
		assertEquals(addr("127.0.0.3"), rec.getIP());
		assertEquals(9600, rec.getRS232Config(1).speed);
		assertEquals(38400, rec.getRS232Config(2).speed);
	}

	/** A start() interrupted while another holds the socket ends with InterruptedException and no context. */
	@Test
	void interruptedDiscoveryLeavesNoContext() throws Exception {
		// running tells the test the first start is inside run; release lets that run finish.
		CountDownLatch running = new CountDownLatch(1), release = new CountDownLatch(1);
		LantronixDiscovererExecutor ex = new LantronixDiscovererExecutor(LOCAL, DEVICE, freeUdpPort(), false, false) {
			public Object run() throws Exception {
				running.countDown();
				release.await();
				return null;
			}
		};
		Thread holder = new Thread(() -> {
			try {
				ex.start();
			} catch (Exception e) {
				// not expected
			}
		});
		holder.start();
		running.await();
		// The interrupt flag is set before the second start, which must end with
		// InterruptedException; that exception must also clear the flag, or holder.join below
		// would throw.
		Thread.currentThread().interrupt();
		assertThrows(InterruptedException.class, ex::start);
		assertFalse(LantronixContextUtil.hasContext());
		// Lets the holder finish and joins it so its thread does not outlive the test.
		release.countDown();
		holder.join();
	}

	/** Starts the telnet device stand-in on 127.0.0.2, one thread a session. */
	void startTelnetDevice(Consumer<Socket> session) throws Exception {
		// Backlog 5 on the device address; each accepted connection gets its own session thread.
		tcp = new ServerSocket(0, 5, DEVICE);
		new Thread(() -> {
			try {
				while (true) {
					Socket s = tcp.accept();
					new Thread(() -> session.accept(s)).start();
				}
			} catch (Exception e) {
				// closed
			}
		}).start();
	}

	@Test
	void telnetConversations() throws Exception {
		startTelnetDevice(LantronixTest::telnetDevice);
		String host = DEVICE.getHostAddress();
		NetworkSettings ns = LantronixUtil.getNetworkSettings("MATCHPORT_AR", host, tcp.getLocalPort());
		assertEquals(NetworkSettings.Type.STATIC, ns.getType());
		assertEquals(addr("127.0.0.9"), ns.getAddress());
		assertEquals(addr("255.255.255.0"), ns.getMask());
		assertEquals(addr("127.0.0.1"), ns.getGateway());
		// reboot must send a line containing "reload", which ends that session.
		assertTrue(LantronixUtil.reboot("MATCHPORT_AR", host, tcp.getLocalPort()));
		ns.setAddress(addr("127.0.0.7"));
		// Setting takes the short type name AR, while reading took MATCHPORT_AR.
		assertTrue(LantronixUtil.setNetworkSettings("AR", ns, host, tcp.getLocalPort()));
		// received gathers lines from every session in this class, so this checks only that these
		// three commands arrived.
		assertTrue(received.containsAll(List.of("dhcp disable", "bootp disable", "ip address 127.0.0.7/24")));
		// Each named conversation must give a non-null result against this AR device, the BG one
		// included.
		for (String op : List.of("ENABLE_FLUSH_MATCHPORT_AR", "SET_BAUDRATE_MATCHPORT_AR", "SET_PASSWORD_MATCHPORT_AR",
				"VALIDATE_LOGIN_MATCHPORT_AR", "VALIDATE_EMPTY_LOGIN_MATCHPORT_AR", "GET_NETWORK_MATCHPORT_BG"))
			assertNotNull(VersionedTelnetConversation.load(op, host, tcp.getLocalPort()), op);
	}

	@Test
	void matchPortBgNetworkSetAndReadBack() throws Exception {
		startTelnetDevice(LantronixTest::bgSetupMode);
		String host = DEVICE.getHostAddress();
		NetworkSettings ns = LantronixUtil.getNetworkSettings("MATCHPORT_BG", host, tcp.getLocalPort());
		assertEquals(addr("10.1.2.3"), ns.getAddress());
		ns.setAddress(addr("10.1.2.77"));
		assertTrue(LantronixUtil.setNetworkSettings("BG", ns, host, tcp.getLocalPort()));
		ns = LantronixUtil.getNetworkSettings("MATCHPORT_BG", host, tcp.getLocalPort());
		assertEquals(NetworkSettings.Type.STATIC, ns.getType());
		assertEquals(addr("10.1.2.77"), ns.getAddress());
		assertEquals(addr("255.255.0.0"), ns.getMask());
		assertEquals(addr("10.1.2.1"), ns.getGateway());
	}

	/** The address the MatchPort BG stand-in has stored. */
	static volatile String bgAddress = "10.1.2.3";

	/** One setup-mode session of a MatchPort BG stand-in: Enter shows the settings, 0 sets the address, 9 stores it. */
	static void bgSetupMode(Socket s) {
		// try (s) closes the socket when the session ends or fails.
		try (s) {
			OutputStream os = s.getOutputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			os.write("Press Enter for Setup Mode\r\n".getBytes());
			String[] ip = bgAddress.split("\\.");
			String menu = "Change Setup:\r\n  0 Server\r\n  9 Save and exit    Your choice ? ";
			// octet is the index of the address part being entered; -1 means the menu is active.
			int octet = -1;
			String line;
			while ((line = in.readLine()) != null) {
				// While entering the address each line replaces one octet and the prompt shows the
				// next octet's current value; after the fourth it asks for the gateway, and later
				// lines fall back to the menu branches.
				if (octet >= 0 && octet < 4) {
					ip[octet++] = line;
					os.write((octet < 4 ? "(" + ip[octet] + ") " : "Set Gateway IP Address (N) ? ").getBytes());
				} else if (line.equals("0")) {
					octet = 0;
					os.write(("IP Address : (" + ip[0] + ") ").getBytes());
				} else if (line.equals("9")) {
					// 9 saves the joined octets into bgAddress, so the next session shows the new
					// address, and ends this session.
					bgAddress = String.join(".", ip);
					os.write("Parameters stored ...\r\n".getBytes());
					break;
				} else {
					// The settings line reads bgAddress, not ip, so a changed address appears only
					// after 9; an empty line shows settings before the menu, any other line just
					// the menu.
					String settings = "IP addr " + bgAddress + ", gateway 10.1.2.1,netmask 255.255.0.0\r\n";
					os.write(((line.isEmpty() ? settings : "") + menu).getBytes());
				}
			}
		} catch (Exception e) {
			// closed
		}
	}

	/** The lines the device stand-in got over telnet. */
	static final List<String> received = new CopyOnWriteArrayList<>();

	/** One telnet session of the device stand-in; a conversation left open holds only its own session. */
	static void telnetDevice(Socket s) {
		try (s) {
			OutputStream os = s.getOutputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			os.write("MatchPort AR V6.8\r\n>".getBytes());
			String line;
			while ((line = in.readLine()) != null) {
				// Every line is recorded before answering, including the reload that ends the
				// session.
				received.add(line);
				if (line.contains("reload")) {
					break;
				} else if (line.contains("show interface")) {
					os.write("DHCP : disabled\r\nIP address : 127.0.0.9/24\r\nGateway : 127.0.0.1\r\n>>".getBytes());
				} else {
					os.write(">>".getBytes());
				}
			}
		} catch (Exception e) {
			// closed
		}
	}

	static int freeUdpPort() throws Exception {
		try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(LOCAL, 0))) {
			return s.getLocalPort();
		}
	}

	/**
	 * Wraps the checked exception so field initializers and lambdas can call it.
	 */
	static InetAddress addr(String s) {
		try {
			return InetAddress.getByName(s);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
