/*
 * Creates sessions with generated ids and keeps the non-temporary ones for later lookup by id.
 */
package net.dramerio.impl.kernel;

import java.util.Collections;
import java.util.Map;

import net.dramerio.framework.kernel.Session;
import net.dramerio.framework.kernel.SessionManagement;
import net.dramerio.util.IDGenerator;
import net.dramerio.util.InitializableBase;
import net.dramerio.util.LruHashtableX;

public class DefaultSessionManagement extends InitializableBase implements SessionManagement {
	/**
	 * Static, so every DefaultSessionManagement instance shares this one registry, wrapped with
	 * Collections.synchronizedMap for concurrent access.
	 */
	private static Map sessions = Collections.synchronizedMap(new LruHashtableX(64));
	
	public Session getSessionForSessionId(String sessionid) {
		return (Session) sessions.get(sessionid);
	}
	
	public Session createSessionForUserId(String userid, String langid,boolean temporary) {
		String sessionid = generateNewSessionId();
		DefaultSession ds = new DefaultSession(sessionid, userid, langid);
		// Temporary sessions are returned to the caller but never registered, so
		// getSessionForSessionId cannot find them through this map.
		if(!temporary)sessions.put(sessionid,ds);
		return ds;
	}
	
	
	private static String generateNewSessionId() {
		return IDGenerator.generateNewId("session");
	}

	

}
