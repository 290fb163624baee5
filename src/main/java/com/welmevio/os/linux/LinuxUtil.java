/*
 * Static helpers for preparing files and services on a Linux host. They set a file's owner and
 * POSIX mode, write a classpath resource or a string to a path, and run update-rc.d and init.d
 * scripts. The two copy methods write contents only when override is set or the path is missing,
 * but they reapply owner and mode either way, and they return whether contents were written. The
 * two board checks run an external memory script once, parse its output as an integer, and cache
 * the answer in a static Boolean under the class lock.
 */
package com.welmevio.os.linux;

import com.welmevio.os.OSUtil;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.util.Iterator;

import net.dramerio.util.FileUtil;
import net.dramerio.util.URLUtil;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.log.ClassLogFactory;

public class LinuxUtil {

	/**
	 * The bounds are exclusive. isBBWhite accepts a value strictly between the two WHITE limits,
	 * and isBBB accepts a value strictly between the two BLACK limits, in whatever unit the memory
	 * script prints.
	 */
	private static final int WHITE_MEM_MIN = 250000;
	private static final int WHITE_MEM_MAX = 270000;
	private static final int BLACK_MEM_MIN = 480000;
	private static final int BLACK_MEM_MAX = 540000;
	
	private static ClassLog log = ClassLogFactory.getLog("[LINUX]");
	
	public static void changeOwner(Path path, String user) throws IOException {
		// lookupPrincipalByName throws UserPrincipalNotFoundException, an IOException, when the
		// user name is unknown, so the owner is left as it was.
		UserPrincipal  userPrincipal = path.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName(user);
		Files.setOwner(path, userPrincipal);
	}
	
	public static void changeMode(Path path, String posixPermissions) throws IOException {
		// The expected form is the nine-character rwx string, for example "rw-r--r--". fromString
		// throws IllegalArgumentException on anything else.
		Files.setPosixFilePermissions(path, PosixFilePermissions.fromString(posixPermissions));
	}
	
	public static boolean copyResourceToPath(String resourcePath, Path filePath, String owner, String posixPermissions, boolean override) throws IOException {
		// The owner is resolved before anything is written, so an unknown owner fails the call and
		// leaves the file untouched.
		UserPrincipal  user = filePath.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName(owner);
		boolean changed = false;
		// Because of NOFOLLOW_LINKS, a symlink counts as present even when its target is missing,
		// so it is replaced only if override is true.
		if (override || !Files.exists(filePath, LinkOption.NOFOLLOW_LINKS)) {
			log.info("Updating " + filePath.toString() + " contents.");
			
			Iterator<Path> path = URLUtil.loadResources(resourcePath);
			
			// A null or empty iterator means no match was found. The caller then gets
			// FileNotFoundException, and nothing is written or chmodded.
			if (path == null || !path.hasNext()) {
				log.error("Unable to find the resource: " + resourcePath + ".");
				throw new FileNotFoundException("Unable to find the resource: " + resourcePath + ".");
			}
			
			// Only the first match is copied. REPLACE_EXISTING lets it overwrite a file that is
			// already present when override is set.
			Path p = path.next();
			
			log.info("Saving resource: " + resourcePath + " from: " + p.toAbsolutePath().toString());
			Files.copy(p, filePath, StandardCopyOption.REPLACE_EXISTING);
			
			// A second match is logged, and only that one is named. The copy already done still
			// stands.
			if (path.hasNext()) {
				log.error("More than one resource: " + resourcePath + ". Not used resource at: " + path.next().toAbsolutePath().toString());
			}
			changed = true;
		}
		
		// This runs whether or not contents were copied, so an existing file is still brought to
		// the requested owner and mode.
		Files.setOwner(filePath, user);
		Files.setPosixFilePermissions(filePath, PosixFilePermissions.fromString(posixPermissions));
		return changed;
	}
	
