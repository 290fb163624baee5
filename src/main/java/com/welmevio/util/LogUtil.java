/*
 * Throttles log output per caller-chosen id, either by the time elapsed since the last message
 * that got through or by letting one call in a cycle of calls log. The throttle state sits in
 * static maps, and the synchronized methods guard it with the class lock. Each logWith* method
 * asks the matching should* method, prefixes the message with [ts.N] or [fr.N], and sends it at a
 * numeric level to the given ClassLog or to the static Log.
 */
package com.welmevio.util;

import java.util.HashMap;
import java.util.Map;

import net.dramerio.util.log.ClassLog;
import net.dramerio.util.log.Log;

import org.agrona.collections.Long2LongHashMap;

public class LogUtil {
	
	private static Map<String, Integer> freqs;
	private static Map<String, Long> ts;
	/**
	 * Created with -1 as the missing value, so an unseen long id reads as -1 and its first call
	 * passes for any positive millis.
	 */
	private static Long2LongHashMap idBasedMap;
	
	static {
		freqs = new HashMap<String, Integer>();
		ts = new HashMap<String, Long>();
		idBasedMap = new Long2LongHashMap(-1L);
	}
	
    // **************************************************************************************
    // Logs just the exception message and then, if debug is enabled, the whole stack trace
    // **************************************************************************************
    public static void error(String msg, Exception e, ClassLog log) {
    	if (log != null) {
    		log.error(msg+e.getMessage());
    		if (log.isDebugEnabled()) {
    			log.debug("", e);
    		}
    	}
    }

    public static synchronized boolean shouldLogWithTimeFrequency(String id, long millis) {
    	if (millis == 0L) {
    		return true;
    	}
    	boolean log = false;
		long now = System.currentTimeMillis();
		Long lastTime = ts.get(id);
		// The timestamp is stored only when a message passes, so the window runs from the last
		// logged call. Example with millis 1000: calls at 0, 500 and 1001 ms log, skip and log.
		if ((lastTime == null) || (now-lastTime > millis)) {
			log = true;
			ts.put(id, now);
		}
		return log;
    }

    public static synchronized boolean shouldLogWithTimeFrequency(long id, long millis) {

    	if (millis == 0L) {
    		return true;
    	}
    	boolean log = false;
		long now = System.currentTimeMillis();
		long lastTime = idBasedMap.get(id);
		if (now-lastTime > millis) {
			log = true;
			idBasedMap.put(id, now);
		}
		return log;
    }
    
    /**
     * The first call for an id logs and stores 1 as the counter, or 0 when frequency is 1, so that
     * every call logs. Later calls store MathUtil.modulus(freq+1, frequency) and log only when the
     * counter they read is 0.
     */
    public static synchronized boolean shouldLogWithFrequency(String id, int frequency) {
    	if (frequency == 0) {
    		return true;
    	}
    	Integer freq = freqs.get(id);
    	if (freq == null) {
    		freq = 0;
    		freqs.put(id, freq);
    	}
    	if (freq == 0) {
    		freqs.put(id, frequency == 1 ? 0 : 1);
    	} else {
    		freqs.put(id, (int)MathUtil.modulus(freq+1, frequency));
    	}
    	return freq == 0;
    }

    public static void logWithTimeFrequency(String id, int millis, ClassLog log, String msg, int level) {
    	logWithTimeFrequency(id, millis, log, msg, null, level);
    }

    public static void logWithTimeFrequency(String id, int millis, ClassLog log, String msg, Throwable t, int level) {
    	if (shouldLogWithTimeFrequency(id, millis)) {
            log(log, "[ts."+millis+"] "+msg, t, level);
    	}
    }
    
    public static void logWithTimeFrequency(String id, int millis, String msg, int level) {
    	logWithTimeFrequency(id, millis, msg, null, level);
    }
    
    public static void logWithTimeFrequency(String id, int millis, String msg, Throwable t, int level) {
    	if (shouldLogWithTimeFrequency(id, millis)) {
            log("[ts."+millis+"] "+msg, t, level);
    	}
    }
    
    public static void logWithFrequency(String id, int frequency, ClassLog log, String msg, int level) {
    	logWithFrequency(id, frequency, log, msg, null, level);
    }

    public static void logWithFrequency(String id, int frequency, ClassLog log, String msg, Throwable t, int level) {
    	if (shouldLogWithFrequency(id, frequency)) {
            log(log, "[fr."+frequency+"] "+msg, t, level);
    	}
    }
    
    public static void logWithFrequency(String id, int frequency, String msg, int level) {
    	logWithFrequency(id, frequency, msg, null, level);
    }

    public static void logWithFrequency(String id, int frequency, String msg, Throwable t, int level) {
    	if (shouldLogWithFrequency(id, frequency)) {
            log("[fr."+frequency+"] "+msg, t, level);
    	}
    }
    
    // Levels: 1 debug, 2 info, 3 warn, 4 error, 5 fatal
    private static void log(ClassLog log, String msg, Throwable t, int level) {
        // A level outside 1 to 5 drops the message without logging it.
        if (1 == level) {
            log.debug(msg, t);
        } else if (2 == level) {
            log.info(msg, t);
        } else if (3 == level) {
            log.warn(msg, t);
        } else if (4 == level) {
            log.error(msg, t);
        } else if (5 == level) {
            log.fatal(msg, t);
        }   	
    }
    
    private static void log(String msg, Throwable t, int level) {
        if (1 == level) {
            Log.debug(msg, t);
        } else if (2 == level) {
            Log.info(msg, t);
        } else if (3 == level) {
            Log.warn(msg, t);
        } else if (4 == level) {
            Log.error(msg, t);
        } else if (5 == level) {
            Log.fatal(msg, t);
        }   	
    }
    
    /**
     * Clears only the String-keyed state, so the next call for that id logs; state for long ids
     * stays untouched.
     */
    public static synchronized void reset(String id) {
    	freqs.remove(id);
    	ts.remove(id);
    }
}
