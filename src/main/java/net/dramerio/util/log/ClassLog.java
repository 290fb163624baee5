/*
 * Per-name logging facade that keeps the logger name as a string and as bytes in
 * Logger.loggerNameCharset. It looks up the Logger from LogManager on every call and forwards each
 * message with a numeric level, from 0 for trace up to 5 for fatal. When no logger is found, the
 * message is dropped. Trace, debug, info and warn output also depends on the static morelog
 * switch, while error and fatal always go through.
 */
package net.dramerio.util.log;

import com.welmevio.framework.spec.template.TemplateInstance;
import com.welmevio.framework.spec.template.TemplateUtil;
import com.welmevio.util.ByteUtil;

import java.io.IOException;
import java.io.OutputStream;

public class ClassLog {

	private String classname;
	private byte [] classnameBytes;
	/**
	 * True when the "morelog" system property is unset or exactly "X". Any other value turns off
	 * trace-to-warn output for all instances; the property is read once, at class load.
	 */
	private static boolean morelog = System.getProperty("morelog","X").equals("X");
		
	ClassLog(String classname) {
		this.classname = classname;
	}

	/**
	 * Keeps both forms of the name; the byte array is the key used for logger lookups.
	 */
	ClassLog(byte [] classnameBytes) {
		this.classname = new String(classnameBytes,Logger.loggerNameCharset);
		this.classnameBytes = classnameBytes;
	}

	/**
	 * Builds a new instance on each call, encoding the name with the logger charset, so two calls
	 * with the same name give distinct objects.
	 */
	public static ClassLog getClassLog(String classname) {
		return getClassLog(classname.getBytes(Logger.loggerNameCharset));
	}

	public static ClassLog getClassLog(byte [] classnameBytes) {
		return new ClassLog(classnameBytes);
	}
	
	private static Logger getLogger(byte [] classnameBytes) {
		return LogManager.getLogger(classnameBytes);
	}

	public String getClassname() {
		return classname;
	}

	// NOT-CHECKED
	public void info(Object obj) {
		System.out.println(obj);
	}

	public void error(Exception e1, Exception e2) {
		System.out.println(e1);
	}

	// SHOULD BE CHECKED
	public final boolean isTraceEnabled() {
		Logger logger = getLogger(this.classnameBytes);
		// A missing logger reports false rather than failing.
		return (logger != null) ? logger.isDebugEnabled() : false;
	}

	public final void trace(String txt) {
		if(morelog){
			Logger logger = getLogger(this.classnameBytes);
			// Level 0 is trace; every string log call here passes false as the last argument.
			if(logger != null) logger.log(0, txt, null, false);	
		}
	}
	
	public final void trace(String txt, Throwable th) {
		if(morelog){
			Logger logger = getLogger(this.classnameBytes);
			if(logger != null) logger.log(0, txt, th, false);
		}
	}
	
	// SHOULD BE CHECKED
	public final boolean isDebugEnabled() {
		Logger logger = getLogger(this.classnameBytes);
		return (logger != null) ? logger.isDebugEnabled() : false;
	}

	public final void debug(String txt) {
		if(morelog){
			Logger logger = getLogger(this.classnameBytes);
			// Level 1 is debug, under the same morelog and null-logger rules as trace.
			if(logger != null) logger.log(1, txt, null, false);
		}
	}
	
	public final void debug(String txt, Throwable th) {
		if(morelog){
			Logger logger = getLogger(this.classnameBytes);
			if(logger != null) logger.log(1, txt, th, false);
		}
	}

	// SHOULD BE CHECKED
	private final boolean isInfoEnabled() {
		Logger logger = getLogger(this.classnameBytes);
		return (logger != null) ? logger.isInfoEnabled() : false;
	}

	public final void info(String txt) {
		if(morelog){
			Logger logger = getLogger(this.classnameBytes);
			if(logger != null) logger.log(2, txt, null, false);
		}
	}
	
	public final void info(String txt, Throwable th) {
		if(morelog){
			Logger logger = getLogger(this.classnameBytes);
			if(logger != null) logger.log(2, txt, th, false);
		}
	}

