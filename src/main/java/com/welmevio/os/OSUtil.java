package com.welmevio.os;

import com.welmevio.util.LogUtil;
import com.welmevio.util.net.NetworkSettings;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.FileUtil;
import net.dramerio.util.HexStringX;
import net.dramerio.util.ObjectHelper;
import net.dramerio.util.StreamUtil;
import net.dramerio.util.StringUtil;
import net.dramerio.util.log.ClassLog;

/**
 * Operating System utilities.
 */
public class OSUtil {
	private static final ClassLog log = ClassLog.getClassLog("[OS]");
	public static String NATIVE_LIB_DIR_NAME = "native-lib";
	private static String NATIVE_LIB_DIR;
	static {
		String s = System.getProperty("advannet.nativelib.path");
		if (ObjectHelper.isVoid(s)) {
			s = ConfigurationHelper.getGlobal().getString("native-lib-dir",
					"../" + NATIVE_LIB_DIR_NAME);
		}
		NATIVE_LIB_DIR = s;
	}

	private static Set<String> linuxLibs = new HashSet<>();
	private static Set<String> winLibs = new HashSet<>();

	private static Boolean isRoot = null;

	/**
	 * os.name lowercased, with "mac os..." reduced to "mac" and "windows..." to "win". For example
	 * "Windows 10" gives "win" and "Linux" gives "linux".
	 */
	public static String getName() {
		String osname = System.getProperty("os.name").toLowerCase();
		if (osname.startsWith("mac os"))
			osname = "mac";
		if (osname.startsWith("windows"))
			osname = "win";
		return osname;
	}

	/**
	 * macOS always reports "universal". "i386" and "i686" become "x86", and any value starting
	 * with "arm" becomes "arm". Other values, such as "amd64", pass through unchanged.
	 */
	public static String getArch() {
		String osname = getName();
		String osarch = System.getProperty("os.arch");
		if (osname.startsWith("mac"))
			osarch = "universal";
		else if (osname.startsWith("win"))
			osname = "win";
		else if (osarch.startsWith("i") && osarch.endsWith("86"))
			osarch = "x86";
		else if (osarch.startsWith("arm"))
			osarch = "arm";
		return osarch;
	}

	public static String getNameAndArch() {
		String osname = getName();
		String osarch = getArch();
		return osname + '-' + osarch;
	}

	private static boolean isOS(String osName) {
		if (osName == null) {
			return false;
		}
		return OS_NAME.contains(osName);
	}

	/**
	 * The target environment of the Java Runtime, built from "os.name",
	 * "os.version" and "sun.arch.data.model".
	 */
	public static String printOS() {
		return OS_NAME + " " + OS_NAME + ":" + OS_VERSION + " ("
				+ SUN_ARCH_DATA_MODEL + " bits)";
	}

	/**
	 * Flat layout <NATIVE_LIB_DIR><sep><name>_<arch>.<ext>. For example "foo" on Linux with
	 * os.arch "amd64" gives ../native-lib/foo_amd64.so with the default directory.
	 */
	public static String getLibraryPath(String winName, String linuxName) {
		String name = null;

		if (IS_WINDOWS) {
			name = StringUtil.replaceString(winName, ".dll", "") + "_"
					+ getArch() + ".dll";
		} else {
			name = StringUtil.replaceString(linuxName, ".so", "") + "_"
					+ getArch() + ".so";
		}

		name = NATIVE_LIB_DIR
				+ System.getProperty("file.separator")
				+ name;
		return name;
	}

	public static String getLibraryPath(String name) {
		return getLibraryPath(name, name);
	}

