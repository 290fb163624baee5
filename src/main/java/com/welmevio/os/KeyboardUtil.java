package com.welmevio.os;

import com.sun.jna.Platform;

import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.StringUtil;

public class KeyboardUtil {

    private static final String NATIVE_LIB_DIR = ConfigurationHelper.getGlobal().getString("native-lib-dir","native-lib");

    /**
     * Determines if the current system is x64 architecture or not.
     * 
     * @return true if the architecture is x64 ; false if the architecture is x86 or undetermined.
     */
    public static boolean is64Bits() {
        // os.arch reports the JVM's architecture, so a 32-bit JVM on a 64-bit OS counts as not
        // 64-bit.
        String arch = System.getProperty("os.arch");
        // Any value containing "64" counts, for example "amd64" or "aarch64".
        if (arch.indexOf("64") != -1)
            return true;
        return false;

    }

    /**
     * Builds a native library path from a base name: strips ".dll" (Windows) or ".so" (other OS),
     * appends "64" on a 64-bit JVM. Example: "foo.so" on amd64 Linux with the default dir gives
     * "native-lib/foo64".
     */
    public static String getLibraryName(String winName, String linuxName) {
        String name = null;
        if (Platform.isWindows()) {
            name = StringUtil.replaceString(winName, ".dll", "");
            if (is64Bits())
                name = name + "64";
        }
        else {
            name = StringUtil.replaceString(linuxName, ".so", "");
            if (is64Bits())
                name = name + "64";
        }
        // set the full path of the library
        name = NATIVE_LIB_DIR + System.getProperty("file.separator") + name;
        return name;
    }

    public static String getLibraryName(String name) {
	// Uses one base name for both platforms.
	return getLibraryName(name, name);
    }
}
