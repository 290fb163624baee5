/*
 * Collects class-factory alias definitions by importing a list of XML files under META-INF/ from
 * the classpath and merging each top-level map of every file into the aliases map. The list is a
 * fixed set of names, then definitions named in a system property, then files given to the
 * constructor or added later. addClassFactoryFile clears inited and runs init again before
 * notifying listeners; addClassFactoryMap merges a map directly and notifies listeners without a
 * re-import.
 */
package net.dramerio.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AliasClassFactory extends BaseClassFactory {

	/**
	 * Static and read once at class load, so later changes to the system property have no effect.
	 */
	static List<String> defs;
	List otherfiles = new ArrayList<String>();

	static {
		defs = new ArrayList<String>();
		String s = System.getProperty("com.welmevio.system.defs", "");
		if (!ObjectHelper.isVoid(s)) {
			defs = StringUtil.toList(s, ",");
		}
	}

	/**
	 * The base constructor.
	 */
	public AliasClassFactory() {
		this(null);
	}

	public AliasClassFactory(List<String> additionalAliasesFile) {
		if (additionalAliasesFile != null) {
			this.otherfiles.addAll(additionalAliasesFile);
		}
		init();
	}

	public synchronized void addClassFactoryFile(String file) {
		this.otherfiles.add(file);
		// Clearing inited lets init import again with the new file added.
		inited = false;
		init();
		notifyReload();
	}

	public void addClassFactoryMap(Map additional) {
		// Nested maps in the added map are merged into the map already stored under the same key;
		// where that key holds no map, the added map is stored as it is.
		joinHash(aliases, additional);
		notifyReload();
	}

	protected List<String> getAliasesFiles() {
		List arrfiles = new ArrayList<String>();
		arrfiles.add("aliases.xml");
		arrfiles.add("xaliases.xml");
		arrfiles.add("yaliases.xml");
		arrfiles.add("zaliases.xml");
		arrfiles.add("configuration.xml");
		arrfiles.add("connectors.xml");
		arrfiles.add("xconnectors.xml");
		arrfiles.add("yconnectors.xml");
		arrfiles.add("zconnectors.xml");
		// definitions named in the com.welmevio.system.defs system property
		for (String def : defs) {
			// Example: a property value of "a,b" adds definitions/a.xml and definitions/b.xml.
			arrfiles.add("definitions/" + def + ".xml");
		}
		if (otherfiles != null)
			arrfiles.addAll(otherfiles);
		return arrfiles;
	}

	protected void generateData(final Map aliases, final Map virtualnames) {
		new ClasspathXmlImporter("META-INF/", getAliasesFiles()) {

			protected Map obtainData(Map xmldoc) {
				Map retval = new HashMap();
				for (Iterator it = xmldoc.entrySet().iterator(); it.hasNext();) {
					Map.Entry me = (Map.Entry) it.next();
					String key = (String) me.getKey();
					Object value = me.getValue();
					// Top-level values that are not maps are dropped, and each kept map is tagged
					// in place with its own key under __name__.
					if (value instanceof Map) {
						Map mm = (Map) value;
						mm.put("__name__", key);
						retval.put(key, mm);
					}
				}
				return retval;
			}

			protected void processData(Map al) {
				joinVirtualHash(aliases, al, virtualnames);
			}
		};
	}

	private void joinVirtualHash(Map org, Map append, Map virtualnames) {
		for (Iterator it = append.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			Map data = (Map) append.get(key);
			joinVirtualMap(org, key, data, virtualnames);
		}
	}

	/**
	 * Example: org {x:{a:1}} and append {x:{b:2}, y:3} give {x:{a:1, b:2}, y:3}; keys must be
	 * Strings or the cast fails.
	 */
	private void joinHash(Map org, Map append) {
		for (Iterator it = append.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			Object data = append.get(key);
			if (data instanceof Map && org.get(key) instanceof Map) {
				joinHash((Map) org.get(key), (Map) data);
			}
			else {
				org.put(key, data);
			}
		}
	}

}
