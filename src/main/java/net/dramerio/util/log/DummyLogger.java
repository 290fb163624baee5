/*
 * Writes log lines to standard output and, when a mail flag is set, also gathers messages per
 * instance so that flush can send them by e-mail. All settings come from system properties read
 * once in the static blocks at class load, and every instance shares them. After class load, a
 * property change affects only the e-mail subject and recipient, which flush reads again. Each log
 * overload drops entries whose type is below LOG_LEVEL. It then writes a header of timestamp,
 * optional elapsed time, level label and logger name, followed by the payload. Two overloads also
 * append the message to the e-mail buffer, which flush sends and then trims.
 */
package net.dramerio.util.log;

import com.welmevio.framework.spec.template.TemplateInstance;
import com.welmevio.util.ByteUtil;
import com.welmevio.util.mail.GmailSmtpSSL;
import com.welmevio.util.mail.MandrillSmtpOpen;
import com.welmevio.util.mail.YahooSmtpSSL;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.mail.MessagingException;

import net.dramerio.util.DateUtil;
import net.dramerio.util.ExceptionUtil;
import net.dramerio.util.ObjectHelper;
import net.dramerio.util.StringUtil;

/**
 * Logs to standard output. It can also send logs by e-mail (Gmail, Yahoo or Mandrill).<br/>
 */
public class DummyLogger implements Logger
{

	/** Date format used in the header of each log line */
	private static final String DATE_FORMAT = System.getProperty("net.dramerio.util.log.DummyLogger.dateTimeFormat", "yyyyMMdd.HHmmss.SSS");
	/**
	 * Precomputed bytes of the pattern, passed to DateUtil.exportDate by the template and
	 * CharSequence overloads; they are encoded with the platform default charset.
	 */
	private static final byte[] DATE_FORMAT_BYTES = DATE_FORMAT.getBytes();
	/**
	 * Threshold type: entries with a lower type are dropped. The value 1 remains only when the
	 * LOG_LEVEL property holds an unrecognised value; since the property defaults to "2", an unset
	 * property gives 2 (info).
	 */
	private static int LOG_LEVEL = 1; 
	
	/**
	 * Accepts either the digit or the level word in any case, so -DLOG_LEVEL=warn and
	 * -DLOG_LEVEL=3 both give 3. A value that ObjectHelper.isVoid rejects keeps the initial value
	 * of 1.
	 */
	static
	{
		String level = System.getProperty("LOG_LEVEL", Integer.toString(2));
		if(!ObjectHelper.isVoid(level))
		{
			if(level.equals(Integer.toString(0)) || level.equalsIgnoreCase("trace"))
			{
				LOG_LEVEL = 0;
			}
			else if(level.equals(Integer.toString(1)) || level.equalsIgnoreCase("debug"))
			{
				LOG_LEVEL = 1;
			}
			else if(level.equals(Integer.toString(2)) || level.equalsIgnoreCase("info"))
			{
				LOG_LEVEL = 2;
			}
			else if(level.equals(Integer.toString(3)) || level.equalsIgnoreCase("warn"))
			{
				LOG_LEVEL = 3;
			}
			else if(level.equals(Integer.toString(4)) || level.equalsIgnoreCase("error"))
			{
				LOG_LEVEL = 4;
			}
			else if(level.equals(Integer.toString(5)) || level.equalsIgnoreCase("fatal"))
			{
				LOG_LEVEL = 5;
			}
		}
			
		
	}
	
	/**
	 * Shared by all instances and handed to each send in flush; this class never adds to it.
	 */
	private static List<File> files = new ArrayList<File>();
	private static boolean showDateTime = true;
	private static boolean showThreadName = true;
	private static boolean useNanoTime = false;
	private static boolean useMicroTime = false;
	/**
	 * Start point for the elapsed-time column. It is set from System.nanoTime() only when nano or
	 * micro timing is enabled, so elapsed values count from class load.
	 */
	private static long initial = -1l;
	private static boolean useGmail = false;
	private static String emailUser;
	private static String emailPassword;
	private static String emailTo;
	private static String emailSubject;
	private static boolean useYahoo = false;
	private static boolean useMandrill = false;
	
	private String classname;
	private byte[] classnameBytes;
	private StringBuffer emailBuffer;
	
	private GmailSmtpSSL gmail;
	private YahooSmtpSSL yahoo;
	private MandrillSmtpOpen mandrill;