	/**
	 * With makeCopy, the library is copied to a temporary file and that file's absolute path is
	 * returned. If any step of the copy throws, the path inside NATIVE_LIB_DIR is returned
	 * instead.
	 */
	public static String getLibraryPathX(String winName, String linuxName, boolean makeCopy) {
		String name = getRelativeLibraryPathX(winName, linuxName);
		if(makeCopy) {
			name = NATIVE_LIB_DIR + System.getProperty("file.separator")	+ name;
			try {
				File tmpLib = null;				
				if(OSUtil.IS_WINDOWS) {
					tmpLib = FileUtil.createTempFileFromName(winName + ".dll");
				}else
					tmpLib = FileUtil.createTempFileFromName(linuxName + ".so");
				
				System.out.println("Copying library from: "+ name + " to " + tmpLib.getAbsolutePath());
				FileUtil.copy(new File(name), tmpLib);
				
				String tmpDir = System.getProperty("java.io.tmpdir");
				String libPath = System.getProperty("java.library.path", "");
				// The temp directory is appended only once, however many libraries are copied.
				if(libPath.indexOf(tmpDir) == -1) {
					if(!ObjectHelper.isVoid(libPath))
						System.setProperty("java.library.path", libPath + File.pathSeparator + tmpDir);
					else
						System.setProperty("java.library.path", tmpDir);
				}
				System.out.println("OSUtil!!! java.library.path dir: "+System.getProperty("java.library.path"));
				return tmpLib.getAbsolutePath();
			}catch(Exception e) {
				e.printStackTrace();
			}
		}else
			name = NATIVE_LIB_DIR + System.getProperty("file.separator")	+ name;
		return name;
	}

	public static String getLibraryPathX(String winName, String linuxName) {
		return getLibraryPathX(winName, linuxName, false);
	}

	public static String getLibraryPathX(String name) {
		return getLibraryPathX(name, name);
	}

	/**
	 * Per-platform subdirectory layout. For example "foo" on Windows amd64 gives
	 * win-amd64\foo.dll, and on Linux with os.arch "arm" it gives linux-arm/foo.so.
	 */
	public static String getRelativeLibraryPathX(String winName, String linuxName) {
		String name = null;

		if (IS_WINDOWS) {
			name = "win-" + getArch() + System.getProperty("file.separator")
					+ StringUtil.replaceString(winName, ".dll", "") + ".dll";
		} else {
			name = "linux-" + getArch() + System.getProperty("file.separator")
					+ StringUtil.replaceString(linuxName, ".so", "") + ".so";
		}
		return name;
	}

	public static String getRelativeLibraryPathX(String name) {
		return getRelativeLibraryPathX(name, name);
	}

	/**
	 * A name is recorded in the platform's set only after a successful load, so a failed attempt
	 * can be tried again by a later call.
	 */
	public static void loadNative(String winName, String linuxName)
			throws UnsatisfiedLinkError {
		// Avoid loading twice or more the same library.
		if (IS_WINDOWS) {
			if (winLibs.contains(winName)) {
				log.info("Library " + winName + " already loaded.");
				return;
			}
		} else if (linuxLibs.contains(linuxName)) {
			log.info("Library " + linuxName + " already loaded.");
			return;
		}

		String libName = getLibraryPathX(winName, linuxName);

		try {
			// System.load needs an absolute path, so the possibly relative NATIVE_LIB_DIR path is
			// resolved against the working directory.
			System.load(new File(libName).getAbsolutePath());
			log.info("Loaded library " + libName);

			if (IS_WINDOWS) {
				winLibs.add(winName);
			} else {
				linuxLibs.add(linuxName);
			}
		} catch (UnsatisfiedLinkError e) {
			log.info("Library " + new File(libName).getAbsolutePath()
					+ " cannot be loaded.");
			// On Linux, retry with a leading 'lib' added to the name.
			if (IS_LINUX && !linuxName.startsWith("lib")) {
				// The retry happens at most once, because the new name starts with "lib" and a
				// second failure is rethrown. For example "foo" is retried as "libfoo", giving
				// linux-<arch>/libfoo.so.
				linuxName = "lib" + linuxName;
				log.info("Trying with library name "
						+ new File(linuxName).getAbsolutePath());
				OSUtil.loadNative(winName, linuxName);
			} else {
				throw e;
			}
		}
	}

