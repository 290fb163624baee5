/*
 * Controls one named systemd unit by filling its name into shell command templates and running
 * them through /bin/sh -c. Each template is read from global configuration, with a systemctl
 * default, and ${1} is replaced by the unit name. Query methods treat exit status zero as true.
 * Start, stop and enable/disable first clear a failed state with reset-failed. isRunning instead
 * reports a failed unit as an IOException.
 */
package com.welmevio.os.linux;

import com.welmevio.os.OSService;
import com.welmevio.os.OSUtil;

import java.io.BufferedReader;
import java.io.IOException;

import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.StringUtil;
import net.dramerio.util.log.ClassLog;

public class SystemdLinuxOSService implements OSService {

	private static final ClassLog log = ClassLog.getClassLog("[LINUX]");
	
	/**
	 * Templates are static final and read once at class load, so configuration changes made later
	 * are not seen by a running JVM.
	 */
	private static final String START_COMMAND = ConfigurationHelper.getGlobal().getStringX(
		"com.welmevio.linux.SystemdStartCommand", "com.welmevio.linux.SystemdStartCommand", "systemctl start ${1}");

	private static final String STOP_COMMAND = ConfigurationHelper.getGlobal().getStringX(
		"com.welmevio.linux.SystemdStopCommand", "com.welmevio.linux.SystemdStopCommand", "systemctl stop ${1}");
	
	private static final String ENABLE_COMMAND = ConfigurationHelper.getGlobal().getStringX(
		"com.welmevio.linux.SystemdEnableCommand", "com.welmevio.linux.SystemdEnableCommand", "systemctl enable ${1}");
		
	private static final String DISABLE_COMMAND = ConfigurationHelper.getGlobal().getStringX(
		"com.welmevio.linux.SystemdDisableCommand", "com.welmevio.linux.SystemdDisableCommand", "systemctl disable ${1}");

	private static final String IS_RUNNING_COMMAND = ConfigurationHelper.getGlobal().getStringX(
		"com.welmevio.linux.SystemdRunningCommand", "com.welmevio.linux.SystemdRunningCommand", "systemctl is-active --quiet ${1}");

	private static final String IS_FAILED_COMMAND = ConfigurationHelper.getGlobal().getStringX(
			"com.welmevio.linux.SystemdFailedCommand", "com.welmevio.linux.SystemdFailedCommand", "systemctl is-failed --quiet ${1}");

	private static final String RESET_FAILED_COMMAND = ConfigurationHelper.getGlobal().getStringX(
			"com.welmevio.linux.SystemdResetFailedCommand", "com.welmevio.linux.SystemdResetFailedCommand", "systemctl reset-failed ${1}");

	/**
	 * grep -F matches the name as a fixed substring anywhere in the full unit listing. "cron"
	 * therefore also matches a unit whose name merely contains "cron".
	 */
	private static final String EXISTS_COMMAND = ConfigurationHelper.getGlobal().getStringX(
			"com.welmevio.linux.SystemdExistsCommand", "com.welmevio.linux.SystemdExistsCommand", "systemctl list-units --full --all | grep -Fq ${1}");
	
	/**
	 * Defaults to true and gates only the log line in isRunning.
	 */
	private static final boolean DEBUG = ConfigurationHelper.getGlobal().getBooleanX("com.welmevio.linux.Debug", "com.welmevio.linux.Debug", true);
	
	private final String serviceName;
	
	/**
	 * Instances come only from createServiceByName or main. The unit name is fixed for the
	 * object's lifetime.
	 */
	private SystemdLinuxOSService(String serviceName) {
		this.serviceName = serviceName;
	}

	public static SystemdLinuxOSService createServiceByName(String serviceName) {
		return new SystemdLinuxOSService(serviceName);
	}

