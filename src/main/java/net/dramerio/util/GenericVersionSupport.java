/*
 * Holds a software version made of a dotted version string, a minor revision and an optional date,
 * filled from constructor arguments, from configuration in onInit, or from a map in fromXMap. Each
 * path sets the fields, splits the version into major, minor and revision parts where it can, and
 * calls createHash last, so the id behind getId and hashCode is computed after the fields are set.
 * Subclasses supply setVersion, setRevision and setDate, which onInit and fromXMap call instead of
 * writing the fields directly. Equality looks at version and minor revision only, while compareTo
 * also orders by date.
 */
package net.dramerio.util;

import com.welmevio.util.DependenceUtil;

import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.xmap.XMLMarshallableUtil;

public abstract class GenericVersionSupport extends InitializableBase implements GenericVersion, Comparable {
	protected final static ClassLog log = ClassLog.getClassLog("util");
	/**
	 * Date patterns handed to DateUtil.parse: four-digit and two-digit year forms, each with and
	 * without a dot-separated hour and minute.
	 */
	protected final static String[] FORMATS = { "yyyyMMdd.HHmm", "yyMMdd.HHmm", "yyyyMMdd", "yyMMdd" };
	protected String version;
	private String versionMajor;
	private String versionMinor;
	private String versionRevision;
	protected String minorRevision;
	protected Date date;
	private String hash;

	public GenericVersionSupport() {
		super();
	}

	public GenericVersionSupport(String version, String minorRevision) {
		this(version, minorRevision, (Date) null);
	}

	protected abstract void setVersion(String version);
	protected abstract void setRevision(String revision);
	protected abstract void setDate(Date date);
	
	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		setVersion(ch.getString("version"));
		setRevision(ch.getString("revision"));
		try {
			// A date that fails to parse is logged and left null instead of aborting
			// initialization; getCompleteVersion and compareTo then see no date.
			this.date = DateUtil.parse(ch.getString("date"), FORMATS);
		}
		catch (ParseException e) {
			log.warn("SoftwareVersion() Unnable to parse date: " + ch.getString("date"));
			this.date = null;
		}
		createHash();
	}

	protected GenericVersionSupport(String version, String minorRevision, String date) {
		super();
		try {
			this.date = DateUtil.parse(date, FORMATS);
		}
		catch (ParseException e) {
			log.warn("SoftwareVersion() Unnable to parse date: " + date);
			this.date = null;
		}
		this.version = version;
		this.minorRevision = minorRevision;
		parseVersionParts(version);
		createHash();
	}

	protected GenericVersionSupport(String version, String revision, Date date) {
		this.version = version;
		this.minorRevision = revision;
		this.date = date;
		parseVersionParts(version);
		createHash();
	}

	/**
	 * Splits on dots: "1.2.3" sets major 1, minor 2 and revision 3, "1.2" sets only major and
	 * minor, and "7" sets only major. Parts that are not matched keep their previous values, and a
	 * version with four or more parts sets none of them.
	 */
	protected void parseVersionParts(String version) {
		if (version != null) {
			String[] ss = version.split("\\.");
			if (ss != null && ss.length == 3) {
				this.versionMajor = ss[0];
				this.versionMinor = ss[1];
				this.versionRevision = ss[2];
			}
			else if (ss != null && ss.length == 2) {
				this.versionMajor = ss[0];
				this.versionMinor = ss[1];
			}
			else if (ss != null && ss.length == 1) {
				this.versionMajor = ss[0];
			}
		}
	}

	protected void createHash() {
		hash = DependenceUtil.getUniqueId(this);
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public String getVersionMajor() {
		return versionMajor;
	}

	@Override
	public String getVersionMinor() {
		return versionMinor;
	}

	@Override
	public String getVersionRevision() {
		return versionRevision;
	}

	@Override
	public String getMinorRevision() {
		return minorRevision;
	}

	public Date getDate() {
		return date;
	}

	@Override
	public String getId() {
		return hash;
	}

	@Override
	public String getCompleteVersion() {
		// With version "1.2", minor revision "b" and a date, the result is "1.2-b-" followed by
		// DateUtil's nice date string; without a minor revision the date is left out even when it
		// is set.
		if (!ObjectHelper.isVoid(getMinorRevision())) {
			if (this.date != null)
				return getVersion() + "-" + getMinorRevision() + "-" + DateUtil.toNiceDateString(this.date);
			else
				return getVersion() + "-" + getMinorRevision();
		}
		else
			return getVersion();
	}

	@Override
	public String toString() {
		return "[" + getCompleteVersion() + "]";
	}

	@Override
	public int hashCode() {
		return hash.hashCode();
	}

	/**
	 * Equal when version and minor revision are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof GenericVersionSupport))
			return false;
		else {
			GenericVersionSupport other = (GenericVersionSupport) o;
			if (!ObjectHelper.equals(this.version, other.getVersion()))
				return false;
			if (!ObjectHelper.equals(this.minorRevision, other.getMinorRevision()))
				return false;
			return true;
		}
	}

	/**
	 * Include Version, MinorRevision AND DATE.
	 */
	@Override
	public int compareTo(Object o) {
		if (o == null)
			return 1;
		GenericVersionSupport other;
		if (o instanceof String)
			other = new GenericVersionSupport((String) o, null) {
				@Override
				public GenericVersion getThreePartsVersion() {
					return null;
				}

				@Override
				protected void setVersion(String version) {
				}

				@Override
				protected void setRevision(String revision) {

				}

				@Override
				protected void setDate(Date date) {
				}
			};
		else
			other = (GenericVersionSupport) o;
		// The order is version, then minor revision, then date, and the first difference decides.
		// Numeric version parts compare as numbers.
		int i = DependenceUtil.compareVersionStrings(this.version, other.getVersion());
		if (i != 0)
			return i;
		i = DependenceUtil.compareVersionStrings(this.minorRevision, other.getMinorRevision());
		if (i != 0)
			return i;
		// Dates are compared last through ObjectHelper.comparesTo, which receives null when either
		// side has no date.
		return ObjectHelper.comparesTo(this.date, other.getDate());
	}

	public String toShortString() {
		return getVersion() + (ObjectHelper.isVoid(getMinorRevision()) ? "" : "-" + getMinorRevision());
	}

	@Override
	public Map toXMap() {
		// LinkedHashMap keeps the keys in insertion order: class alias, version, revision, date;
		// fromXMap reads the same three data keys back.
		Map m = new LinkedHashMap();
		XMLMarshallableUtil.setString(m, "class", ClassFactoryUtil.getJavaClassnameAlias(this));
		XMLMarshallableUtil.setString(m, "version", getVersion());
		XMLMarshallableUtil.setString(m, "revision", getMinorRevision());
		XMLMarshallableUtil.setDate(m, "date", getDate());
		return m;
	}

	@Override
	public void fromXMap(Map m) throws InvalidFormatException {
		setVersion(XMLMarshallableUtil.getString(m, "version"));
		setRevision(XMLMarshallableUtil.getString(m, "revision"));
		setDate(XMLMarshallableUtil.getDate(m, "date"));
		// The setters run first, so the version parts and the id are derived from the restored
		// values.
		parseVersionParts(getVersion());
		createHash();
	}

	@Override
	public void addHiddenAttribute(String att) {}

	@Override
	public void addHiddenAttributes(Collection<String> atts) {}

}