	/**
	 * Run on OS level command. Returns the stream to read from the command.
	 * 
	 * @param command
	 * @return
	 * @throws IOException
	 */
	public static BufferedReader runOSCommand(String command)
			throws IOException {
		Process p = Runtime.getRuntime().exec(command, null, null);
		InputStream stdoutStream = new BufferedInputStream(p.getInputStream());

		return new BufferedReader(new InputStreamReader(stdoutStream));
	}

	/**
	 * This is the same as <code>runOSCommand(command, env, dir, returnError)</code> but
	 * makes <code>returnError=false</code>.
	 * 
	 * @param command
	 * @param env
	 * @param dir
	 * @return
	 * @throws IOException
	 */
	public static BufferedReader runOSCommand(String[] command,
			String[] env, File dir) throws IOException {
		return runOSCommand(command, env, dir, false);
	}

	/**
	 * Run OS command and return the response from the command.
	 * 
	 * @param command
	 *            the command to run in OS.
	 * @param env
	 *            not used; the command inherits the current environment.
	 * @param dir
	 *            the directory to use to run the command.
	 * @param returnError
	 *            true to read the error stream instead of the output stream.
	 * @return the response from the command.
	 * @throws IOException
	 *             thrown when the command cannot be run.
	 */
	public static BufferedReader runOSCommand(String[] command,
			String[] env, File dir, boolean returnError) throws IOException {
		// Only one of stdout or stderr is handed back, and the other stream is not read here.
		Process p = Runtime.getRuntime().exec(command, null, dir);
		InputStream stdoutStream = null;
		if (returnError) {
			stdoutStream = new BufferedInputStream(p.getErrorStream());
		} else {
			stdoutStream = new BufferedInputStream(p.getInputStream());
		}

		return new BufferedReader(new InputStreamReader(stdoutStream));
	}

	/**
	 * Run on OS level command. Returns the streams to read from the command.
	 * 
	 * @param command
	 * @return an array of 2 readers, the first for the output and the second
	 *         for the error streams.
	 * @throws IOException
	 */
	public static BufferedReader[] runOSCommandX(String command)
			throws IOException {
		return runOSCommandX(command, null, null);
	}

	/**
	 * Run on OS level command. Returns the streams to read from the command.
	 * 
	 * @param command
	 *            an array of string that contains the command and parameters.
	 * @return an array of 2 readers, the first for the output and the second
	 *         for the error streams.
	 * @throws IOException
	 */
	public static BufferedReader[] runOSCommandX(String[] command)
			throws IOException {
		return runOSCommandX(command, null, null);
	}

	/**
	 * Run on OS level command. Returns the streams to read from the command.
	 * 
	 * @param command
	 * @param env
	 *            not used; the command inherits the current environment.
	 * @param dir
	 *            The directory to use when running this command.
	 * @return an array of 2 readers, the first for the output and the second
	 *         for the error streams.
	 * @throws IOException
	 */
	public static BufferedReader[] runOSCommandX(String[] command,
			String[] env, File dir) throws IOException {
		// Both readers use the platform default charset. The array order {out, err} is what
		// processRunOSCommandX relies on.
		Process p = Runtime.getRuntime().exec(command, null, dir);
		BufferedReader err = new BufferedReader(new InputStreamReader(
				p.getErrorStream()));
		BufferedReader out = new BufferedReader(new InputStreamReader(
				p.getInputStream()));
		return new BufferedReader[] { out, err };
	}

