/*
 * Serves localized strings per language: onInit builds one DummyLanguage for each id in the global
 * Language_All list and records the default id, each DummyLanguage loads its entries from
 * classpath XML files into a map, and lookups of unknown tokens return a bracketed placeholder.
 * When dumpmissingentries is on, missed tokens are gathered in a static sorted set that is
 * rewritten to a file.
 */
package net.dramerio.impl.kernel;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.dramerio.framework.kernel.Language;
import net.dramerio.framework.kernel.LanguageManagement;
import net.dramerio.util.ClasspathXmlImporter;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.FileUtil;
import net.dramerio.util.InitializableBase;
import net.dramerio.util.MapUtil;
import net.dramerio.util.StringUtil;
import net.dramerio.util.log.Log;

public class DummyLanguageManagement extends InitializableBase implements LanguageManagement {
	private Map languages = Collections.synchronizedMap(new HashMap());
	private String deflangid;
	private boolean dumpmissingentries;
	/**
	 * Static and shared by all instances; assigned only when dumpmissingentries is true, which is
	 * also the only case in which getLD leads to a write here.
	 */
	private static File dumpmissingentriesfile;
	private static Set missingentries = new TreeSet();
	
	public void onInit() {
		super.onInit();
		ConfigurationHelper gl = ConfigurationHelper.getGlobal();
		// We ge the "default" language from the global configuration
		this.deflangid = gl.getString("Language_default", "en");
		// We get the languages to be serviced from the global configuration
		String[] langids = StringUtil.splitStr(gl.getString("Language_All","en"),",");
		// Example: Language_All "en,es" yields languages en and es; an id repeated in the list
		// replaces the earlier DummyLanguage.
		for(int i=0; i<langids.length; i++) {
			String langid = langids[i];
			DummyLanguage dl = new DummyLanguage(langid);
			languages.put(langid, dl);
		}		
		ConfigurationHelper ch = getConfigurationHelper();
		// We get the configuration to see if the missing entries should be dumped
		this.dumpmissingentries = ch.getBoolean("dumpmissingentries",false);
		// If so, we read the file to dump the missing entries to
		if(dumpmissingentries) {
			dumpmissingentriesfile = new File(ch.getString("dumpmissingentriesfile"));
		}
	}
	
	public Iterator getAllLanguageIds() {
		return languages.keySet().iterator();
	}
	
	/**
	 * An unknown id logs a warning and falls back to the entry stored for deflangid.
	 */
	public Language getLanguageForLanguageId(String langid) {
		Language l = (Language) languages.get(langid);
		if(l == null) {
			Log.warn("DummyLanguageManagement.getLanguageForLanguageId() language[" +langid+"] not found. Returning default");			
			return (Language) languages.get(deflangid); 
		}		
		return (Language) languages.get(langid);
	}
	
	public String getDefaultLanguageId() {
		return this.deflangid;
	}
	
	class DummyLanguage implements Language {
		private String langid;
		private Map hashdata = new HashMap();
		
		DummyLanguage(String langid) {
			this.langid = langid;
			ConfigurationHelper ch = getConfigurationHelper();
			String base = ch.getString("confbase");
			String items = ch.getString("items");			
			String[] its = StringUtil.splitStr(items,",");
			List paths = new ArrayList();
			for(int i=0; i<its.length; i++) {
				// Example: item "lang/[langid].xml" for langid es becomes "lang/es.xml", which is
				// then passed with confbase to the importer.
				paths.add(StringUtil.replaceString(its[i], "[langid]", langid));
			}
			new ClasspathXmlImporter(base,paths) {
				// Each parsed document's "data" entry is what gets merged into hashdata through
				// MapUtil.joinHash.
				protected Map obtainData(Map xmldoc) { 
					return (Map) xmldoc.get("data");
				}
				protected void processData(Map data) {
					MapUtil.joinHash(hashdata,data);
				}
			};
			// We check the data for duplicated key
			Iterator keys = hashdata.keySet().iterator();
			while(keys.hasNext()) {
				String key = (String) keys.next();
				Object obj = hashdata.get(key);
				// An array means the key was defined more than once; it is only reported
				if(obj instanceof String[]) {
					Log.warn("DummyLanguageManagement() duplicated entry: " + key);
				} else if(obj instanceof Object[]) {
					Log.warn("DummyLanguageManagement() duplicated entry: " + key);
				} else if(obj instanceof String) {
					// do nothing;
				} else {
					// Any other value type aborts construction of this language, and with it the
					// whole onInit.
					throw new RuntimeException("BAD LD CONFIG " + obj);
				}
			}
		}

		public String getLD(String ldtoken) {
			String retval = (String) hashdata.get(ldtoken);
			if(retval != null) {
				return retval;
			}
			if(dumpmissingentries) {
				addToMissingEntries(ldtoken);
			}
			// Example: a missing token "title" comes back as "[title]".
			return "[" + ldtoken + "]";
		}

		public String getLanguageId() {
			return langid;
		}
		
		public String getLanguageIso() {
			return langid;
		}

	}

	/**
	 * Synchronized and static because the set and file are shared; a key already seen returns
	 * early, while each new key rewrites the whole file from the sorted set, one line per key,
	 * such as <title>[title]</title>.
	 */
	private static synchronized void addToMissingEntries(String key) {
		if(missingentries.contains(key)) return;
		missingentries.add(key);
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		Iterator it = missingentries.iterator();
		while(it.hasNext()) {
			String ss = (String) it.next();
			pw.println("<"+ss+">[" + ss + "]</"+ss+">");
		}
		String retval = sw.toString();
		FileUtil.stringToFile(dumpmissingentriesfile, retval);
	}	
	
}
