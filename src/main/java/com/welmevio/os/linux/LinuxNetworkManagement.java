/*
 * Reads and changes Linux network settings through shell commands whose templates come from
 * configuration. init() parses ifconfig-style output into the inherited devices map, then refines
 * it from the interfaces file, the routing table and the resolver file, in that order, because
 * each later parser looks devices up by name. apply() stops the interface and its derived aliases,
 * writes a rendered interfaces template through copyCommand, rewrites resolv.conf for static
 * settings, and restarts everything. Every command runs through execute(), which honours dryRun.
 * getPublicAddress() runs the configured public-IP commands on the scheduler, each within its own
 * time limit.
 */
package com.welmevio.os.linux;

import com.welmevio.framework.spec.Parameter;
import com.welmevio.os.OSUtil;
import com.welmevio.os.all.NetworkManagementSupport;
import com.welmevio.util.LoaderUtil;
import com.welmevio.util.LogUtil;
import com.welmevio.util.impl.net.DummyNetworkInterface;
import com.welmevio.util.net.NetworkSettings;
import com.welmevio.util.net.NetworkSettingsSetter;
import com.welmevio.util.net.NetworkUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.dramerio.framework.service.ServiceManager;
import net.dramerio.framework.service.services.SchedulerService;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.FileUtil;
import net.dramerio.util.ObjectHelper;
import net.dramerio.util.StreamUtil;
import net.dramerio.util.StringUtil;
import net.dramerio.util.URLUtil;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.log.ClassLogFactory;

public class LinuxNetworkManagement extends NetworkManagementSupport {

	private static ClassLog log = ClassLogFactory
			.getLog("LinuxNetworkManagement");
	/**
	 * Read once when the class loads; when true, DHCP settings are brought up with
	 * startInterfaceNew instead of startInterface.
	 */
	private static final boolean USE_NEW_IFUP = ConfigurationHelper
			.getGlobal().getBooleanX("com.welmevio.linux.UseNewIFUP",
					"com.welmevio.linux.UseNewIFUP", false);
	/**
	 * When true, apply() stops the aliases linked to the interface before reconfiguring it and
	 * restarts them afterwards.
	 */
	private static final boolean USE_DERIVED_IFACES = ConfigurationHelper
			.getGlobal().getBooleanX("com.welmevio.linux.UseDerivedIfaces",
					"com.welmevio.linux.UseDerivedIfaces", true);

	/**
	 * Set only by init(), and only when the routing table parsed or forceGateway is false.
	 */
	protected boolean inited = false;
	protected String ifaceCommand;
	private String routeCommand;
	private String applyRouteCommand;
	private String applyIfaceCommandDhcp;
	private String applyIfaceCommandStatic;
	private String catInterfacesCommand;
	private boolean dryRun;
	private String copyCommand;
	private String dhcpTemplate;
	private String staticTemplate;
	private String stopInterface;
	private String startInterface;
	private String startInterfaceNew;

	/**
	 * Maps a pattern key to alternative labels tried in list order, so ifconfig and route output
	 * in English or Spanish can be read. Example: ifconfig.mask tries "Mask:", then "Másc:", then
	 * "netmask ".
	 */
	private Map<String, List<String>> patterns = new HashMap<String, List<String>>();
	private boolean forceGateway;
	private String catDNSCommand;
	private String resolvConfFile;
	private String csvFileHeader;
	private String removeIP;

