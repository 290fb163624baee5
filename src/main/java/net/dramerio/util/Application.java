/*
 * Describes one application by name and SoftwareVersion, filled in by a constructor, by onInit
 * from configuration, or by parsing a version text in fromString or fromURL. Each path that sets
 * name or version recomputes the MD5-based hash, so the ID and hashCode stay in step with the
 * fields. equals and compareTo both look at the name first and then the version. fromString
 * expects name, version, revision and date on the first four lines of the text, in that order.
 */
package net.dramerio.util;

import com.welmevio.util.RegexpUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.regex.Pattern;

import net.dramerio.util.log.ClassLog;

/**
 * Represents an application with name and version number.
 * 
 */
public class Application extends InitializableBase implements Comparable<Application> {

    private static final ClassLog log = ClassLog.getClassLog("[APPLICATION]");

    /**
     * True when the system property com.welmevio.util.dev reads as a true boolean through
     * ObjectHelper.figureOutBoolean. The default "0" or any exception leaves it false. It lets
     * fromString return a placeholder application instead of null when no name is found.
     */
    private static boolean DEBUG_ENV;
    static {
        DEBUG_ENV = false;
        try {
            DEBUG_ENV = ObjectHelper.figureOutBoolean(System.getProperty("com.welmevio.util.dev", "0"), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Pattern namePattern;
    private static Pattern versionPattern;
    private static Pattern revisionPattern;
    private static Pattern datePattern;
    static {
        // All four patterns are the same. The greedy ^.* runs up to the last colon on the line and
        // the group captures the rest, so "version: 1.2" yields " 1.2" before the trim in
        // fromString.
        namePattern = Pattern.compile("^.*:(.*)$");
        versionPattern = Pattern.compile("^.*:(.*)$");
        revisionPattern = Pattern.compile("^.*:(.*)$");
        datePattern = Pattern.compile("^.*:(.*)$");
    }

    public Application() {
        // nothing
    }

    /**
     * The hash is built here, in onInit and in the setters. The no-arg constructor leaves it as it
     * is.
     */
    protected Application(String name, SoftwareVersion version) {
        this.name = name;
        this.version = version;
        createHash();
    }

    protected Application(String name) {
        this(name, null);
    }

    /**
     * @see net.dramerio.util.InitializableBase#onInit()
     */
    @Override
    public void onInit() {
        super.onInit();
        // Reads name, version and revision from this object's configuration and builds the
        // SoftwareVersion with no date, then rebuilds the hash only after both fields are set.
        ConfigurationHelper ch = getConfigurationHelper();
        name = ch.getString("name");
        version = new SoftwareVersion(ch.getString("version"), ch.getString("revision"));
        createHash();
    }

    public String getName() {
        return name;
    }

    public SoftwareVersion getVersion() {
        return version;
    }

    protected void setName(String name) {
        this.name = name;
        createHash();
    }

    protected void setVersion(SoftwareVersion version) {
        this.version = version;
        createHash();
    }

    public String getID() {
        return hash;
    }

    public String toString() {
        return "[NAME " + name + ", " + (version != null ? version : "");
    }

    /**
     * Creates an Application object from the info in the arg.
     */
    public static Application fromString(String s) throws IOException {
        // Each readLine consumes the next line, so the fields must come in the fixed order name,
        // version, revision, date, one per line.
        BufferedReader sr = new BufferedReader(new StringReader(s));
        String line = sr.readLine();
        String name = RegexpUtil.findMatch(line, namePattern);
        if (name != null) name = StringUtil.btrim(name, "");
        // A missing name is the only case where DEBUG_ENV matters. In that mode an UnnamedApp
        // placeholder comes back; otherwise a warning is logged and null is returned.
        if (ObjectHelper.isVoid(name)) {
            if (DEBUG_ENV)
                return new Application("UnnamedApp", new SoftwareVersion("9.9.9", "", "140911")); // NOPMD
            else {
                log.warn("application name not found in version file: " + line);
                return null;
            }
        }

        line = sr.readLine();
        String version = RegexpUtil.findMatch(line, versionPattern);
        if (version != null) version = StringUtil.btrim(version, "");
        // Version and revision are required, and a missing one makes the whole parse return null.
        if (ObjectHelper.isVoid(version)) {
            log.warn("application version not found in version file: " + line);
            return null;
        }

        line = sr.readLine();
        String revision = RegexpUtil.findMatch(line, revisionPattern);
        if (revision != null) revision = StringUtil.btrim(revision, "");
        if (ObjectHelper.isVoid(revision)) {
            log.warn("application revision not found in version file: " + line);
            return null;
        }

        line = sr.readLine();
        String date = RegexpUtil.findMatch(line, datePattern);
        if (date != null) date = StringUtil.btrim(date, "");
        // The date is optional. When it is absent, this is only reported at debug level and the
        // application is still built with the date value as found.
        if (ObjectHelper.isVoid(date) && log.isDebugEnabled()) {
            log.debug("application date not found in version for: " + name + "-" + version + "-" + revision);
        }

        return new Application(name, new SoftwareVersion(version, revision, date));
    }

    public static Application fromURL(URL fileURL) throws IOException {
        // Reads the whole resource as text and parses it exactly as fromString does, returning
        // null under the same conditions.
        return fromString(URLUtil.readURL(fileURL));
    }

    private String name;
    private SoftwareVersion version;
    private String hash;

    public int hashCode() {
        return hash.hashCode();
    }

    /**
     * Equality uses name and version directly, while hashCode uses the hash built from the same
     * two fields whenever they are set.
     */
    public boolean equals(Object o) {
        if (o == null) return false;
        if (o instanceof Application) {
            Application other = (Application) o;
            // Both fields are compared with ObjectHelper.equals; they are the same pair that
            // createHash feeds into the hash.
            if (!ObjectHelper.equals(name, other.getName())) return false;
            if (!ObjectHelper.equals(version, other.getVersion())) return false;
            return true;
        }
        return false;
    }

    public int compareTo(Application o) {
        // A null argument sorts before any application, so this object compares as greater.
        if (o == null) {
            return 1;
        }
        if (o instanceof Application) {
            Application other = (Application) o;
            // Names decide the order, and versions only break ties between equal names.
            int i = ObjectHelper.comparesTo(name, other.getName());
            if (i != 0) return i;
            return ObjectHelper.comparesTo(version, other.getVersion());
        }
        return 1;
    }

    private void createHash() {
        // Hashes the name followed by the decimal version.hashCode(). For name "app" and a version
        // whose hashCode is 42, the input is "app42". A null name or a null version contributes an
        // empty string.
        hash = MD5Util.getMD5FromString((name != null ? name : "")
                + (version != null ? Integer.valueOf(version.hashCode()) : ""));
    }

}
