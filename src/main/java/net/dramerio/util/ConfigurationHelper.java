/*
 * Wraps a Configuration and reads its values by key, converting stored strings into numbers,
 * booleans, chars, arrays and lists, and turning nested maps into objects through the global class
 * factory. Typed getters build on getString or getMap, which return null when the wrapped
 * configuration is null or the value has another type. The overloads that take a default use it
 * only on that null, so malformed text still throws. The X variants first look at a JVM system
 * property, and the int and boolean ones also at the global configuration, before falling back to
 * the wrapped one. Writes are passed on only when the wrapped configuration also implements
 * ConfigurationSetter.
 */
package net.dramerio.util;

import com.welmevio.util.JSONUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import net.dramerio.util.xmap.XMapUtil;

public class ConfigurationHelper implements ConfigurationSetter {

	/**
	 * Source of every key lookup; may be null, in which case those lookups yield null and the
	 * getters fall back to their defaults.
	 */
	private Configuration cfg;

	public ConfigurationHelper(Configuration cfg) {
		super();

		this.cfg = cfg;
	}

	public final boolean existsKey(final String key) {
		if (cfg != null) {
			// Presence means any non-null value of any type, so a key holding a map also counts.
			Object obj = cfg.getConfigurationValue(key);
			if (obj != null) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public final String getString(final String key) {
		if (cfg != null) {
			Object obj = cfg.getConfigurationValue(key);
			if (obj instanceof String) {
				return (String) obj;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	public final String getStringX(final String in_name, String systemPropName,
			final String def) {
		// A non-void system property wins over the configuration; only otherwise is in_name looked
		// up, with def as the last resort.
		String prop = System.getProperty(systemPropName);
		if (ObjectHelper.isVoid(prop)) {
			return getString(in_name, def);
		} else {
			return prop;
		}
	}

	public final String getStringX(String propName, final String def) {
		// The same name serves both as system property and as configuration key.
		return getStringX(propName, propName, def);
	}

	public final String getString(final String key, final String def) {
		String res = null;
		res = getString(key);
		if (res == null) {
			res = def;
		}
		return res;
	}

	public final char[] getStringAsCharArray(final String key, final char[] def) {
		String tmp = null;
		tmp = getString(key);
		if (tmp == null) {
			return def;
		} else {
			return tmp.toCharArray();
		}
	}

	public final Object getJSON(final String key) {
		Object res = null;
		String tmp = getString(key);
		if (tmp != null) {
			res = JSONUtil.fromJSON(tmp);
		}
		return res;
	}

	public final BigDecimal getBigDecimal(final String key) {
		if (cfg != null) {
			Object obj = cfg.getConfigurationValue(key);
			if (obj instanceof String) {
				// Only string values are converted; malformed text makes the BigDecimal
				// constructor throw NumberFormatException instead of returning null.
				return new BigDecimal((String) obj);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	public final BigDecimal getBigDecimal(final String key,
			final BigDecimal def) {
		BigDecimal res = null;
		res = getBigDecimal(key);
		if (res == null) {
			res = def;
		}
		return res;
	}

	public final BigDecimal getBigDecimal(final String key, final Number def) {
		BigDecimal res = null;
		res = getBigDecimal(key);
		if (res == null) {
			// Built from the double, so a def of 0.1 becomes the exact binary value
			// 0.1000000000000000055511151231257827021181583404541015625 rather than 0.1; def must
			// not be null when the key is absent.
			res = new BigDecimal(def.doubleValue());
		}
		return res;
	}

	public final Long getLong(final String key) {
		String str = null;
		str = getString(key);
		if (str != null) {
			// The prefix test runs before trimming, so " 0x1F" with a leading space goes to the
			// decimal parser and fails, while "0x1F" or "x1F" takes the hex path.
			if (str.startsWith("x") || str.startsWith("0x")) {
				return new Long(HexStringX.getLongFromHexChar(str.trim()));
			} else {
				return new Long(str.trim());
			}
		} else {
			return null;
		}
	}

	public final long getLong(final String key, final long def) {
		long defOut = def;
		String str = getString(key);
		if (str == null) {
			return defOut;
		}
		if (str.startsWith("x") || str.startsWith("0x")) {
			return HexStringX.getLongFromHexChar(str.trim());
		} else {
			// An unparsable value throws NumberFormatException; the default only covers a missing
			// key.
			return Long.parseLong(str.trim());
		}
	}

	public final long getLongX(final String in_name, String systemPropName,
			final long def) {
		String prop = System.getProperty(systemPropName);
		long res = 0L;
		if (ObjectHelper.isVoid(prop)) {
			return getLong(in_name, def);
		} else {
			try {
				// If figureOutLong throws, the system property is ignored and the configuration
				// value, or def, is used instead.
				res = ObjectHelper.figureOutLong(prop, def);
			} catch (Exception e) {
				return getLong(in_name, def);
			}
		}
		return res;
	}

	public final double getDouble(final String key, final double def) {
		double defOut = def;
		String str = getString(key);
		if (str == null) {
			return defOut;
		}
		// Like the integer getters, this throws on malformed text instead of returning def.
		return Double.parseDouble(str.trim());
	}

	public final double getDoubleX(final String in_name, String systemPropName,
			final double def) {
		String prop = System.getProperty(systemPropName);
		double res = 0D;
		if (ObjectHelper.isVoid(prop)) {
			return getDouble(in_name, def);
		} else {
			try {
				res = ObjectHelper.figureOutDouble(prop, Double.valueOf(def));
			} catch (Exception e) {
				return getDouble(in_name, def);
			}
		}
		return res;
	}

	public final int getInt(final String in_name, final int def) {
		int defOut = def;
		String str = getString(in_name);
		if (str == null) {
			return defOut;
		}
		if (str.startsWith("x") || str.startsWith("0x")) {
			// The hex result is a long narrowed to int, so any bits above the low 32 are dropped.
			return (int) HexStringX.getLongFromHexChar(str.trim());
		} else {
			return Integer.parseInt(str.trim());
		}
	}

	public final int getIntX(final String in_name, String systemPropName,
			final int def) {
		String prop = System.getProperty(systemPropName);
		int res = 0;
		if (ObjectHelper.isVoid(prop)) {
			// Unlike getLongX and getDoubleX, a missing system property is next looked up in the
			// global configuration under the same name, through a fresh helper on each call.
			prop = getGlobal().getString(systemPropName);
		}
		if (ObjectHelper.isVoid(prop)) {
			return getInt(in_name, def);
		} else {
			try {
				res = ObjectHelper.figureOutInteger(prop, def);
			} catch (Exception e) {
				return getInt(in_name, def);
			}
		}
		return res;
	}

	public final int[] getIntArray(final String in_name, final int[] def) {
		String str = getString(in_name);
		if (str == null) {
			return def;
		}
		List<String> l = StringUtil.toList(str, ",");
		int[] ii = new int[l.size()];
		int index = 0;
		for (String s : l) {
			// Entries are trimmed before parsing; any non-numeric entry throws
			// NumberFormatException, since def only covers a missing key.
			ii[index++] = Integer.parseInt(s.trim());
		}
		return ii;

	}

	public final char getChar(String key, final char def) {
		char res;
		String s = getString(key);
		// Only a value of exactly one character is used; "ab" or "" yields def.
		if ((s != null) && (s.length() == 1)) {
			res = s.charAt(0);
		} else {
			res = def;
		}
		return res;
	}

	public final Vector getVector(String name) {
		return getVector(name, null, false);
	}

	public final Vector getVector(String name, String def, boolean trim) {
		Vector vec;
		String str = getString(name);
		// def is split the same way as a stored value, and null is returned only when both are
		// missing.
		if ((str == null) && (def == null)) {
			return null;
		}
		if (str == null) {
			str = def;
		}
		vec = new Vector();
		// StringTokenizer drops empty tokens, so "a,,b" gives [a, b], and without trim "a, b"
		// gives "a" and " b".
		StringTokenizer st = new StringTokenizer(str, ",");
		String tk;
		while (st.hasMoreTokens()) {
			tk = st.nextToken();
			if (trim) {
				vec.addElement(tk.trim());
			} else {
				vec.addElement(tk);
			}
		}

		return vec;
	}

	public final List getList(String name) {
		return getList(name, null, false);
	}

	public final List getList(String name, String def, boolean trim) {
		List vec;
		String str = getString(name);
		if ((str == null) && (def == null)) {
			return null;
		}
		if (str == null) {
			str = def;
		}
		vec = new ArrayList();
		// Splits exactly as getVector does, but collects into an ArrayList.
		StringTokenizer st = new StringTokenizer(str, ",");
		String tk;
		while (st.hasMoreTokens()) {
			tk = st.nextToken();
			if (trim) {
				vec.add(tk.trim());
			} else {
				vec.add(tk);
			}
		}

		return vec;
	}

	public final boolean getBoolean(final String in_name, final boolean def) {
		boolean defOut;
		defOut = def;
		String str = getString(in_name);
		if (str == null) {
			return defOut;
		}
		try {
			// Numeric text maps 0 to false and any other integer to true, e.g. "2" gives true;
			// other text goes to Boolean.valueOf, which is true only for "true" ignoring case. No
			// trim is applied, so " 1" reaches Boolean.valueOf and gives false.
			int i = Integer.parseInt(str);
			if (i == 0) {
				return false;
			} else {
				return true;
			}
		} catch (NumberFormatException e) {
			return Boolean.valueOf(str).booleanValue();
		}
	}

	public final boolean getBooleanX(final String in_name,
			String systemPropName, final boolean def) {
		String prop = System.getProperty(systemPropName);
		boolean res = false;
		if (ObjectHelper.isVoid(prop)) {
			prop = getGlobal().getString(systemPropName);
		}
		if (ObjectHelper.isVoid(prop)) {
			return getBoolean(in_name, def);
		} else {
			try {
				res = ObjectHelper.figureOutBoolean(prop, def);
			} catch (Exception e) {
				return getBoolean(in_name, def);
			}
		}
		return res;
	}

	public final Map getMap(final String key) {
		if (cfg != null) {
			Object obj = cfg.getConfigurationValue(key);
			if (obj instanceof Map) {
				return (Map) obj;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	public final Object getObject(final String key, final Map props) {
		Map m = getMap(key);
		if (m != null) {
			if (props != null) {
				// Extra properties are combined with the configured map through MapUtil.joinHash
				// before the object is built.
				MapUtil.joinHash(m, props);
			}
			return getObjectFromMap(m);
		} else {
			return null;
		}
	}

	public final Object getObject(final String key) {
		Map m = getMap(key);
		if (m != null) {
			return getObjectFromMap(m);
		} else {
			return null;
		}
	}

	private Object getObjectFromMap(Map m) {
		// Object creation is delegated to ClassFactoryUtil with the global ClassFactoryManager.
		return ClassFactoryUtil.getObject(ClassFactoryManager.getGlobal(), m);
	}

	public final List getObjectList(final String key, final String subkey) {
		Map m = getMap(key);
		if (m == null) {
			String ss = getString(key);
			if (ss != null) {
				// A key holding a plain string rather than a map yields an empty list, while an
				// absent key yields null, so callers can tell the two apart.
				return Collections.EMPTY_LIST;
			}
			return null;
		} else {
			ArrayList al = new ArrayList();
			List lst = XMapUtil.getMultipleChild(m, subkey);
			Iterator iterator = lst.iterator();
			while (iterator.hasNext()) {
				// Each child found under subkey is cast to Map, so a non-map child throws
				// ClassCastException.
				Map m2 = (Map) iterator.next();
				al.add(getObjectFromMap(m2));
			}
			return al;
		}
	}

	public final List getMapList(final String key, final String subkey) {
		// An existing key whose value is not a map gives an empty list rather than null.
		if (existsKey(key)) {
			ArrayList al = new ArrayList();
			Map m = getMap(key);
			if (m != null) {
				List lst = XMapUtil.getMultipleChild(m, subkey);
				Iterator iterator = lst.iterator();
				while (iterator.hasNext()) {
					Map m2 = (Map) iterator.next();
					al.add(m2);
				}
			}
			return al;
		} else {
			return null;
		}
	}

	public final List getList(final String key, final String subkey) {
		Map mm = getMap(key);
		if (mm != null) {
			return XMapUtil.getMultipleChild(mm, subkey);
		} else {
			return null;
		}
	}

	public final List getList(final String[] key, final String[] subkey) {
		// key and subkey are paired by index, so their lengths must match.
		if (key.length != subkey.length) {
			throw new RuntimeException("LENGTH_IS_NOT_EQUALS_IN_KEY_AND_SUBKEY");
		}
		List l = null;
		for (int i = 0; i < key.length; i++) {
			List tmp = getList(key[i], subkey[i]);
			if (tmp != null) {
				if (l == null) {
					// The first non-null list becomes the result and later lists are appended to
					// it in key order; null comes back only when every lookup gives null.
					l = tmp;
				} else {
					l.addAll(tmp);
				}
			}
		}
		return l;
	}

	public final Object getRaw(String key) {
		if (cfg != null) {
			// Returns the stored value unconverted, whatever its type.
			return cfg.getConfigurationValue(key);
		} else {
			return null;
		}
	}

	// --------//
	// STATIC //
	// --------//
	public static final ConfigurationHelper getGlobal() {
		// Builds a new helper over the global configuration on every call; nothing is cached here.
		return new ConfigurationHelper(ConfigurationManager.getGlobal());
	}

	@Override
	public void setConfigurationValue(String key, Object value) {
		// The write is silently dropped when the wrapped configuration does not implement
		// ConfigurationSetter.
		if (this.cfg instanceof ConfigurationSetter) {
			((ConfigurationSetter)this.cfg).setConfigurationValue(key, value);
		}
	}
}
