package com.welmevio.os.linux;

import com.welmevio.framework.spec.monitor.OIDEntry;
import com.welmevio.os.OSException;
import com.welmevio.os.OSManagement;
import com.welmevio.os.OSService;
import com.welmevio.os.OSUtil;
import com.welmevio.os.io.IOHandler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.InitializableBase;
import net.dramerio.util.StringUtil;
import net.dramerio.util.log.ClassLog;

/**
 * OSManagement of a Linux host, the "linux" entry of OSManager's "os" map. Every change to the
 * host is a shell command template from the settings (${1} is replaced by the argument), run
 * under /bin/sh -c; OS services are systemd units (SystemdLinuxOSService).
 */
public class LinuxOSManagement extends InitializableBase implements OSManagement {

	private static final ClassLog log = ClassLog.getClassLog("[LINUX]");

	private String rebootCommand;
	private String setDateCommand;
	private String setTimeZoneCommand;
	private String setHostNameCommand;
	private String getHostNameCommand;
	private String rootOID;

	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		rebootCommand = ch.getString("rebootCommand", "reboot");
		// ${1} is the date in seconds since the epoch.
		setDateCommand = ch.getString("setDateCommand", "date -s @${1}");
		setTimeZoneCommand = ch.getString("setTimeZoneCommand", "timedatectl set-timezone ${1}");
		setHostNameCommand = ch.getString("setHostNameCommand", "hostnamectl set-hostname ${1}");
		getHostNameCommand = ch.getString("getHostNameCommand", "hostname");
		rootOID = ch.getString("rootOID", "");
	}

	public void reboot() {
		try {
			executeCommand(rebootCommand);
		} catch (IOException e) {
			log.error("reboot() " + e.getMessage());
		}
	}

	public String getPID() throws Exception {
		return String.valueOf(ProcessHandle.current().pid());
	}

	/**
	 * No IO handler is known on a plain Linux host.
	 */
	public Map<String, IOHandler> getHandlers(Class ofType) {
		return new HashMap<String, IOHandler>();
	}

	public List<String> getOSTimeZones() throws OSException {
		List<String> l = new ArrayList<String>(ZoneId.getAvailableZoneIds());
		Collections.sort(l);
		return l;
	}

	public void setDateTime(Date dateTime) throws OSException, IOException {
		executeCommand(StringUtil.replaceString(setDateCommand, "${1}", String.valueOf(dateTime.getTime() / 1000)));
	}

	public void setOSTimeZoneFromRegion(String region) throws OSException, IOException {
		if (!ZoneId.getAvailableZoneIds().contains(region)) {
			throw new OSException("Unknown time zone: " + region);
		}
		executeCommand(StringUtil.replaceString(setTimeZoneCommand, "${1}", region));
	}

	/**
	 * The offset of the default time zone now, e.g. "+0100".
	 */
	public String getOSTimeZoneRFC822() throws OSException, IOException {
		SimpleDateFormat f = new SimpleDateFormat("Z");
		f.setTimeZone(TimeZone.getDefault());
		return f.format(new Date());
	}

	/**
	 * With useRegion the zone id (e.g. Europe/Madrid); otherwise Etc/GMT-h, whose sign is the
	 * opposite of the offset by the tz convention.
	 */
	public String getOSTimeZoneTZ(boolean addDST, boolean useRegion) throws OSException, IOException {
		TimeZone tz = TimeZone.getDefault();
		if (useRegion) {
			return tz.getID();
		}
		int offset = addDST ? tz.getOffset(System.currentTimeMillis()) : tz.getRawOffset();
		int hours = offset / 3600000;
		if (hours == 0) {
			return "Etc/GMT";
		}
		return "Etc/GMT" + (hours > 0 ? "-" : "+") + Math.abs(hours);
	}

	public int getOSTimeZoneRawOffset() {
		return TimeZone.getDefault().getRawOffset();
	}

	public String executeCommand(String command) throws IOException {
		return executeCommand(command, command);
	}

	/**
	 * The log shows hiddenReasonFromLog in place of the command (which may carry a secret).
	 * Output on the standard error fails the command with that text.
	 */
	public String executeCommand(String command, String hiddenReasonFromLog) throws IOException {
		log.info("Executing command: " + hiddenReasonFromLog);
		String out = OSUtil.processRunOSCommandX(OSUtil.runOSCommandX(new String[] { "/bin/sh", "-c", command }));
		log.info("Command[" + hiddenReasonFromLog + "] stdout: " + out);
		return out;
	}

	public OSService getOSService(String serviceId) {
		return SystemdLinuxOSService.createServiceByName(serviceId);
	}

	public void setHostName(String hostName) throws OSException {
		if (hostName == null || !hostName.matches("[A-Za-z0-9][A-Za-z0-9.-]*")) {
			throw new OSException("Invalid host name: " + hostName);
		}
		try {
			executeCommand(StringUtil.replaceString(setHostNameCommand, "${1}", hostName));
		} catch (IOException e) {
			throw new OSException(e.getMessage());
		}
	}

	public String getHostname() throws OSException {
		try {
			return executeCommand(getHostNameCommand).trim();
		} catch (IOException e) {
			throw new OSException(e.getMessage());
		}
	}

	/**
	 * Nothing of the host is monitored.
	 */
	public List<OIDEntry> getMonitoredData(String oid) throws IOException {
		return new ArrayList<OIDEntry>();
	}

	public String getRootOID() {
		return rootOID;
	}

	public List<String> getOIDs() {
		return new ArrayList<String>();
	}
}