	/**
	 * Runs the command and waits for it to end.
	 * 
	 * @param command
	 * @return the command return status.
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static int runOSCommandXStatus(String[] command)
			throws IOException, InterruptedException {
		return runOSCommandXStatus(command, null, null);
	}

	/**
	 * 
	 * @param command
	 * @param env
	 *            not used; the command inherits the current environment.
	 * @param dir
	 * @return the command return status.
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static int runOSCommandXStatus(String[] command,
			String[] env, File dir) throws IOException, InterruptedException {
		// Blocks until the process exits. Its output is read and discarded.
		Process p = Runtime.getRuntime().exec(command, null, dir);
		new Thread(() -> drain(p.getErrorStream())).start();
		drain(p.getInputStream());
		return p.waitFor();
	}

	private static void drain(InputStream in) {
		byte[] buf = new byte[4096];
		try {
			while (in.read(buf) != -1) {
				// discard
			}
		} catch (IOException e) {
			// stream closed
		}
	}

	/**
	 * Expects the {out, err} order that runOSCommandX returns. Stderr is drained on its own thread
	 * while stdout is read, so neither pipe fills up. Any non-empty error text becomes the
	 * IOException message.
	 */
	public static String processRunOSCommandX(BufferedReader[] result)
			throws IOException {
		FutureTask<String> error = new FutureTask<String>(
				() -> result[1] == null ? null : StreamUtil.toString(result[1]));
		new Thread(error).start();
		String out = StreamUtil.toString(result[0]);
		try {
			if (!ObjectHelper.isVoid(error.get())) {
				throw new IOException(error.get());
			}
		} catch (InterruptedException | ExecutionException e) {
			throw new IOException(e);
		}
		return out;
	}

	public static BufferedReader[] runOSCommandX(String command,
			String[] env, File dir) throws IOException {
		Process p = Runtime.getRuntime().exec(command, null, dir);
		BufferedReader err = new BufferedReader(new InputStreamReader(
				p.getErrorStream()));
		BufferedReader out = new BufferedReader(new InputStreamReader(
				p.getInputStream()));
		return new BufferedReader[] { out, err };
	}

	/**
	 * Launch a process and returns it without waiting for the process to end.
	 * Output and error streams won't be captured in this method; read them
	 * from the returned Process instance.
	 * 
	 * @param command
	 * @return
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static Process runOSCommandXX(String[] command)
			throws IOException, InterruptedException {
		return runOSCommandXX(command, null, null);
	}

	/**
	 * Same as <code>runOSCommandXX(String[] command)</code> but uses dir as
	 * the initial directory. Output and error streams won't be captured in
	 * this method; read them from the returned Process instance.
	 * 
	 * @param command
	 * @param env
	 *            not used; the command inherits the current environment.
	 * @param dir
	 * @return the started Process.
	 * @throws IOException
	 *             thrown when the process cannot be launched.
	 * @throws InterruptedException
	 */
	public static Process runOSCommandXX(String[] command,
			String[] env, File dir) throws IOException, InterruptedException {
		return Runtime.getRuntime().exec(command, null, dir);
	}

	/**
	 * Examines the network passed to this method and analize it to see if it is
	 * a VMWare created network.
	 * 
	 * @param settings
	 * @return
	 */
	public static boolean isVMWareNetwork(NetworkSettings settings) {
		if (settings == null) {
			return false;
		}

		// Windows matches the adapter description, and Linux matches the interface name, such as
		// "vmnet1". macOS answers false without logging, and any other OS logs a rate-limited
		// warning.
		if (IS_WINDOWS) {
			return settings.getDesc() != null && settings.getDesc().toLowerCase().startsWith("vmware");
		} else if (IS_LINUX) {
			return settings.getName().toLowerCase().startsWith("vmnet");
		} else if (!IS_MACOSX) {
			LogUtil.logWithFrequency(OSUtil.class.getName() + "OS_UNKNOWN",
					200, log, "Unknown OS type: " + OS_ARCH, 4);
		}
		return false;
	}

	/**
	 * Windows always answers false. On Linux and macOS an alias such as "eth0:1" is detected by
	 * its second-to-last character. A name shorter than two characters throws
	 * StringIndexOutOfBoundsException.
	 */
	public static boolean isSecondaryInterface(NetworkSettings settings) {
		if (settings == null) {
			return false;
		}

		if (IS_WINDOWS) {
			// Not implemented.
			return false;
		} else if (IS_LINUX) {
			// secondary interfaces end with :0 or :1 or :N. So we only check that the second last char is a ':'
			return settings.getName().charAt(settings.getName().length() - 2) == (byte)':';
		} else if (IS_MACOSX) {
			return settings.getName().charAt(settings.getName().length() - 2) == (byte)':';
		} else {
			LogUtil.logWithFrequency(OSUtil.class.getName() + "OS_UNKNOWN",
					200, log, "Unknown OS type: " + OS_ARCH, 4);
		}
		return false;
	}
	
