package com.welmevio.os.all;

import com.welmevio.os.OSUtil;
import com.welmevio.os.spec.NetworkManagement;
import com.welmevio.util.net.NetworkSettings;
import com.welmevio.util.net.NetworkUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.InitializableBase;
import net.dramerio.util.ObjectHelper;
import net.dramerio.util.StreamUtil;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.log.ClassLogFactory;

/**
 * Common part of the OS network managers. Subclasses fill <code>devices</code> in
 * <code>init()</code>; this class reads the shared settings and answers the lookups from that
 * map, calling <code>init()</code> again when the map is missing or older than refreshTime
 * (counted from <code>lastAccess</code>, which a subclass sets after a good parse).
 */
public abstract class NetworkManagementSupport extends InitializableBase implements
		NetworkManagement {

	private static ClassLog log = ClassLogFactory
			.getLog("NetworkManagementSupport");

	/**
	 * Device name to its settings; null until a subclass parses the devices.
	 */
	protected Map<String, NetworkSettings> devices;

	protected boolean debug;

	/**
	 * Time (ms) of the last complete parse of the devices.
	 */
	protected long lastAccess;

	/**
	 * Devices older than this (ms) are read again.
	 */
	protected long refreshTime;

	/**
	 * When set, the interface name used in the apply commands.
	 */
	protected String fixedChangeIfaceName;

	protected List<String> preApplyCommands;

	protected List<String> postApplyCommands;

	/**
	 * Name prefixes of the interfaces left out of the devices; may be null.
	 */
	protected List<String> blockedInterfaces;

	protected boolean simulateMissingInterfaces;

	/**
	 * System.nanoTime() when the settings were read.
	 */
	protected long simulateMissingInterfacesStart;

	/**
	 * Commands that print the public address, each with its timeout in ms, tried in order.
	 */
	protected List<ObjectHelper.StringAndInt> publicIPCommand;

	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();

		debug = ch.getBoolean("debug", false);
		refreshTime = ch.getLong("refreshTime", 60000);
		fixedChangeIfaceName = ch.getString("fixedChangeIfaceName");

		preApplyCommands = getCommands(ch, "preApplyCommands");
		postApplyCommands = getCommands(ch, "postApplyCommands");

		blockedInterfaces = ch.getList("blockedInterfaces", null, true);

		simulateMissingInterfaces = ch.getBoolean("simulateMissingInterfaces",
				false);
		simulateMissingInterfacesStart = System.nanoTime();

		publicIPCommand = new ArrayList<ObjectHelper.StringAndInt>();
		List<Map> l = ch.getMapList("publicIPCommands", "publicIPCommand");
		if (l != null) {
			for (Map m : l) {
				publicIPCommand.add(new ObjectHelper.StringAndInt((String) m
						.get("command"), ObjectHelper.getInt("timeout", m, 5000)));
			}
		}
	}

	/**
	 * Reads a list such as &lt;preApplyCommands&gt;&lt;command&gt;...&lt;/command&gt;...;
	 * empty when the key is missing.
	 */
	private List<String> getCommands(ConfigurationHelper ch, String key) {
		List<String> l = ch.getList(key, "command");
		if (l == null) {
			return new ArrayList<String>();
		}
		return l;
	}

	/**
	 * Reads the devices of the OS into <code>devices</code>.
	 */
	protected abstract void init();

	/**
	 * Runs a command and returns all it prints on its standard output.
	 */
	protected String execute(String cmd, ClassLog log) throws IOException {
		if (debug) {
			log.info("Executing command: " + cmd);
		}
		return StreamUtil.toString(OSUtil.runOSCommand(cmd));
	}

	@Override
	public synchronized Set<String> getDevices() {
		if (devices == null
				|| System.currentTimeMillis() - lastAccess > refreshTime) {
			init();
		}
		if (devices == null) {
			return new HashSet<String>();
		}
		return new HashSet<String>(devices.keySet());
	}

	@Override
	public synchronized Set<String> getDevices(DeviceFilter filter) {
		Set<String> ret = new HashSet<String>();
		for (String name : getDevices()) {
			if (filter.accepts(devices.get(name))) {
				ret.add(name);
			}
		}
		return ret;
	}

	@Override
	public synchronized NetworkSettings getSettings(String name) {
		getDevices();
		if (devices == null) {
			return null;
		}
		return devices.get(name);
	}

	@Override
	public synchronized NetworkSettings getSettingsForNetwork(
			InetAddress address) {
		getDevices();
		if (devices == null) {
			return null;
		}
		for (NetworkSettings nw : devices.values()) {
			if (NetworkUtil.isLocalAddress(nw.getAddress(), address,
					nw.getMask())) {
				return nw;
			}
		}
		return null;
	}

	@Override
	public synchronized NetworkSettings getFirst() {
		getDevices();
		if (devices == null || devices.isEmpty()) {
			return null;
		}
		return devices.values().iterator().next();
	}

	@Override
	public synchronized void reset() {
		devices = null;
		lastAccess = 0;
	}

	/**
	 * Runs the public IP commands in order; the first that prints an IPv4 address gives the
	 * result, null when none does.
	 */
	@Override
	public InetAddress getPublicAddress() throws IOException {
		for (ObjectHelper.StringAndInt si : publicIPCommand) {
			try {
				InetAddress address = NetworkUtil.ipv4FromString(execute(si.s,
						log));
				if (address != null) {
					return address;
				}
			} catch (IOException e) {
				log.warn("Public IP command failed: " + si.s + ". "
						+ e.getMessage());
			}
		}
		return null;
	}
}
