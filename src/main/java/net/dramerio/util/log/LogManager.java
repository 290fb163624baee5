/*
 * Creates and caches one Logger per byte-array id, with the implementation class chosen by the
 * useDefault switch. Instances come from ClassFactoryManager by class name, and fall back to
 * DummyLogger when the chosen class fails or yields null. Each new logger receives the id through
 * setClassname before it is stored.
 */
package net.dramerio.util.log;

import com.welmevio.util.collections.Object2ObjectHashMap;

import java.util.Map;

import net.dramerio.util.ClassFactoryManager;
import net.dramerio.util.ConfigurationHelper;

public class LogManager {
	private static String defaultLoggerClassname = "net.dramerio.util.log.DummyLogger";
	private static String loggerClassname = null;
	private static Map<byte[], Logger> loggersBybyteArray =  new Object2ObjectHashMap<byte[], Logger>();
	private static boolean useDefault = true;
	
	public static Logger getLogger(Class cl) {
		return getLogger(cl.getName());
	}

	public static Logger getLogger(String cl) {
		return getLogger(cl.getBytes(Logger.loggerNameCharset));
	}
	
	/**
	 * On a miss, the finally block stores whatever was built, so later calls for the same key
	 * reuse it. If even the default class fails, a directly constructed DummyLogger is used and a
	 * message is printed.
	 */
	public static Logger getLogger(byte[] id) {
		if (!loggersBybyteArray.containsKey(id)) {
			Logger logg = null;
			try {
				try {
					logg = (Logger) ClassFactoryManager.getGlobal().getInstance(useDefault?defaultLoggerClassname:loggerClassname);
					if (logg == null)
						throw new ClassNotFoundException(loggerClassname);
				}
				catch (Exception e) {
					// fall back to the default logger class
					e.printStackTrace();
					logg = (Logger) ClassFactoryManager.getGlobal().getInstance(defaultLoggerClassname);
				}
				if (logg != null) {
					logg.setClassname(id);
				}
			}
			catch (Exception e) {
				System.out.println("[INFO][LogManager] error instantiating log: " + new String(id) + " Msg: " + e.getMessage());
				System.out.println("[INFO][LogManager] using DummyLogger...");
				e.printStackTrace();
				logg = new DummyLogger();
				logg.setClassname(id);
			} finally {
				loggersBybyteArray.put(id, logg);
			}
		}
		return loggersBybyteArray.get(id);
	}
	
	/**
	 * Passing false reads the class name from the configuration key logger, with DummyLogger as
	 * the default. Either way, the switch applies only to ids not yet cached.
	 */
	public static void useDefaultLogger(boolean value) {
		useDefault = value;
		if(!value) {
			loggerClassname = ConfigurationHelper.getGlobal().getString("logger", defaultLoggerClassname);
		}
	}
	
}
