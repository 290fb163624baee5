/*
 * Keeps a tree of configuration entries holding parameter values as JSON strings under
 * slash-separated paths, and saves or reloads that tree as an XMap file. onInit picks the root
 * entry from configuration or creates an empty root folder and resolves the persistence file; load
 * must then run, or be forced, before add, get and getKeys answer. add creates any missing folders
 * along a key's path and stores or overwrites the leaf, and get walks the same path back. persist
 * writes the whole root tree to the file.
 */
package com.welmevio.framework.impl.params;

import com.welmevio.framework.spec.ParameterManagement;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.FileUtil;
import net.dramerio.util.InitializableBase;
import net.dramerio.util.StringUtil;
import net.dramerio.util.conf.ConfigEntry;
import net.dramerio.util.conf.ConfigEntryManager;
import net.dramerio.util.conf.ConfigEntrySetter;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.log.ClassLogFactory;
import net.dramerio.util.xmap.XMapDumpException;
import net.dramerio.util.xmap.XMapManager;
import net.dramerio.util.xmap.XMapParser;

public class DefaultParameterManagement extends InitializableBase implements ParameterManagement {

	private static final String SEPARATOR = "/";
	private static final String ROOT_FOLDER_NAME = "root";
	private static ClassLog log = ClassLogFactory.getLog("com.welmevio.ParameterManagement");
	private ConfigEntry configEntry;
	private File paramsFile;
	/**
	 * True once the file's parent directory is known to exist; persist and load refuse to touch
	 * the file otherwise.
	 */
	private boolean paramsFileExists = false;
	/**
	 * Gate for add, get and getKeys; set by load, including a forced load that keeps the current
	 * tree.
	 */
	private boolean loaded = false;
	
	public DefaultParameterManagement() {
		super();
	}	
	
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();		
		configEntry =  (ConfigEntry) ch.getObject("configEntry");
		
		if (configEntry == null) {
			// The default root is a folder named root, the same child name load looks for in the
			// file's tree when replacing the root.
			configEntry = ConfigEntryManager.getGlobal().getFactory().createEntry(SEPARATOR+ROOT_FOLDER_NAME+SEPARATOR, null);
		}
		
		if (!(configEntry instanceof ConfigEntrySetter)) {
			log.warn("onInit() parameters holder is read only. Changes won't be saved.");
		}
		// System properties in the configured path are expanded before the file is resolved.
		String fileName = StringUtil.replaceSystemProperties(ch.getString("file"));
		if (fileName == null) {
			log.warn("onInit() no persistence file specified. Changes won't be saved.");
		}else{
			log.debug("onInit() persistence file: "+fileName);
			paramsFile = new File(fileName);
			try {
				// Only the parent directory is created here; the file itself is written on the
				// first persist.
				FileUtil.makeSureDirectoryExists(paramsFile.getParentFile());				
				paramsFileExists = true;
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}		
	}
	