	public static boolean isVirtualBoxNetwork(NetworkSettings settings) {
		// Unlike the VMware check, both Windows and Linux match the description. A null
		// description answers false.
		if (settings == null || settings.getDesc() == null) {
			return false;
		}

		if (IS_WINDOWS) {
			return settings.getDesc().toLowerCase().startsWith("virtualbox");
		} else if (IS_LINUX) {
			return settings.getDesc().toLowerCase().startsWith("virtualbox");
		} else if (!IS_MACOSX) {
			LogUtil.logWithFrequency(OSUtil.class.getName() + "OS_UNKNOWN",
					200, log, "Unknown OS type: " + OS_ARCH, 4);
		}
		return false;
	}

	/**
	 * NOTE: This is experimental and may be incomplete. Prints the available
	 * network interfaces.
	 * 
	 * @return always null.
	 */
	public static Set<NetworkSettings> getInterfaces() {
		try {
			Enumeration<NetworkInterface> e = NetworkInterface
					.getNetworkInterfaces();
			while (e.hasMoreElements()) {
				NetworkInterface ni = e.nextElement();
				System.out.println("name[loop: "+ni.isLoopback()+", ppp: "+ni.isPointToPoint()+", virtual: "+ni.isVirtual()+" up: "+ni.isUp()+"]: "
						+ ni.getName());
				System.out.println("IP: "+(ni.getInetAddresses().hasMoreElements() ? ni.getInetAddresses().nextElement() : null));
				System.out.println("MAC: "+HexStringX.printHex(ni.getHardwareAddress()));	
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return null;
	}

	public final static String OS_NAME = System.getProperty("os.name");
	public final static String OS_ARCH = System.getProperty("os.arch");
	public final static String OS_VERSION = System.getProperty("os.version");
	public final static String SUN_ARCH_DATA_MODEL = System
			.getProperty("sun.arch.data.model");

	/**
	 * These flags need OS_NAME set first. Static fields are initialised in textual order, so
	 * moving them above OS_NAME makes isOS call contains on null and the class fails to load.
	 */
	public final static boolean IS_WINDOWS = isOS("Windows");
	public final static boolean IS_LINUX = isOS("Linux");
	public final static boolean IS_MACOSX = isOS("OS X");

	public final static boolean IS_X86 = getArch().equalsIgnoreCase("x86");
	public final static boolean IS_AMD64 = getArch().equalsIgnoreCase("amd64");
	public final static boolean IS_ARM = getArch().equalsIgnoreCase("arm");
	public final static boolean IS_TI_AM335x = IS_ARM && IS_LINUX;
	public final static boolean IS_JAVA_64_BITS = "64"
			.equals(SUN_ARCH_DATA_MODEL);
	public final static boolean IS_JAVA_32_BITS = !IS_JAVA_64_BITS;

	/**
	 * The x86/amd64 split follows the JVM data model, not os.arch, so a 32-bit JVM on a 64-bit
	 * Windows or Linux counts as x86.
	 */
	public final static boolean IS_WIN_X86 = !IS_JAVA_64_BITS && IS_WINDOWS;
	public final static boolean IS_WIN_AMD64 = IS_JAVA_64_BITS && IS_WINDOWS;
	public final static boolean IS_LINUX_X86 = !IS_JAVA_64_BITS && IS_LINUX;
	public final static boolean IS_LINUX_AMD64 = IS_JAVA_64_BITS && IS_LINUX;
	public final static boolean IS_LINUX_ARM = IS_JAVA_32_BITS && IS_ARM;
	public final static boolean IS_LINUX_TI_AM335x = IS_ARM;
	public final static boolean IS_LINUX_FS_IMX9 = false;

	public final static String USER_NAME = System.getProperty("user.name");

	/**
	 * Sets the directory that contains the native-lib dir.
	 * 
	 * @param nativeLibDir
	 */
	public static void setNativeLibDir(String nativeLibDir) {
		// Replaces both the directory name and the resolved directory, so "/opt/app" gives
		// "/opt/app/native-lib". Only paths built afterwards are affected, and libraries already
		// loaded stay loaded.
		NATIVE_LIB_DIR_NAME = nativeLibDir + "/native-lib";
		NATIVE_LIB_DIR = NATIVE_LIB_DIR_NAME;
	}
	
	
	/**
	 * Indicates if the current user is root.
	 * @return true if is root user, false if that is not the case.
	 */
	public final static boolean isRootUser() {
		// The answer is computed once and cached for the life of the process. Windows always
		// reports false. Elsewhere, only a user.name equal to "root", ignoring case, counts.
		synchronized (OSUtil.class) {
			if(isRoot == null) {
				if(IS_WINDOWS) {
					isRoot = false;
				} else {
					if("root".equalsIgnoreCase(System.getProperty("user.name"))) {
						isRoot = true;
					} else {
						isRoot = false;
					}
				}
			}
		}
		return isRoot;
	}
	
	public static abstract class ProcessExecutor {
		private String[] commandArray;
		private String command;
		private String[] env;
		private File dir;
		private Process p;
		private BufferedReader err;
		private BufferedReader out;
		private String encoding;

		public ProcessExecutor(String command, String encoding) {
			this(command, null, null, encoding);
		}

		public ProcessExecutor(String[] command, String encoding) {
			this(command, null, null, encoding);
		}

		public ProcessExecutor(String command, String[] env, File dir,
				String encoding) {
			this.command = command;
			this.env = env;
			this.dir = dir;
			this.encoding = encoding;
		}

		public ProcessExecutor(String[] command, String[] env, File dir,
				String encoding) {
			this.commandArray = command;
			this.env = env;
			this.dir = dir;
			this.encoding = encoding;
		}

		public BufferedReader getStdout() {
			return out;
		}

		public BufferedReader getStderr() {
			return err;
		}

		/**
		 * run() is called on the calling thread, and the process is destroyed in the finally
		 * block. run() must therefore read all the output it needs before returning. Both readers
		 * are null until start() is called.
		 */
		public void start() throws Exception {
			try {
				// The array form is used whenever it was given. Unlike the static helpers, env is
				// passed through here.
				if (commandArray != null) {
					p = Runtime.getRuntime().exec(commandArray, env, dir);
				} else {
					p = Runtime.getRuntime().exec(command, env, dir);
				}
				err = new BufferedReader(new InputStreamReader(
						p.getErrorStream()));
				// A null or empty encoding falls back to the platform default charset for stdout.
				// Stderr always uses the default.
				if (encoding != null && !"".equals(encoding)) {
					out = new BufferedReader(new InputStreamReader(
							p.getInputStream(), encoding));
				} else {
					out = new BufferedReader(new InputStreamReader(
							p.getInputStream()));
				}
				run();
			} catch (Exception e) {
				throw e;
			} finally {
				if (p != null) {
					p.destroy();
				}
			}
		}

		public abstract void run() throws Exception;
	}

	/**
	 * For test purposes only.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			new ProcessExecutor("/sbin/ifconfig", null) {

				@Override
				public void run() throws Exception {
					BufferedReader br = getStdout();
					String line = null;
					while ((line = br.readLine()) != null) {
						System.out.println(line);
					}
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static volatile PlayMP3 mp3;

	/**
	 * A single PlayMP3 is created lazily, because each instance starts its own player thread.
	 * Sounds are always queued, so false comes back only for a full queue or an unreadable
	 * resource.
	 */
	public static boolean playSound(String name) {

		if (mp3 == null) {
			synchronized (OSUtil.class) {
				if (mp3 == null) {
					mp3 = new PlayMP3();
				}
			}
		}
		return mp3.play(name, true);
	}
}
