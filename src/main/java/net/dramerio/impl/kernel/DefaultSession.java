/*
 * Session record with fixed session and user ids, a changeable language id and a map of arbitrary
 * properties; getValid reports every instance as valid.
 */
package net.dramerio.impl.kernel;

import java.util.HashMap;
import java.util.Map;

import net.dramerio.framework.kernel.Session;

class DefaultSession implements Session {
	private String sessionid;
	private String userid;
	private String langid;
	/**
	 * A plain HashMap, so a null key is accepted and setting an existing key replaces its earlier
	 * value.
	 */
	private Map properties = new HashMap();
	
	DefaultSession(String sessionid, String userid, String langid) {
		this.sessionid = sessionid;
		this.userid = userid;
		this.langid = langid;
	}
	
	public String getUserId() {
		return userid;
	}
	
	public String getSessionId() {
		return sessionid;
	}
	
	public String getLanguageId() {
		return langid;
	}
	
	public boolean getValid() { return true; }
	
	public Object getProperty(String key) {
		return properties.get(key);
	}
		
	public void setProperty(String key, Object value) {
		properties.put(key, value);
	}
	
	public void setLanguageId(String langid) {
		this.langid = langid;
	}

}