	public void onInit() {
		super.onInit();

		ConfigurationHelper ch = getConfigurationHelper();

		// ${oldip} and ${iface} are filled by StringUtil.replaceProperties in apply(), as are the
		// placeholders of the other command templates.
		this.removeIP = ch.getString("removeIP",
				"ip address del ${oldip} dev ${iface}");

		this.forceGateway = ch.getBoolean("forceGateway", false);
		this.ifaceCommand = ch.getString("ifaceCommand");
		this.routeCommand = ch.getString("routeCommand");

		this.stopInterface = ch.getString("stopInterface");
		this.startInterface = ch.getString("startInterface");
		this.startInterfaceNew = ch.getString("startInterfaceNew", "");
		this.applyIfaceCommandDhcp = ch.getString("applyIfaceCommandDhcp");
		this.applyIfaceCommandStatic = ch.getString("applyIfaceCommandStatic");
		this.applyRouteCommand = ch.getString("applyRouteCommand");
		this.catInterfacesCommand = ch.getString("catInterfacesCommand");

		this.catDNSCommand = ch.getString("catDNSCommand", "cat /etc/resolv.conf");
		this.resolvConfFile = ch.getString("resolvConfFile", "/etc/resolv.conf");
		this.csvFileHeader = ch.getString("csvFileHeader",
				"# Created automatically by Welmevio");

		String dhcpTemplateFile = ch.getString("dhcpTemplate",
				"META-INF/interfaces.dhcp");
		String staticTemplateFile = ch.getString("staticTemplate",
				"META-INF/interfaces.static");

		this.copyCommand = ch.getString("copyCommand",
				"cp ${source} /etc/network/interfaces");

		// The list is split on commas, so the default gives three prefixes; a trailing space such
		// as the one in "inet " is kept and must match the output exactly.
		List<String> values = StringUtil.toList(ch.getString("ifconfig.ipv4",
				"inet addr:,Direc. inet:,inet "), ",");
		patterns.put("ifconfig.ipv4", values);

		values = StringUtil.toList(
				ch.getString("ifconfig.mask", "Mask:,Másc:,netmask "), ",");
		patterns.put("ifconfig.mask", values);

		values = StringUtil.toList(
				ch.getString("ifconfig.broadcast", "Bcast:,Difus.:,broadcast "),
				",");
		patterns.put("ifconfig.broadcast", values);

		values = StringUtil.toList(
				ch.getString("ifconfig.mac", "HWaddr ,direcciónHW ,ether "),
				",");
		patterns.put("ifconfig.mac", values);

		values = StringUtil.toList(ch.getString("route.ipv4", "Iface,Interfaz"),
				",");
		patterns.put("route.ipv4", values);
		values = StringUtil
				.toList(ch.getString("route.gateway", "Gateway,Pasarela"), ",");
		patterns.put("route.gateway", values);
		values = StringUtil.toList(ch.getString("route.flags", "Flags,Indic."),
				",");
		patterns.put("route.flags", values);
		values = StringUtil.toList(ch.getString("route.ug", "UG"), ",");
		patterns.put("route.ug", values);

		// A template that cannot be found leaves its field null, and apply() then refuses settings
		// of that type.
		try {
			URL url = null;
			url = LoaderUtil.loadURL(dhcpTemplateFile, this, true);
			if (url != null) {
				dhcpTemplate = URLUtil.readURL(url);
			}
			url = LoaderUtil.loadURL(staticTemplateFile, this, true);
			if (url != null) {
				staticTemplate = URLUtil.readURL(url);
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error("Error parsing interfaces template files: "
					+ e.getMessage());
			if (log.isDebugEnabled()) {
				log.debug("", e);
			}
		}

		// In dry-run mode execute() runs nothing and reports success, so apply() goes through
		// every step without touching the system.
		this.dryRun = ch.getBoolean("dryRun", false);
	}

	/**
	 * Synchronized so two applies cannot interleave their stop, copy and start commands. Returns
	 * false on inactive settings, an unknown interface, a missing template, a failed stop, copy or
	 * start, or any exception.
	 */
	public synchronized boolean apply(NetworkSettings settings) {
		if (!settings.isActive()) {
			log.warn("apply() settings in interface " + settings.getName()
					+ " are not active. Cannot apply changes");
			return false;
		}

		getDevices();

		// The lookup uses the settings' own name, after getDevices() has been called.
		NetworkSettings current = devices.get(settings.getName());
		if (current == null) {
			log.warn("apply() interface " + settings.getName()
					+ " is not found.");
			return false;
		}

		final Map<String, Object> replacements = new HashMap<String, Object>();

		NetworkSettings.Type currentType = current.getType();

		try {
			InetAddress gateway = settings.getGateway();

			// The gateway is derived before validation, so validateSettings only fails on it when
			// the derivation also gives null.
			if (gateway == null) {
				settings.setGateway(NetworkUtil
						.getGatewayForAddress(settings.getAddress()));
			}

			validateSettings(settings);

			String ifaceName = null;
			ifaceName = settings.getName();

			// The override changes only the name used in commands; the device lookup above still
			// uses the settings' name.
			if (!ObjectHelper.isVoid(fixedChangeIfaceName)) {
				ifaceName = fixedChangeIfaceName;
			}

			replacements.put("iface", ifaceName);
			replacements.put("address",
					NetworkUtil.addressToString(settings.getAddress()));
			replacements.put("gateway",
					NetworkUtil.addressToString(settings.getGateway()));
			replacements.put("mask",
					NetworkUtil.addressToString(settings.getMask()));

			String interfacesContent = null;

			String cmd = null;

			// Pre commands run before any template is rendered; their failures are only logged.
			for (String preCmd : preApplyCommands) {
				if (debug) {
					log.info("apply() pre command: " + preCmd);
				}

				if (!execute(preCmd)) {
					log.warn("apply() Unable to execute pre apply command: "
							+ preCmd);
					log.warn("apply() Pre commands do not abort network operations.");
				}
			}

			// Any type other than STATIC, such as DHCP or DHCP_WITH_STATIC_IP, is rendered from
			// the DHCP template.
			if (NetworkSettings.Type.STATIC.equals(settings.getType())) {
				if (ObjectHelper.isVoid(staticTemplate)) {
					log.warn("apply() static template is void. Unable to apply network settings");
					return false;
				}
				interfacesContent = StringUtil.replaceProperties(staticTemplate,
						replacements);
			} else {
				if (ObjectHelper.isVoid(dhcpTemplate)) {
					log.warn("apply() dhcp template is void. Unable to apply network settings");
					return false;
				}
				interfacesContent = StringUtil.replaceProperties(dhcpTemplate,
						replacements);
			}

			// Stop derived interfaces
			if (USE_DERIVED_IFACES) {
				// Aliases are stopped by name through the same stopInterface template, overwriting
				// iface for each one.
				for (NetworkSettings derived : current.getDerivedInterfaces()) {
					replacements.put("iface", derived.getName());
					cmd = StringUtil.replaceProperties(stopInterface,
							replacements);
					if (debug) {
						log.info("apply() derived iface command: " + cmd);
					}

					if (!execute(cmd)) {
						log.warn("apply() Unable to apply network settings to derived interface: "
								+ derived.getName());
					}
				}
			}

			// The derived-interface loop overwrote iface, so it is restored before the address
			// removal and the main stop.
			replacements.put("iface", ifaceName);

			// The address to remove is the one currently parsed for the interface; if the removal
			// fails, apply still continues.
			replacements.put("oldip",
					NetworkUtil.addressToString(current.getAddress()));
			cmd = StringUtil.replaceProperties(removeIP, replacements);
			if (!execute(cmd)) {
				log.warn("apply() Unable to remove current IP: "
						+ current.getAddress());
			}

			cmd = StringUtil.replaceProperties(stopInterface, replacements);
			if (debug) {
				log.info("apply() stop command: " + cmd);
			}

			// A failed stop aborts before anything is written, so the interfaces file is left
			// untouched.
			if (!execute(cmd)) {
				log.warn("apply() Unable to apply network settings. Aborting operation");
				return false;
			}

			if (debug) {
				log.info("Interfaces file content: " + interfacesContent);
			}

			// The rendered content goes to a temp file whose path fills ${source} in copyCommand,
			// so the copy template decides the real destination.
			File tmp = FileUtil.createTempFileFromName("interfaces.tmp");
			FileUtil.stringToFile(tmp, interfacesContent);
			replacements.put("source", tmp.getAbsolutePath());

			cmd = StringUtil.replaceProperties(copyCommand, replacements);
			if (debug) {
				log.info("apply() copy command: " + cmd);
			}

			// If the copy fails, the interface and its aliases are started again with the old file
			// in place; their results are ignored and false is returned.
			if (!execute(cmd)) {
				log.warn("apply() Unable to apply network settings.type Aborting operation");
				execute(StringUtil.replaceProperties(startInterface, replacements));
				if (USE_DERIVED_IFACES) {
					for (NetworkSettings derived : current.getDerivedInterfaces()) {
						replacements.put("iface", derived.getName());
						execute(StringUtil.replaceProperties(startInterface,
								replacements));
					}
				}
				return false;
			}

			if (NetworkSettings.Type.STATIC.equals(settings.getType())) {
				// Modificar resolv.conf

				StringBuilder sb = new StringBuilder(csvFileHeader).append(
						StringUtil.LINE_FEED);
				if (settings.getDNSs() != null && settings.getDNSs().size() > 0) {
					for (InetAddress address : settings.getDNSs()) {
						sb.append("nameserver ")
								.append(NetworkUtil.addressToString(address))
								.append(StringUtil.LINE_FEED);
					}
				}
				
				if(FileUtil.stringToFile(new File(resolvConfFile),
						sb.toString())){
					log.info("apply() new resolv.conf file created: "+sb.toString());
				}else{
					log.warn("apply() Unable to create new resolv.conf file.");
				}
			}

			// Only DHCP settings under USE_NEW_IFUP use startInterfaceNew; every other case uses
			// startInterface, and a failed start returns false.
			if (USE_NEW_IFUP) {
				if (NetworkSettings.Type.DHCP.equals(settings.getType())) {
					cmd = StringUtil.replaceProperties(startInterfaceNew,
							replacements);
					if (debug) {
						log.info("apply() start command: " + cmd);
					}

					if (!execute(cmd)) {
						log.warn("apply() Unable to apply network settings. Aborting operation");
						return false;
					}
				} else {
					cmd = StringUtil.replaceProperties(startInterface,
							replacements);
					if (debug) {
						log.info("apply() start command: " + cmd);
					}
					if (!execute(cmd)) {
						log.warn("apply() Unable to apply network settings. Aborting operation");
						return false;
					}
				}
			} else {
				cmd = StringUtil.replaceProperties(startInterface, replacements);
				if (debug) {
					log.info("apply() start command: " + cmd);
				}
				if (!execute(cmd)) {
					log.warn("apply() Unable to apply network settings. Aborting operation");
					return false;
				}
			}

			if (USE_DERIVED_IFACES) {
				// The 10-second pause happens while the method's lock is held, so other callers of
				// apply() wait too.
				Thread.sleep(TimeUnit.SECONDS.toMillis(10));
				// Restart derived interfaces
				for (NetworkSettings derived : current.getDerivedInterfaces()) {
					replacements.put("iface", derived.getName());
					cmd = StringUtil.replaceProperties(startInterface,
							replacements);
					if (debug) {
						log.info("apply() derived iface command: " + cmd);
					}

					if (!execute(cmd)) {
						log.warn("apply() Unable to apply network settings to derived interface: "
								+ derived.getName());
					}
				}
			}

			// Applied only when the kernel version starts with "4.14" and the interface moves from
			// DHCP or DHCP_WITH_STATIC_IP to STATIC; iface is forced to "eth0" for this route
			// command.
			String osVersion = System.getProperty("os.version");
			if (osVersion.startsWith("4.14")
					&& (currentType == NetworkSettings.Type.DHCP || currentType == NetworkSettings.Type.DHCP_WITH_STATIC_IP)
					&& settings.getType() == NetworkSettings.Type.STATIC) {
				replacements.put("iface", "eth0");
				cmd = StringUtil.replaceProperties(applyRouteCommand,
						replacements);
				if (!execute(cmd)) {
					log.warn("apply() Unable to apply route settings. Aborting operation");
					return false;
				}
			}

			// Post commands run only after a successful start; their failures are only logged.
			for (String postCmd : postApplyCommands) {
				if (debug) {
					log.info("apply() post command: " + postCmd);
				}
				if (!execute(postCmd)) {
					log.warn("apply() Unable to execute post apply command: "
							+ postCmd);
					log.warn("apply() Post commands do not abort network operations.");
				}
			}

			// The object taken from devices is updated in place with the new values, and devices
			// is then set to null, dropping the map read at the start of this call.
			current.setType(settings.getType());
			current.setAddress(settings.getAddress());
			current.setGateway(settings.getGateway());
			current.setBroadcast(settings.getBroadcast());
			current.setMask(settings.getMask());

			devices = null;

			return true;
		} catch (Exception e) {
			// Validation failures land here too: only the settings are logged and false is
			// returned.
			log.error("apply() error applying network settings: " + settings);

			return false;
		}
	}

	/**
	 * Checks name, address, gateway and mask in that order and throws on the first one missing.
	 */
	private void validateSettings(NetworkSettings settings) throws Exception {
		if (ObjectHelper.isVoid(settings.getName())) {
			throw new Exception("IFACE is void");
		}

		if (settings.getAddress() == null) {
			throw new Exception("ADDRESS is void");
		}

		if (settings.getGateway() == null) {
			throw new Exception("GATEWAY is void");
		}

		if (settings.getMask() == null) {
			throw new Exception("MASK is void");

		}
	}

	/**
	 * Order matters: parse() fills devices, and the interfaces-file, route and DNS parsers only
	 * update entries already there. A failure outside the routing step aborts the whole pass and
	 * leaves inited unchanged.
	 */
	protected void init() {
		// While simulating missing interfaces, skip initialization during the
		// first 70 seconds.
		if (simulateMissingInterfaces
				&& System.nanoTime() - simulateMissingInterfacesStart < TimeUnit.SECONDS
						.toNanos(70)) {
			log.warn("Unable to initialize network. simulateMissingInterfaces is ENABLED.");
			return;
		}

		try {
			try (BufferedReader br = OSUtil.runOSCommand(ifaceCommand)) {
				parse(br);
			}
			try (BufferedReader br = OSUtil.runOSCommand(catInterfacesCommand)) {
				parseDHCP(br);
			}

			boolean canInit = false;

			// Routing errors are caught on their own, logged at most once every five hours, and
			// only clear canInit, so DNS parsing still runs.
			try (BufferedReader br = OSUtil.runOSCommand(routeCommand)) {
				parseGateways(br);
				canInit = true;
			} catch (Exception e) {
				if (LogUtil.shouldLogWithTimeFrequency(getClass().getName()
						+ "INIT", TimeUnit.HOURS.toMillis(5))) {
					log.info("Error parsing routing table: " + e.getMessage());
					if (log.isDebugEnabled()) {
						log.debug("", e);
					}
				}
			}
			try (BufferedReader br = OSUtil.runOSCommand(catDNSCommand)) {
				parseDNS(br);
			}

			// With forceGateway true, initialization counts only once the default gateway has been
			// read.
			if (canInit || !forceGateway) {
				inited = true;
			}
		} catch (Exception e) {
			LogUtil.logWithFrequency(getClass().getName() + "PARSE_ERROR", 200,
					log, "Error parsing ifconfig: " + e.getMessage()
							+ ". Is the network up?", 2);
			if (log.isDebugEnabled()) {
				LogUtil.logWithFrequency(getClass().getName() + "PARSE_ERROR2",
						200, log, "", e, 4);
			}
		}
	}

	/**
	 * Example: "iface eth0 inet dhcp" takes token eth0 and marks it DHCP; a line naming neither
	 * dhcp nor static leaves the type alone, as do names not in devices.
	 */
	private void parseDHCP(BufferedReader br) throws IOException {
		String line;
		while ((line = br.readLine()) != null) {
			if (line.startsWith("#")) {
				continue;
			}
			if (!line.startsWith("iface")) {
				continue;
			}

			String iface = line.split(" ")[1];

			NetworkSettings device = devices.get(iface);
			if (device == null) {
				if (log.isDebugEnabled()) {
					log.debug("parseDHCP. device " + iface + " not found");
				}
				continue;
			}

			if (line.indexOf("dhcp") != -1) {
				device.setType(NetworkSettings.Type.DHCP);
			} else if (line.indexOf("static") != -1) {
				device.setType(NetworkSettings.Type.STATIC);
			}
		}
	}

	private void parseGateways(BufferedReader br) throws IOException {
		List<List<String>> rows = StringUtil.parseAsColumns(br);

		if (rows != null && rows.size() > 1) {
			List<String> header = rows.get(0);

			int nameIndex = findIndex(header, patterns.get("route.ipv4"));
			if (nameIndex == -1) {
				throw new RuntimeException("NAME_NOT_FOUND");
			}

			int gatewayIndex = findIndex(header, patterns.get("route.gateway"));
			if (gatewayIndex == -1) {
				throw new RuntimeException("GATEWAY_NOT_FOUND");
			}

			int flagsIndex = findIndex(header, patterns.get("route.flags"));
			if (flagsIndex == -1) {
				throw new RuntimeException("FLAGS_NOT_FOUND");
			}

			/** Flags /UG usually identifies the default gateway of the device */

			int rowIndex = -1;

			// Only a flags value exactly equal to a configured route.ug value matches, and the
			// first such row wins when several exist.
			for (int i = 1; i < rows.size(); i++) {
				// Only a flags value exactly equal to a configured route.ug value matches, and the
				// first such row wins.
				if (patterns.get("route.ug").contains(rows.get(i).get(flagsIndex))) {
					rowIndex = i;
					break;
				}
			}
			if (rowIndex == -1) {
				throw new RuntimeException("UG_LINE_NOT_FOUND");
			}

			String gateway = rows.get(rowIndex).get(gatewayIndex);
			String name = rows.get(rowIndex).get(nameIndex);

			NetworkSettings device = devices.get(name);
			if (device == null) {
				log.warn("Device for active route " + name
						+ " not found. Devices: " + devices.keySet());
				return;
			}

			((DummyNetworkInterface) device).setGateway(InetAddress
					.getByName(gateway));
		}
	}

	/**
	 * Every nameserver is added to each non-loopback device. Example: two nameserver lines with
	 * devices eth0 and lo give eth0 both addresses and lo none.
	 */
	private void parseDNS(BufferedReader br) throws IOException {
		String line;
		while ((line = br.readLine()) != null) {
			if (line.startsWith("#")) {
				continue;
			}
			if (!line.startsWith("nameserver")) {
				continue;
			}

			String dns = line.split(" ")[1];

			for (NetworkSettings d : devices.values()) {
				if (NetworkUtil.isLoopback(d.getAddress())) {
					continue;
				}

				d.addDNS(NetworkUtil.ipv4FromString(dns));
			}
		}
	}

	/**
	 * Labels are tried in pattern-list order, not column order, and each one must equal a header
	 * cell exactly.
	 */
	private int findIndex(List<String> aux, List<String> matches) {
		for (String match : matches) {
			int tmp = findIndex(aux, match);
			if (tmp != -1) {
				return tmp;
			}
		}
		return -1;
	}

	private int findIndex(List<String> aux, String s) {
		for (int i = 0; i < aux.size(); i++) {
			if (s.equals(aux.get(i))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Shared between parse() and parseDevice(): it holds the device most recently parsed.
	 */
	DummyNetworkInterface device;

	/**
	 * Output is read in blocks ended by blank lines, with a block's lines joined without
	 * separators. The name is the text before the first space with any trailing colon removed, so
	 * "eth0: flags=..." and "eth0 Link encap..." both give eth0. Interfaces whose names start with
	 * a blocked prefix are skipped.
	 */
	private void parse(BufferedReader br) throws IOException {
		StringBuffer sb = new StringBuffer("");
		String s;

		while ((s = br.readLine()) != null) {
			if (ObjectHelper.isVoid(s)) {
				if (devices == null) {
					devices = new HashMap<String, NetworkSettings>();
				}

				int index = 0;
				String name = "";
				char c;
				while ((c = sb.charAt(index++)) != ' ') {
					name += c;
				}

				if (name.endsWith(":")) {
					name = name.substring(0, name.length() - 1);
				}

				if (blockedInterfaces != null && blockedInterfaces.size() > 0) {
					boolean skipInterface = false;
					for (String blocked : blockedInterfaces) {
						if (name.startsWith(blocked)) {
							skipInterface = true;
							break;
						}
					}

					if (skipInterface) {
						sb.setLength(0);
						continue;
					}
				}

				if (!parseDevice(name, sb)) {
					log.error("Unable to parse interface for: " + sb.toString());
					sb.setLength(0);
					continue;
				}

				if (log.isDebugEnabled()) {
					log.debug("Found device: " + device.getName());
				}

				// An alias such as "eth0:1" is linked to eth0 only if eth0 is already in devices,
				// that is, if it appeared earlier in the output.
				if (device.getName().indexOf(':') != -1) {
					String mainInterfaceName = device.getName().split(":")[0];
					NetworkSettings mainInterface = devices.get(mainInterfaceName);
					if (mainInterface instanceof NetworkSettingsSetter) {
						((NetworkSettingsSetter) mainInterface)
								.addDerivedInterface(device);
					}
				}

				if (devices == null) {
					devices = new HashMap<String, NetworkSettings>();
				}

				devices.put(device.getName(), device);
				sb.setLength(0);
			} else {
				sb.append(s);
			}
		}
	}

	/**
	 * An existing entry is cleared and refilled rather than replaced, so references to it
	 * elsewhere, such as derived lists, see the new values. A missing address or mask marks the
	 * device inactive, but the method returns true in every case.
	 */
	private boolean parseDevice(String name, StringBuffer sb)
			throws UnknownHostException {
		boolean error = false;

		device = (DummyNetworkInterface) devices.get(name);
		if (device == null) {
			device = new DummyNetworkInterface();
			devices.put(name, device);
		} else {
			device.clear();
		}

		String ip = find(sb, patterns.get("ifconfig.ipv4"));
		if (ip != null) {
			device.setAddress(InetAddress.getByName(ip));
		} else {
			log.warn("["
					+ name
					+ "] Cannot find IP address. Perhaps this is a DHCP interface without assigned address");
			error = true;
			device.setAddress(null);
		}

		device.setName(name);
		device.setDesc(name);

		ip = find(sb, patterns.get("ifconfig.mask"));
		if (ip != null) {
			device.setMask(InetAddress.getByName(ip));
		} else {
			log.warn("["
					+ name
					+ "] Cannot find IP mask. Perhaps this is a DHCP interface without assigned address");
			error = true;
		}

		ip = find(sb, patterns.get("ifconfig.broadcast"));
		if (ip != null) {
			device.setBroadcast(InetAddress.getByName(ip));
		}

		ip = find(sb, patterns.get("ifconfig.mac"));
		if (ip != null) {
			device.setMacAddress(NetworkUtil.macFromFormattedString(ip));
		}

		device.setActive(!error);

		return true;
	}

	private String find(StringBuffer sb, List<String> matches) {
		for (String match : matches) {
			String s = find(sb, match);
			if (s != null) {
				return s;
			}
		}
		return null;
	}

	private String find(StringBuffer sb, String match) {
		int start = sb.indexOf(match);
		if (start != -1) {
			int end = sb.indexOf(" ", start + match.length());
			if (end != -1) {
				return sb.substring(start + match.length(), end);
			}
		}
		return null;
	}

	/**
	 * Commands run through /bin/sh -c, so templates may use shell syntax. Failure is an
	 * IOException or output containing "error" in any case; in dry-run mode the result stays null
	 * and counts as success.
	 */
	private boolean execute(String cmd) {
		String result = null;

		if (debug) {
			log.info("Executing command: " + cmd);
		}

		if (!dryRun) {
			try {
				result = StreamUtil.toString(OSUtil.runOSCommand(
						new String[] { "/bin/sh", "-c", cmd }, null, null));
			} catch (IOException e) {
				log.error("Error executing " + cmd + ". Message: "
						+ e.getMessage(), e);
				return false;
			}
		}

		if (!ObjectHelper.isVoid(result)
				&& result.toLowerCase().contains("error")) {
			log.warn("Error executing " + cmd + ". Message: " + result);
			return false;
		}

		return true;
	}

	@Override
	public boolean applyParameter(String key, Object value) {
		return false;
	}

	@Override
	public Iterator<Parameter> getKeys() {
		return null;
	}

	/**
	 * Each configured command is scheduled at once and awaited for its own millisecond limit; the
	 * first non-empty result is parsed. A timeout moves on to the next command. Any other
	 * exception, including a failed task or a missing scheduler, falls to the catch, which runs
	 * the commands directly in order and returns the first result that parses.
	 */
	@Override
	public InetAddress getPublicAddress() throws IOException {
		try {
			final SchedulerService service = (SchedulerService) ServiceManager
					.getGlobal().getService("Scheduler");
			if (!service.isRunning()) {
				service.start();
			}

			for (final ObjectHelper.StringAndInt si : publicIPCommand) {
				ScheduledFuture<String> task = service
						.scheduleTask(new Callable<String>() {
							@Override
							public String call() throws Exception {
								try {
									return execute(si.s, log);
								} catch (IOException e) {
									e.printStackTrace();
								}
								return null;
							}
						}, 0, TimeUnit.MILLISECONDS);
				try {
					String ip = task.get(si.i, TimeUnit.MILLISECONDS);
					if (!ObjectHelper.isVoid(ip)) {
						// Calling get() again is immediate here, since the task has already
						// completed with the value just read.
						return NetworkUtil.ipv4FromString(task.get());
					}
				} catch (TimeoutException e) {
					log.warn("Public IP command failed: " + si.s);
				}
			}

			return null;
		} catch (Exception e) {
			for (ObjectHelper.StringAndInt si : publicIPCommand) {
				try {
					String result = execute(si.s, log);
					return NetworkUtil.ipv4FromString(result);
				} catch (Exception e2) {
					log.error("", e2);
				}
			}
		}

		return null;
	}
}
