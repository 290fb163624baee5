/*
 * Adapts the Logger interface to an SLF4J logger chosen by name or class, which does the actual
 * filtering and output. SLF4J has no fatal level, so fatal checks and messages map to error.
 * setClassname swaps in a new SLF4J logger rather than renaming the existing one.
 */
package net.dramerio.util.log;

import com.welmevio.framework.spec.template.TemplateInstance;
import com.welmevio.util.AssertUtil;

import java.io.IOException;

import org.slf4j.LoggerFactory;

public class SLF4JLogger implements Logger
{
	
	private org.slf4j.Logger innerLogger;
	
	public SLF4JLogger(String classname) {
		this.innerLogger = LoggerFactory.getLogger(classname);
	}
	
	public SLF4JLogger(Class classname) {
		this.innerLogger = LoggerFactory.getLogger(classname);
	}
	
	/**
	 * Uses the SLF4J logger for the empty name until setClassname replaces it.
	 */
	public SLF4JLogger() {
		this("");
	}

	
	public boolean isTraceEnabled() {
		return this.innerLogger.isTraceEnabled();
	}

	public boolean isDebugEnabled() {
		return this.innerLogger.isDebugEnabled();
	}

	public boolean isErrorEnabled() {
		return this.innerLogger.isErrorEnabled();
	}

	public boolean isFatalEnabled() {
		return this.innerLogger.isErrorEnabled();
	}

	public boolean isInfoEnabled() {
		return this.innerLogger.isInfoEnabled();
	}

	public boolean isWarnEnabled() {
		return this.innerLogger.isWarnEnabled();
	}

	/**
	 * Maps types 0 to 5 onto trace, debug, info, warn, error and error; other types are ignored.
	 * The message is cast to String, so a non-null message of any other type throws
	 * ClassCastException.
	 */
	public void log(int type, Object message, Throwable th, boolean generateEvent) {
		switch (type) {
		case 0:
			if ( isTraceEnabled() ) this.innerLogger.trace ((String)message, th);
			break;
		case 1:
			if ( isDebugEnabled() ) this.innerLogger.debug ((String)message, th);
			break;
		case 2:
			if ( isInfoEnabled() ) this.innerLogger.info ((String)message, th);
			break;
		case 3:
			if ( isWarnEnabled() ) this.innerLogger.warn ((String)message, th);
			break;
		case 4:
			if ( isErrorEnabled() ) this.innerLogger.error ((String)message, th);
			break;
		case 5:
			if ( isFatalEnabled() ) this.innerLogger.error ((String)message, th);
			break;
		default:
			break;
		}
	}

	public <T> void log(int type, TemplateInstance<T> template, TemplateInstance.ArgumentExporter<T> exporter, T exportable) {
		AssertUtil.notImplemented();
	}

	public void log(int type, CharSequence message, Throwable th) {
		AssertUtil.notImplemented();
	}


	@Override
	public void setClassname(Class<?> cl) {
		this.innerLogger = LoggerFactory.getLogger(cl);		
	}

	@Override
	public void setClassname(String cn) {
		this.innerLogger = LoggerFactory.getLogger(cn);		
	}

	@Override
	public void setClassname(byte[] cn) {
		// Decodes with the same charset that LogManager uses to build the id bytes.
		this.innerLogger = LoggerFactory.getLogger(new String(cn, Logger.loggerNameCharset));		
	}

	/**
	 * Nothing is buffered here, so flushing does nothing.
	 */
	@Override
	public void flush() throws IOException {		
	}

}