	static {
		try
		{
			showDateTime = ObjectHelper.figureOutBoolean (System.getProperty("net.dramerio.util.log.DummyLogger.dateTime", "true"), true);
			showThreadName = ObjectHelper.figureOutBoolean (System.getProperty("net.dramerio.util.log.DummyLogger.showThreadName", "true"), true);

			useNanoTime = ObjectHelper.figureOutBoolean (System.getProperty("net.dramerio.util.log.DummyLogger.useNanoTime", "false"), false);
			useMicroTime = ObjectHelper.figureOutBoolean (System.getProperty("net.dramerio.util.log.DummyLogger.useMicroTime", "false"), false);
			if(useNanoTime || useMicroTime)
			{
				initial = System.nanoTime();
			}
			
			useGmail = ObjectHelper.figureOutBoolean (System.getProperty("net.dramerio.util.log.DummyLogger.useGmail", "false"), false);
			useYahoo = ObjectHelper.figureOutBoolean (System.getProperty("net.dramerio.util.log.DummyLogger.useYahoo", "false"), false);
			useMandrill = ObjectHelper.figureOutBoolean (System.getProperty("net.dramerio.util.log.DummyLogger.useMandrill", "false"), false);
			// Read as-is and null when unset; only the mail clients created in the constructor and
			// flush use these values.
			emailUser = System.getProperty("net.dramerio.util.log.DummyLogger.emailUser");
			emailPassword = System.getProperty("net.dramerio.util.log.DummyLogger.emailPassword");
			emailTo = System.getProperty("net.dramerio.util.log.DummyLogger.emailTo");
			emailSubject = System.getProperty("net.dramerio.util.log.DummyLogger.emailSubject");
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	};
	
	
	public DummyLogger(Class classname) {
		this(classname.getName());
	}
	
	/**
	 * Encodes the name once, so each log call writes the bytes without encoding them again. Each
	 * enabled mail flag creates its own client and a fresh buffer; if several flags are set, the
	 * last one's buffer is kept, and flush sends through only one client (Gmail first, then Yahoo,
	 * then Mandrill).
	 */
	public DummyLogger(String classname) {
		this.classname = classname;
		this.classnameBytes = classname.getBytes(Logger.loggerNameCharset);
		if(useGmail)
		{
			this.emailBuffer = new StringBuffer();
			this.gmail = new GmailSmtpSSL(emailUser, emailPassword);
		}
		if(useYahoo)
		{
			this.emailBuffer = new StringBuffer();
			this.yahoo = new YahooSmtpSSL(emailUser, emailPassword);
		}
		if(useMandrill)
		{
			this.emailBuffer = new StringBuffer();
			this.mandrill = new MandrillSmtpOpen(emailUser, emailPassword);
		}
	}
	
	/**
	 * Empty name, so lines show nothing between the level label and the dash. LogManager's
	 * fallback path sets the real name afterwards through setClassname.
	 */
	public DummyLogger() {
		this("");
	}

	
	/**
	 * Each check compares the threshold with the level's number, from trace 0 up to fatal 5. With
	 * the default threshold of 2, trace and debug report false and the rest report true.
	 */
	public boolean isTraceEnabled() {
		return LOG_LEVEL<=0;
	}

	public boolean isDebugEnabled() {
		return LOG_LEVEL<=1;
	}

	public boolean isErrorEnabled() {
		return LOG_LEVEL<=4;
	}

	public boolean isFatalEnabled() {
		return LOG_LEVEL<=5;
	}

	public boolean isInfoEnabled() {
		return LOG_LEVEL<=2;
	}

	public boolean isWarnEnabled() {
		return LOG_LEVEL<=3;
	}

	/**
	 * Writes one line of the form [timestamp][elapsed]LABEL name - message, followed by the stack
	 * trace on its own lines when th is given. Unlike the other overloads, this one formats the
	 * date through a new Date and toNiceDateString, and writes the elapsed time without a unit
	 * suffix. It also ends with println and wraps any failure in a RuntimeException rather than
	 * printing it.
	 */
	public void log(int type, Object message, Throwable th, boolean generateEvent) {
		// Filters before touching the e-mail buffer, so dropped entries are never mailed either.
		// With a threshold of 2, for example, type 1 returns here and type 3 continues.
		if(type<LOG_LEVEL)
		{
			return;
		}
		if(emailBuffer!=null)
		{
			// StringBuffer appends a null message as the text null.
			emailBuffer.append(message).append(StringUtil.NEW_LINE);
		}
		try
		{
			System.out.write('[');
			System.out.print(DateUtil.toNiceDateString(new java.util.Date(), DATE_FORMAT));
			System.out.write(']');
			if(useNanoTime)
			{
				System.out.write('[');
				ByteUtil.exportAsASCII(System.nanoTime() -initial, System.out);
				System.out.write(']');
			}
			else if(useMicroTime)
			{
				System.out.write('[');
				// Integer division to microseconds: 2,500,900 ns elapsed prints 2500.
				ByteUtil.exportAsASCII((System.nanoTime() -initial)/1000, System.out);
				System.out.write(']');
			}
			switch (type) {
				case 0:
					System.out.write(Logger.TYPE_TRACE_TXT_BYTES);
					break;
				case 1:
					System.out.write(Logger.TYPE_DEBUG_TXT_BYTES);
					break;
				case 2:
					System.out.write(Logger.TYPE_INFO_TXT_BYTES);
					break;
				case 3:
					System.out.write(Logger.TYPE_WARN_TXT_BYTES);
					break;
				case 4:
					System.out.write(Logger.TYPE_ERROR_TXT_BYTES);
					break;
				case 5:
					System.out.write(Logger.TYPE_FATAL_TXT_BYTES);
					break;
				// An unknown type that passes the threshold writes no label, but the rest of the
				// line is still printed.
				default:
					break;
			}
			System.out.write(' ');
			System.out.write(this.classnameBytes);
			System.out.write(' ');
			System.out.write('-');
			System.out.write(' ');
			if(message==null)
			{
				System.out.write("null".getBytes());
			}
			else
			{
				// Encoded with the platform default charset, whereas the name uses
				// Logger.loggerNameCharset.
				System.out.write(message.toString().getBytes());
			}
			if(th!=null)
			{
				System.out.println();
				System.out.println(ExceptionUtil.stackToString(th));
			}
			System.out.println();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Streams the template straight to standard output through the exporter, without building a
	 * message string; nothing goes to the e-mail buffer. The payload is written only when both
	 * template and exporter are non-null; otherwise the line holds just the header. Failures are
	 * printed and swallowed, which can leave a partly written line.
	 */
	public <T> void log(int type, TemplateInstance<T> template, TemplateInstance.ArgumentExporter<T> exporter, T exportable) {
		if(type<LOG_LEVEL)
		{
			return;
		}
		try
		{
			System.out.write('[');
			DateUtil.exportDate(System.currentTimeMillis(), DATE_FORMAT_BYTES, System.out);
			System.out.write(']');
			if(useNanoTime)
			{
				System.out.write('[');
				ByteUtil.exportAsASCII(System.nanoTime() -initial, System.out);
				// Unit suffix, giving for example [1532ns].
				System.out.write('n');
				System.out.write('s');
				System.out.write(']');
			}
			else if(useMicroTime)
			{
				System.out.write('[');
				ByteUtil.exportAsASCII((System.nanoTime() -initial)/1000, System.out);
				System.out.write('u');
				System.out.write('s');
				System.out.write(']');
			}
			switch (type) {
				case 0:
					System.out.write(Logger.TYPE_TRACE_TXT_BYTES);
					break;
				case 1:
					System.out.write(Logger.TYPE_DEBUG_TXT_BYTES);
					break;
				case 2:
					System.out.write(Logger.TYPE_INFO_TXT_BYTES);
					break;
				case 3:
					System.out.write(Logger.TYPE_WARN_TXT_BYTES);
					break;
				case 4:
					System.out.write(Logger.TYPE_ERROR_TXT_BYTES);
					break;
				case 5:
					System.out.write(Logger.TYPE_FATAL_TXT_BYTES);
					break;
				default:
					break;
			}
			System.out.write(' ');
			System.out.write(this.classnameBytes);
			System.out.write(' ');
			System.out.write('-');
			System.out.write(' ');
			if(template!=null && exporter!=null)
			{
				template.export(exporter, exportable, System.out);
			}
			// Ends the line with CRLF, whereas the Object overload ends it through println.
			System.out.write(StringUtil.CRLF_BYTES);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Writes the same header as the template overload. The message goes to the e-mail buffer and
	 * is then written char by char, so no intermediate String is built.
	 */
	public void log(int type, CharSequence message, Throwable th) {
		if(type<LOG_LEVEL)
		{
			return;
		}
		if(emailBuffer!=null)
		{
			emailBuffer.append(message).append(StringUtil.NEW_LINE);
		}
		try
		{
			System.out.write('[');
			DateUtil.exportDate(System.currentTimeMillis(), DATE_FORMAT_BYTES, System.out);
			System.out.write(']');
			if(useNanoTime)
			{
				System.out.write('[');
				ByteUtil.exportAsASCII(System.nanoTime() -initial, System.out);
				System.out.write('n');
				System.out.write('s');
				System.out.write(']');
			}
			else if(useMicroTime)
			{
				System.out.write('[');
				ByteUtil.exportAsASCII((System.nanoTime() -initial)/1000, System.out);
				System.out.write('u');
				System.out.write('s');
				System.out.write(']');
			}
			switch (type) {
				case 0:
					System.out.write(Logger.TYPE_TRACE_TXT_BYTES);
					break;
				case 1:
					System.out.write(Logger.TYPE_DEBUG_TXT_BYTES);
					break;
				case 2:
					System.out.write(Logger.TYPE_INFO_TXT_BYTES);
					break;
				case 3:
					System.out.write(Logger.TYPE_WARN_TXT_BYTES);
					break;
				case 4:
					System.out.write(Logger.TYPE_ERROR_TXT_BYTES);
					break;
				case 5:
					System.out.write(Logger.TYPE_FATAL_TXT_BYTES);
					break;
				default:
					break;
			}
			System.out.write(' ');
			System.out.write(this.classnameBytes);
			System.out.write(' ');
			System.out.write('-');
			System.out.write(' ');
			if(message!=null)
			{
				int n = message.length();
				for(int i=0;i<n;i++)
				{
					// PrintStream.write(int) keeps only the low eight bits of each char.
					System.out.write(message.charAt(i));
				}
			}
			System.out.write(StringUtil.CRLF_BYTES);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}



	@Override
	public void setClassname(Class<?> cl) {
		setClassname(cl.getName());		
	}

	@Override
	public void setClassname(String cn) {
		// All three setters end in the byte form, which keeps the text name and the bytes in step.
		setClassname(cn.getBytes(Logger.loggerNameCharset));
	}

	@Override
	public void setClassname(byte[] cn) {
		// Keeps the caller's array as given and decodes it back into classname, which flush puts
		// in the e-mail subject.
		this.classnameBytes = cn;
		this.classname = new String(classnameBytes, Logger.loggerNameCharset);		
	}

	/**
	 * Sends only when the buffer is non-empty. The sent text is removed from the buffer only after
	 * a successful send, so content survives a failed send until the next flush. MessagingException is rethrown
	 * as IOException.
	 */
	@Override
	public void flush() throws IOException {
		// Only the first enabled provider, in the order Gmail, Yahoo, Mandrill, is used, even when
		// several flags are set.
		if(useGmail && emailBuffer!=null)
		{
			if(emailBuffer.length()>0)
			{
				try
				{
					// Re-read on each flush with the last value as default. A property set at
					// runtime therefore changes the subject or recipient for this send and later
					// ones, and the change is shared by all instances.
					emailSubject = System.getProperty("net.dramerio.util.log.DummyLogger.emailSubject", emailSubject);
					emailTo = System.getProperty("net.dramerio.util.log.DummyLogger.emailTo", emailTo);
					String text = emailBuffer.toString();
					// With subject Alerts and name a.B, the subject reads "Alerts  a.B@" plus the
					// timestamp (two spaces). With no subject, it starts with a single space.
					this.gmail.sendMailTo(
							emailTo, 
							(emailSubject!=null?emailSubject + " ":"")+ " " + this.classname + "@" + DateUtil.toNiceDateString(new java.util.Date(), DATE_FORMAT), 
							text, files);
					// Removes only the length that was sent, so lines appended by other threads
					// during the send stay for the next flush.
					this.emailBuffer.delete(0, text.length());
				}
				catch (MessagingException e)
				{
					throw new IOException(e.getMessage(), e);
				}				
			}
		}
		else if(useYahoo && emailBuffer!=null)
		{
			if(emailBuffer.length()>0)
			{
				try
				{
					emailSubject = System.getProperty("net.dramerio.util.log.DummyLogger.emailSubject", emailSubject);
					emailTo = System.getProperty("net.dramerio.util.log.DummyLogger.emailTo", emailTo);
					String text = emailBuffer.toString();
					this.yahoo.sendMailTo(
							emailTo, 
							(emailSubject!=null?emailSubject + " ":"")+ " " + this.classname + "@" + DateUtil.toNiceDateString(new java.util.Date(), DATE_FORMAT), 
							text, files);
					this.emailBuffer.delete(0, text.length());
				}
				catch (MessagingException e)
				{
					throw new IOException(e.getMessage(), e);
				}				
			}
		}
		else if(useMandrill && emailBuffer!=null)
		{
			if(emailBuffer.length()>0)
			{
				try
				{
					emailSubject = System.getProperty("net.dramerio.util.log.DummyLogger.emailSubject", emailSubject);
					emailTo = System.getProperty("net.dramerio.util.log.DummyLogger.emailTo", emailTo);
					String text = emailBuffer.toString();
					this.mandrill.sendMailTo(
							emailTo, 
							(emailSubject!=null?emailSubject + " ":"")+ " " + this.classname + "@" + DateUtil.toNiceDateString(new java.util.Date(), DATE_FORMAT), 
							text, files);
					this.emailBuffer.delete(0, text.length());
				}
				catch (MessagingException e)
				{
					throw new IOException(e.getMessage(), e);
				}				
			}
		}		
	}

}