	/**
	 * The failed check comes first, so a failed unit raises IOException("IS_FAILED") rather than
	 * returning false, and callers can tell failed apart from stopped. Otherwise is-active --quiet
	 * exits 0 only for an active unit.
	 */
	@Override
	public boolean isRunning() throws IOException, InterruptedException {
		if (DEBUG) {
			log.info("[" + serviceName + "] Checking if service is running.");
		}
		
		boolean isFailed = executeCommandStatus(IS_FAILED_COMMAND, serviceName) == 0;

		if (isFailed) {
			throw new IOException("IS_FAILED");
		}
		
		return executeCommandStatus(IS_RUNNING_COMMAND, serviceName) == 0;
	}

	/**
	 * reset-failed runs only when is-failed exits 0. The stop command then runs in every case.
	 */
	@Override
	public void stop(boolean force) throws IOException, InterruptedException {
		log.info("[" + serviceName + "] Stopping service...");
		boolean isFailed = executeCommandStatus(IS_FAILED_COMMAND, serviceName) == 0;
		
		if (isFailed) {
			executeCommand(RESET_FAILED_COMMAND, serviceName);
			isFailed = false;
		}
		executeCommand(STOP_COMMAND, serviceName);
	}

	/**
	 * A failed state is cleared before the start command, so the unit starts from a reset state
	 * rather than a failed one.
	 */
	@Override
	public void start() throws IOException, InterruptedException {
		log.info("[" + serviceName + "] Starting service...");
		boolean isFailed = executeCommandStatus(IS_FAILED_COMMAND, serviceName) == 0;
		
		if (isFailed) {
			executeCommand(RESET_FAILED_COMMAND, serviceName);
			isFailed = false;
		}

		executeCommand(START_COMMAND, serviceName);
	}

	/**
	 * Clears a failed state first, then runs the enable or the disable template according to the
	 * flag.
	 */
	@Override
	public void enableDisable(boolean enable) throws IOException, InterruptedException {
		log.info("[" + serviceName + "] " + (enable ? "Enabling" : "Disabling") + " service...");
		boolean isFailed = executeCommandStatus(IS_FAILED_COMMAND, serviceName) == 0;
		if (isFailed) {
			executeCommand(RESET_FAILED_COMMAND, serviceName);
			isFailed = false;
		}
		executeCommand(enable ? ENABLE_COMMAND : DISABLE_COMMAND, serviceName);
	}

	/**
	 * Substitution is plain text and the name is not quoted, so the shell sees it as ordinary
	 * words. Example: "systemctl start ${1}" with "cron" becomes /bin/sh -c "systemctl start
	 * cron". The result is what processRunOSCommandX builds from the command's readers.
	 */
	private String executeCommand(String command, String serviceName) throws IOException {
		command = StringUtil.replaceString(command, "${1}", serviceName);
		
		BufferedReader[] res = OSUtil.runOSCommandX(new String[] {"/bin/sh", "-c", command});
		
		return OSUtil.processRunOSCommandX(res);
	}

	/**
	 * Returns the shell's exit status rather than the output. The query templates rely on --quiet
	 * or grep -q so that the status alone carries the answer.
	 */
	private int executeCommandStatus(String command, String serviceName) throws IOException, InterruptedException {
		command = StringUtil.replaceString(command, "${1}", serviceName);
		
		return OSUtil.runOSCommandXStatus(new String[] {"/bin/sh", "-c", command});
	}

	@Override
	public boolean exists() throws IOException, InterruptedException {
		return executeCommandStatus(EXISTS_COMMAND, serviceName) == 0;
	}
	
	/**
	 * Small check against the cron unit that prints whether it is running and whether it is
	 * listed.
	 */
	public static void main(String[] args) {
		try {
			SystemdLinuxOSService app = new SystemdLinuxOSService("cron");
			
			System.out.println("Is running? " + app.isRunning());
			System.out.println("Is installed? " + app.exists());
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs reset-failed without first checking whether the unit is failed.
	 */
	@Override
	public void reset() throws IOException, InterruptedException {
		log.info("[" + serviceName + "] Reseting service...");
		executeCommand(RESET_FAILED_COMMAND, serviceName);
	}
}
