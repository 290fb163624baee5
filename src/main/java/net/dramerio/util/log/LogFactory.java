/*
 * Returns a new Log per call; classes are named by toString(), for example "class a.B".
 */
package net.dramerio.util.log;

public class LogFactory {

	public static Log getLog(Class<?> cl) {
		return getLog(cl.toString());
	}
	
	public static Log getLog(String cn) {
		return new Log(cn);
	}


	
}
