/*
 * Static logging facade: each static level method sends its text to the single root logger that
 * LogManager returns for the empty name, with types 1 (debug) to 5 (fatal) and generateEvent
 * false. Debug, info and the one-argument warn are also gated by morelog. The two-argument warn,
 * error and fatal always reach the logger's own level filter. getLogger with a name returns
 * per-name loggers cached here on top of LogManager's own cache; instances only hold a name and
 * its bytes.
 */
package net.dramerio.util.log;

import com.welmevio.util.collections.Object2ObjectHashMap;

import java.util.Map;

public class Log
{
	
	/**
	 * Resolved at class load, so the first use of Log creates the root logger through LogManager.
	 */
	private static Logger _logger = LogManager.getLogger("");
	
	private static Map<byte[], Logger> _loggerMapsByteByteArray = new Object2ObjectHashMap<byte[], Logger>();
	private static boolean loggerLoaded = true;
	/**
	 * True when the morelog property is unset or exactly X; any other value silences debug, info
	 * and the one-argument warn.
	 */
	private static boolean morelog = System.getProperty("morelog", "X").equals("X");
	
	private String cl;
	private byte[] clBytes;

	public Log(String cl) {
		this.cl = cl;
		clBytes = cl.getBytes(Logger.loggerNameCharset);
	}

	/**
	 * Bypasses the logger and its levels, printing obj's toString (or null) straight to standard
	 * output.
	 */
	public static void info(Object obj) {
		System.out.println(obj);
	}
	
	public static void error(Exception exx, Exception exx2) {
		System.out.println(exx);
	}	
	
	public static Logger getLogger(String classname)
	{
		return getLogger(classname.getBytes(Logger.loggerNameCharset));
	}

	/**
	 * Fills the cache on the first request for a key, then returns the cached entry through a
	 * second lookup.
	 */
	public static Logger getLogger(byte[] classnameBytes)
	{
		if( _loggerMapsByteByteArray.get(classnameBytes) == null)
		{
			_loggerMapsByteByteArray.put(classnameBytes, LogManager.getLogger(classnameBytes));
		}
		return _loggerMapsByteByteArray.get(classnameBytes);
	}

	public static Logger getLogger() {
		return _logger;
	}


	/**
	 * A null root logger counts as disabled.
	 */
	public final static boolean isDebugEnabled() {
		Logger logger = getLogger();
		return (logger != null) ? logger.isDebugEnabled() : false;
	}

	public final static void debug(String txt) {
		if(morelog)
		{
			Logger logger = getLogger();
			if (logger != null)
				logger.log(1, txt, null, false);
		}
	}


	public final static void debug(String txt, Throwable th) {
		if(morelog)
		{
			Logger logger = getLogger();
			if (logger != null)
				logger.log(1, txt, th, false);
		}
	}

	private static final boolean isInfoEnabled() {
		Logger logger = getLogger();
		return (logger != null) ? logger.isInfoEnabled() : false;
	}

	public static final void info(String txt) {
		if(morelog)
		{
			Logger logger = getLogger();
			if (logger != null)
				logger.log(2, txt, null, false);
		}
	}


	public static final void info(String txt, Throwable th) {
		if(morelog)
		{
			Logger logger = getLogger();
			if (logger != null)
				logger.log(2, txt, th, false);
		}
	}


	public static final boolean isWarnEnabled() {
		Logger logger = getLogger();
		return (logger != null) ? logger.isWarnEnabled() : false;
	}

	public static final void warn(String txt) {
		if(morelog)
		{
			Logger logger = getLogger();
			if (logger != null)
				logger.log(3, txt, null, false);
		}
	}


	public static final void warn(String txt, Throwable th) {
		Logger logger = getLogger();
		if (logger != null)
			logger.log(3, txt, th, false);
	}


	private static final boolean isErrorEnabled() {
		Logger logger = getLogger();
		return (logger != null) ? logger.isErrorEnabled() : false;
	}

	public static final void error(String txt) {
		Logger logger = getLogger();
		if (logger != null)
			logger.log(4, txt, null, false);
	}


	public static final void error(String txt, Throwable th) {
		Logger logger = getLogger();
		if (logger != null)
			logger.log(4, txt, th, false);
	}



	private static final boolean isFatalEnabled() {
		Logger logger = getLogger();
		return (logger != null) ? logger.isFatalEnabled() : false;
	}

	public static final void fatal(String txt) {
		Logger logger = getLogger();
		if (logger != null)
			logger.log(5, txt, null, false);
	}


	public static final void fatal(String txt, Throwable th) {
		Logger logger = getLogger();
		if (logger != null)
			logger.log(5, txt, th, false);
	}

	
}