	public synchronized void persist() {
		if (!paramsFileExists){			
			log.warn("persist() directory: "+paramsFile+" does not exist. Unable to persist.");
			return;
		}
		Map m = new HashMap();
		configEntry.toMap(m);
		XMapParser parser = XMapManager.getDefaultParser();
		try {
			// The whole tree under the current root overwrites the file; a dump failure only
			// prints a stack trace and the file is left as before.
			String rr = parser.mapToString("aliases", m, true);
			FileUtil.stringToFile(paramsFile, rr);
		} catch (XMapDumpException e) {
			e.printStackTrace();
		}		
	}
	
	

	
	public synchronized boolean load(boolean force) {
		Map m = new HashMap();
		// Parsed content goes into a scratch entry first, so the current root is replaced only
		// when the file actually holds a root child.
		ConfigEntry tmpEntry = ConfigEntryManager.getGlobal().getFactory().createEntry("tmp"+SEPARATOR, null);
		if (!paramsFileExists){			
			log.warn("load() directory: "+paramsFile+" does not exist. Unable to load existing parameters.");
			// A forced load with no usable directory marks the configuration loaded with the tree
			// from onInit, yet still returns false.
			if (force){
				log.warn("load() using empty configuration.");
				loaded = true;
				return false;
			}else{
				return false;
			}			
		}
		if (paramsFile != null) {			
			// A missing file is not an error: m stays empty, the scratch tree gets no root child,
			// and the current root is kept.
			if(paramsFile.exists()){			
				InputStream is = null;
				try {
					is = new BufferedInputStream(new FileInputStream(paramsFile));
					m = XMapManager.getDefaultParser().loadFromInputStream(is, true);
					loaded = true;
				} catch (Exception e) {
					log.error("load() error loading file "+paramsFile.getAbsolutePath(), e);
					// On a parse failure a forced load deletes the unreadable file and continues
					// with the current tree, returning true; without force it returns false and
					// leaves loaded as it was.
					if (force){
						try {						
							if (paramsFile.delete()){								
								log.warn("load() persistent file "+paramsFile.getAbsolutePath()+" deleted!!");
								log.warn("load() persistent file "+paramsFile.getAbsolutePath()+" will be created next time persist() is used.");
							}
							loaded = true;
							return true;
						} catch (Exception e2) {
							log.error("load() error removing persistent file "+paramsFile.getAbsolutePath());
						}						
					}
					return false;
				}finally{
					// The stream is closed on every path, including the returns inside the catch
					// block.
					if (is != null){
						try {
							is.close();
						} catch (Exception e) {
							log.error("",e);
						}
					}
				}
			}
			// Example: a file whose tree has a root child holding folder net with entry port makes
			// that root child the new configEntry, so get of /net/port then finds port.
			tmpEntry.fromMap(m);
			if (tmpEntry.getChild(ROOT_FOLDER_NAME)!=null){
				configEntry = tmpEntry.getChild(ROOT_FOLDER_NAME);
			}			
		}
		loaded = true;
		return true;
	}
	
	public synchronized boolean add(String key, String jsonString){
		if (!loaded){
			log.warn("add() configuration not loaded. Please use load() method");
			return false;
		}

		System.out.println(configEntry);
		
		// Keys are normalized to start with the separator; net/port becomes /net/port, which
		// verifyKey accepts.
		if ((key != null) && (!key.startsWith(SEPARATOR))){
			key = SEPARATOR+key;
		}
		
		if (verifyKey(key)){
			// The leading separator is stripped so the new entry's name is the relative path, such
			// as net/port; makeSureDirectoriesExist and internalAddChild split that name into
			// folders and leaf.
			key = key.substring(1);	
			if (configEntry instanceof ConfigEntrySetter){
				ConfigEntry ce = ConfigEntryManager.getGlobal().getFactory().createEntry(key,jsonString);
				if (makeSureDirectoriesExist(ce)){
					internalAddChild(ce);
					return true;	
				}				
			}else{
				log.warn("add() parameter holder cannot accpet new values.");
			}
			
		}				
		return false;
	}

	public String get(String key) {
		if (!loaded){
			log.warn("get() configuration not loaded. Please use load() method");
			return null;
		}
	
		ConfigEntry folder = internalGetFolder(key);
		if (folder == null)
			{
				log.warn("get() Unable to fetch folder for: "+key);
				return null;
			}
		// The last path segment names the entry inside the folder; /net/port looks up port in
		// folder net.
		ConfigEntry ce = folder.getChild(getParameterKey(key));
		if (ce == null) {
			return null;
		}
		return ce.getValue();
	}