	/**
	 * Hands the compiled template, the exporter and the object to export to the logger at info
	 * level 2, leaving the output of arguments to the exporter.
	 */
	public final <T> void info(TemplateInstance<T> template,
			TemplateInstance.ArgumentExporter<T> argumentExporter, T exportable) {
		if(morelog){
			Logger logger = getLogger(this.classnameBytes);
			if(logger != null) logger.log(2, template, argumentExporter, exportable);
		}
	}
	
	// SHOULD BE CHECKED
	public final boolean isWarnEnabled() {
		Logger logger = getLogger(this.classnameBytes);
		return (logger != null) ? logger.isWarnEnabled() : false;
	}
	
	public final void warn(String txt) {
		if(morelog){
			Logger logger = getLogger(this.classnameBytes);
			if(logger != null) logger.log(3, txt, null, false);
		}
	}
	
	public final void warn(String txt, Throwable th) {
		if(morelog){
			Logger logger = getLogger(this.classnameBytes);
			if(logger != null) logger.log(3, txt, th, false);
		}
	}
	
	//SHOULD BE CHECKED
	private final boolean isErrorEnabled() {
		Logger logger = getLogger(this.classnameBytes);
		return (logger != null) ? logger.isErrorEnabled() : false;
	}

	/**
	 * Not gated by morelog, so errors are logged even when trace-to-warn output is turned off.
	 */
	public final void error(String txt) {
		Logger logger = getLogger(this.classnameBytes);
		if(logger != null) logger.log(4, txt, null, false);
	}
	
	public final void error(String txt, Throwable th) {
		Logger logger = getLogger(this.classnameBytes);
		if(logger != null) logger.log(4, txt, th, false);
	}

	//SHOULD BE CHECKED
	private final boolean isFatalEnabled() {
		Logger logger = getLogger(this.classnameBytes);
		return (logger != null) ? logger.isFatalEnabled() : false;
	}
	
	public final void fatal(String txt) {
		Logger logger = getLogger(this.classnameBytes);
		if(logger != null) logger.log(5, txt, null, false);
	}
	
	public final  void fatal(String txt, Throwable th) {
		Logger logger = getLogger(this.classnameBytes);
		if(logger != null) logger.log(5, txt, th, false);
	}

	public final void debugCurrentStackTrace() {
		try {
			throw new Exception();
		} catch (Exception e) {
			return;
		}
	}
	
	/**
	 * Flushes the logger found for this name; with no logger this does nothing.
	 */
	public final void flush() throws IOException {
		Logger logger = getLogger(this.classnameBytes);
		if(logger != null) logger.flush();
	}

	
	/**
	 * Demo loop that logs a three-placeholder template about every 2 ms until an exception, such
	 * as an interrupt during sleep, ends it and is printed.
	 */
	public static void main(String [] args) {
		try {
			ClassLog log = ClassLog.getClassLog("mylog");
			String template = " This is a log $ text that contains several $ things $";
			
			TemplateInstance<ClassLog> ti = TemplateUtil.compile(template);
			
			Exporter exporter = new Exporter();
			
			while(true) {
				log.info(ti,exporter,log);
				Thread.sleep(2);
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills template argument slots by index: 0 and 2 get the current time in milliseconds, and 1
	 * gets the raw class name bytes. Any other index gets a single "?" and returns 1 for that
	 * byte; the other returns are what ByteUtil reports.
	 */
	private static class Exporter implements TemplateInstance.ArgumentExporter<ClassLog> {

		public int exportArgument(int index, ClassLog exportable,
				OutputStream os) throws IOException {
			if(index == 0) {
				return ByteUtil.exportAsASCII(System.currentTimeMillis(), os);
			}
			else if(index == 1) {
				return ByteUtil.exportAsASCII(exportable.classnameBytes, os);
			}
			else if(index == 2) {
				return ByteUtil.exportAsASCII(System.currentTimeMillis(), os);
			}
			os.write('?');
			return 1;
		}
	}
}