	public static boolean copyContentToPath(String content, Path filePath, String owner, String posixPermissions, boolean override) throws IOException {
		UserPrincipal  user = filePath.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName(owner);
		boolean changed = false;
		if (override || !Files.exists(filePath, LinkOption.NOFOLLOW_LINKS)) {
			// The whole content string goes into the log.
			log.info("Updating " + filePath.toString() + " with contents: " + content);
			FileUtil.stringToFile(filePath.toFile(), content);
			changed = true;
		}

		// The mode is set before the owner. If either step throws, both are tried again with the
		// owner first, and a second failure propagates to the caller.
		try {
			Files.setPosixFilePermissions(filePath, PosixFilePermissions.fromString(posixPermissions));
			Files.setOwner(filePath, user);
		} catch (Exception e) {
			log.warn("Error changiung permission/owner in file: " + filePath.toString() + ". Message: "+e.getMessage());
			
			// Retry in the opposite order.
			Files.setOwner(filePath, user);
			Files.setPosixFilePermissions(filePath, PosixFilePermissions.fromString(posixPermissions));
		}
		return changed;
	}

	/**
	 * "defaults" registers the script and "remove" unregisters it. On a non-Linux host nothing
	 * runs. Only the first reader returned by the command is read and echoed to stdout.
	 */
	public static void enableInitdService(String initdService, boolean install) throws IOException {
		if (OSUtil.IS_LINUX) {
			BufferedReader[] br = OSUtil.runOSCommandX("/usr/sbin/update-rc.d " + initdService  + " " + (install ? "defaults" : "remove"));
			String r = FileUtil.readerToString(br[0]);
			System.out.println("[LinuxUtil.enableInitdService(" + initdService + ":" + install + ")] " + r );
		}
	}

	/**
	 * The script at /etc/init.d/<name> gets the argument "start" or "stop". This is a no-op off
	 * Linux, and only the first reader's output is printed.
	 */
	public static void startInitdService(String initdService, boolean start) throws IOException {
		if (OSUtil.IS_LINUX) {
			BufferedReader[] br = OSUtil.runOSCommandX("/etc/init.d/" + initdService  + " " + (start ? "start" : "stop"));
			String r = FileUtil.readerToString(br[0]);
			System.out.println("[LinuxUtil.startInitdService(" + initdService + ":" + start + ")] " + r );
		}
	}
	
	/**
	 * Stays null until the first successful isBBB call, then holds the cached answer for the life
	 * of the class.
	 */
	private static Boolean isBBB = null;
	
	/**
	 * Off AM335x this throws "INVALID_SYSTEM" and caches nothing, so every call throws again. The
	 * script output must be a bare integer, or parseInt throws NumberFormatException before
	 * caching. Example: 512000 lies inside (480000, 540000), so the result is true, while exactly
	 * 540000 gives false.
	 */
	public static synchronized boolean isBBB() throws IOException {
		if (isBBB == null) {
			if (!OSUtil.IS_TI_AM335x) {
				throw new IOException("INVALID_SYSTEM");
			}
	
			String totalMemoryCommand = "/home/welmevio/bin/get_total_mem.sh";
			BufferedReader[] br = OSUtil.runOSCommandX(totalMemoryCommand);
	
			String mem = FileUtil.readerToString(br[0]);
			int m = Integer.parseInt(mem);
	
			if (m > BLACK_MEM_MIN && m < BLACK_MEM_MAX) {
				isBBB = true;
			} else {
				isBBB = false;
			}
		}
		
		return isBBB;
	}

	/**
	 * Null until the first successful isBBWhite call, then the cached answer.
	 */
	private static Boolean isBBWhite = null;
	
	/**
	 * Same flow as isBBB with the WHITE range. Example: 262144 lies inside (250000, 270000), so
	 * the result is true. The memory script runs again here, because the two caches are separate.
	 */
	public static synchronized boolean isBBWhite() throws IOException {
		if (isBBWhite == null) {
			if (!OSUtil.IS_TI_AM335x) {
				throw new IOException("INVALID_SYSTEM");
			}
	
			String totalMemoryCommand = "/home/welmevio/bin/get_total_mem.sh";
			BufferedReader[] br = OSUtil.runOSCommandX(totalMemoryCommand);
	
			String mem = FileUtil.readerToString(br[0]);
			int m = Integer.parseInt(mem);
	
			if (m > WHITE_MEM_MIN && m < WHITE_MEM_MAX) {
				isBBWhite = true;
			} else {
				isBBWhite = false;
			}
		}
		
		return isBBWhite;
	}
}