	public Iterator<String> getKeys() {
		if (!loaded){
			log.warn("getKeys() configuration not loaded. Please use load() method");
			// Returns null rather than an empty iterator when not loaded, so callers must check.
			return null;
		}
		List<String> keys = new ArrayList<String>();
		// Keys are built from the root's children down, so the root's own name never appears: a
		// leaf port under folder net yields /net/port.
		for(ConfigEntry child: configEntry.getChildrenList()){
			getKeysInternal("",child, keys);
		}
		return keys.iterator();		
	}
	
	
	private void getKeysInternal(String baseKey,ConfigEntry ce, List<String> keys){
		if (ce.isFolder()){
			for(ConfigEntry child: ce.getChildrenList()){
				getKeysInternal(baseKey+SEPARATOR+ce.getName(),child, keys);
			}
		}else{
			keys.add(baseKey+SEPARATOR+ce.getName());
		}
	}
	
	
	

	private boolean internalAddChild(ConfigEntry ce) {
		ConfigEntry folder = internalGetFolder(ce.getName());
		if (folder == null) return false;
		if (folder instanceof ConfigEntrySetter){
			((ConfigEntrySetter)ce).setName(getParameterKey(ce.getName()));
			ConfigEntry old = folder.getChild(ce.getName());
			if (old != null) ((ConfigEntrySetter)old).setValue(ce.getValue());
			else ((ConfigEntrySetter)folder).addChild(ce);
			return true;
		}
		return false;				
	}

	private String getParameterKey(String fullKey){
		return StringUtil.getLastPart(fullKey, SEPARATOR);		
	}
	
	
	
	// Walks the folder path of the key and returns the folder holding its last segment.
	private ConfigEntry internalGetFolder(String name) {	
		// Each pass drops a leading separator and takes the first segment; once no separator
		// remains, the current folder is returned, so net/port stops at folder net. A missing or
		// non-folder segment gives null.
		ConfigEntry base = configEntry;		
		while (true) {
			if (name.startsWith(SEPARATOR))
				name = name.substring(1);
			String key = StringUtil.getFirstPart(name, SEPARATOR);
			if ((key == null)||(key.length() == 0)||(key.equals(name)))
				return base;			
			ConfigEntry child = base.getChild(key);
			if (child == null){
				log.warn("internalGetFolder() Unable to fetch folder for: "+name);
				return null;
			}
			if (!child.isFolder()){
				log.warn("internalGetFolder() config entry["+key+"] exists and is not a folder.");
				return null;
			}
			name = StringUtil.truncateFirstPart(name, SEPARATOR);
			base = child;
		}
	}

	/**
	 * Walks every segment but the last of the entry's name, creating absent folders as entries
	 * whose names end with the separator; an existing non-folder on the path returns false, and
	 * folders created before it stay in the tree.
	 */
	private boolean makeSureDirectoriesExist(ConfigEntry ce) {
		String name = ce.getName();
		ConfigEntry base = configEntry;
		while (true) {
			String key = StringUtil.getFirstPart(name, SEPARATOR);
			if ((key == null)||(key.equals(name)))
				return true;			
			ConfigEntry child = base.getChild(key);
			if (child == null) {				
				child = ConfigEntryManager.getGlobal().getFactory().createEntry(key + SEPARATOR, null);
				((ConfigEntrySetter) base).addChild(child);
			} else if (!child.isFolder()) {
				log.warn("createFolder() Unable to create param folder "+ce.getName()+". Config entry["+key+"] exists and is not a folder.");
				return false;
			}
			name = StringUtil.truncateFirstPart(name, SEPARATOR);
			base = child;
		}
	}

	

	private boolean verifyKey(String key){
		// After add's normalization this rejects only non-null keys longer than one character
		// without a leading separator; null and single-character keys pass.
		if ((key != null) && (!key.startsWith(SEPARATOR))  && (key.length() > 1)){
			log.error("verifyKey() key does not start with "+SEPARATOR);			
			return false;
		}
		return true;
	}
	

	/**
	 * Returns the live root field itself, so changes made through it show in get, getKeys and
	 * persist.
	 */
	public ConfigEntry getParametersTree() {
		return configEntry;
	}
	
	
	
	
}
