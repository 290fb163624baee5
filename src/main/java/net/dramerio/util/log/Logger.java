/*
 * Declares what a logger offers: a check for each level, three log forms that take a level number
 * (one with an event flag, one that fills a byte template through an exporter, one for plain text
 * with a throwable), setting the class name from a Class, a string or bytes, and flushing.
 */
package net.dramerio.util.log;

import com.welmevio.framework.spec.template.TemplateInstance;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A logger for one class name. Level numbers: 0 trace, 1 debug, 2 info, 3 warn, 4 error, 5 fatal.
 */
public interface Logger
{
	/**
	 * The level tags below are encoded with this charset once, as interface constants shared by
	 * every implementation.
	 */
	Charset loggerNameCharset = StandardCharsets.UTF_8;

	byte[] TYPE_TRACE_TXT_BYTES = "[TRACE]".getBytes(loggerNameCharset);
	byte[] TYPE_DEBUG_TXT_BYTES = "[DEBUG]".getBytes(loggerNameCharset);
	byte[] TYPE_INFO_TXT_BYTES = "[INFO]".getBytes(loggerNameCharset);
	byte[] TYPE_WARN_TXT_BYTES = "[WARN]".getBytes(loggerNameCharset);
	byte[] TYPE_ERROR_TXT_BYTES = "[ERROR]".getBytes(loggerNameCharset);
	byte[] TYPE_FATAL_TXT_BYTES = "[FATAL]".getBytes(loggerNameCharset);

	boolean isTraceEnabled();

	boolean isDebugEnabled();

	boolean isInfoEnabled();

	boolean isWarnEnabled();

	boolean isErrorEnabled();

	boolean isFatalEnabled();

	void log(int type, Object message, Throwable th, boolean generateEvent);

	<T> void log(int type, TemplateInstance<T> template, TemplateInstance.ArgumentExporter<T> exporter, T exportable);

	void log(int type, CharSequence message, Throwable th);

	void setClassname(Class<?> cl);

	void setClassname(String cn);

	void setClassname(byte[] cn);

	void flush() throws IOException;
}
