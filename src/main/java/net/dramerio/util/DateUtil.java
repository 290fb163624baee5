/*
 * Formats, parses and does arithmetic on java.util.Date values and raw epoch millis, and converts
 * between millisecond zone offsets and "+hhmm" strings. Every formatting overload funnels into one
 * four-argument method, which builds a new SimpleDateFormat on each call. The NonThreadSafe family
 * instead reuses formatters from a static map keyed by pattern, zone and locale. exportDate writes
 * one fixed pattern byte by byte through a per-thread Calendar and hands any other pattern to
 * toNiceDateString. The parse methods take one pattern, or try a list of patterns in order and
 * keep the first that succeeds.
 */
package net.dramerio.util;

import com.welmevio.util.ByteUtil;
import com.welmevio.util.MathUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DateUtil {

	public static final long TIME_AT_150121_150001_UTC = 1421851390468L;
	public static final long SECS_AT_2000101_000000_UTC = 946684800L;

	public static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
    public static final String DATE_FORMAT_WITH_TZ = "yyyy/MM/dd HH:mm:ss z";
    public static final String DATE_FORMAT_FOR_FILES = "yyMMdd_HHmmss";
    public static final String EXTENDED_DATE_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS";

	/**
	 * Quoted 'CEST' and 'CET' are literal text, so the zone name must be present but is not
	 * interpreted; the parsed fields are read in the formatter's default zone.
	 */
	private final static String DATE_FORMAT2 = "EEE MMM dd HH:mm:ss 'CEST' yyyy";
	private final static String DATE_FORMAT3 = "EEE MMM dd HH:mm:ss 'CET' yyyy";
	
	/**
	 * Order matters. DateFormat.parse(String) may stop before the end of the text, so DATE_FORMAT
	 * would also accept a value with ".SSS" and drop the millis; EXTENDED_DATE_FORMAT is tried first.
	 */
	private static final String[] DATE_FORMATS = new String[]{
			DateUtil.EXTENDED_DATE_FORMAT,
			DateUtil.DATE_FORMAT,
			DateUtil.DATE_FORMAT2,
			DateUtil.DATE_FORMAT3
	};
	
	/**
	 * All durations below are in milliseconds, e.g. ONE_DAY is 86,400,000; ONE_HOUR_IN_MINUTES is
	 * the one value counted in minutes.
	 */
	public static final long ONE_SECOND = 1000;
	public static final long ONE_MINUTE = 60 * ONE_SECOND;
	public static final long ONE_HOUR = 60 * ONE_MINUTE;
	public static final long FIVE_HOURS = 5 * ONE_HOUR;
	public static final long TWELVE_HOURS = 12 * ONE_HOUR;
	public static final long ONE_DAY = 24 * ONE_HOUR;
    public static final int ONE_HOUR_IN_MINUTES = 60;

    /**
     * Multiply a millisecond count by this to get nanoseconds.
     */
    public static final long MILLIS_TO_NANOS = 1000000;

    /**
     * Truncates toward zero: 1,234,567 becomes 1,234,000, while -1,500 becomes -1,000 because
     * Java's % keeps the sign of the dividend; null returns null.
     */
    public static final Date getDateWithoutMillis(final Date date) {
        if (date != null) {
            long time = date.getTime();
            return new Date(time - (time % ONE_SECOND));
        } else {
            return null;
        }
    }

	/**
	 * Returns second minus first, so the result is positive when second is later; a null argument
	 * throws NullPointerException.
	 */
	public static final long getMillisBetweenDates(final Date first, final Date second) {
		long date1 = first.getTime();
		long date2 = second.getTime();
		return date2 - date1;
	}

	/**
	 * Integer division truncates toward zero: 1,999 ms gives 1 and -1,999 ms gives -1.
	 */
	public static final long getSecondsBetweenDates(final Date first, final Date second) {
		return getMillisBetweenDates(first, second) / ONE_SECOND;
	}
	/**
	 * Get a nice date string of NOW
	 * Format: yyyy/MM/dd HH:mm:ss
	 */
	public static String toNiceDateString() {
		return toNiceDateString(new Date(System.currentTimeMillis()));
	}

	public static String toNiceDateString(final java.util.Date dt) {
        // Pins English so the fixed pattern's day and month names don't depend on the JVM locale;
        // the overloads that take a pattern use the default locale instead.
        return toNiceDateString(dt, DATE_FORMAT, null, Locale.ENGLISH);
	}

    public static String toNiceDateString(final String format) {
        return toNiceDateString(new Date(), format, null, Locale.getDefault());
    }

    public static String toNiceDateString(final java.util.Date dt, final String format) {
        return toNiceDateString(dt, format, null, Locale.getDefault());
    }

    public static String toNiceDateString(final java.util.Date dt, final String format, final Locale locale) {
        return toNiceDateString(dt, format, null, locale);
    }

    public static String toNiceDateString(final java.util.Date dt, final String format, final TimeZone timezone) {
        return toNiceDateString(dt, format, timezone, Locale.getDefault());
    }

    public static String toNiceDateString(final long ts, final String format) {
        return toNiceDateString(new Date(ts), format);
    }

    public static String toNiceDateString(final long ts, final String format, final TimeZone timezone) {
        return toNiceDateString(new Date(ts), format, timezone);
    }

	/**
	 * A null date returns null, and a null timezone leaves the formatter on the JVM default zone.
	 */
	public static String toNiceDateString(final java.util.Date dt, final String format, final TimeZone timezone, final Locale locale) {
		if (dt != null) {
			SimpleDateFormat sdf = new SimpleDateFormat(format, locale);
            if (timezone != null) sdf.setTimeZone(timezone);
			return sdf.format(dt);
			
		} 
		return null;
	}

    /**
     * Shared static HashMap with no locking and no eviction, so each distinct key keeps its
     * formatter for the life of the class; because SimpleDateFormat and HashMap both hold mutable
     * state, callers must keep these methods on one thread at a time.
     */
    static Map<String, SimpleDateFormat> formatterCache = new HashMap<String, SimpleDateFormat>();

    /**
     * Get a nice date string of NOW
     * Format: yyyy/MM/dd HH:mm:ss
     */
    public static String toNiceDateStringNonThreadSafe() {
        return toNiceDateStringNonThreadSafe(new Date(System.currentTimeMillis()));
    }

    public static String toNiceDateStringNonThreadSafe(final java.util.Date dt) {
        return toNiceDateStringNonThreadSafe(dt, DATE_FORMAT, null, Locale.ENGLISH);
    }

    public static String toNiceDateStringNonThreadSafe(final String format) {
        return toNiceDateStringNonThreadSafe(new Date(), format, null, Locale.getDefault());
    }

    public static String toNiceDateStringNonThreadSafe(final java.util.Date dt, final String format) {
        return toNiceDateStringNonThreadSafe(dt, format, null, Locale.getDefault());
    }

    public static String toNiceDateStringNonThreadSafe(final java.util.Date dt, final String format, final Locale locale) {
        return toNiceDateStringNonThreadSafe(dt, format, null, locale);
    }

    public static String toNiceDateStringNonThreadSafe(final java.util.Date dt, final String format, final TimeZone timezone) {
        return toNiceDateStringNonThreadSafe(dt, format, timezone, Locale.getDefault());
    }

    public static String toNiceDateStringNonThreadSafe(final long ts, final String format) {
        return toNiceDateStringNonThreadSafe(new Date(ts), format);
    }

    public static String toNiceDateStringNonThreadSafe(final long ts, final String format, final TimeZone timezone) {
        return toNiceDateStringNonThreadSafe(new Date(ts), format, timezone);
    }

    public static String toNiceDateStringNonThreadSafe(final java.util.Date dt, final String format, final TimeZone timezone, final Locale locale) {
        if (dt != null) {
            // Key is pattern, optional zone ID, then the locale's hash, e.g.
            // "yyMMdd_HHmmss.UTC.<hash>" or "yyMMdd_HHmmss.<hash>"; locale must be non-null
            // because its hashCode is called.
            String key = format + "." + ((timezone != null) ? timezone.getID() + "." : "") + locale.hashCode();
            SimpleDateFormat sdf = formatterCache.get(key);
            if (sdf == null) {
                sdf = new SimpleDateFormat(format, locale);
                if (timezone != null) sdf.setTimeZone(timezone);
                formatterCache.put(key, sdf); // update cache
            }
            return sdf.format(dt);

        }
        return null;
    }


	public static final Date addMillis(final Date org, final long millis) {
		long lng = org.getTime();
		return new Date(lng + millis);
	}
	
	/**
	 * Calendar.add on DAY_OF_YEAR keeps the wall-clock time in the default zone, so across a
	 * daylight-saving change one day can span 23 or 25 hours of millis; a negative count moves
	 * back.
	 */
	public static Date addDays(final Date td, final int cuant) {
		Calendar now = Calendar.getInstance();
		now.setTime(td);
		now.add(Calendar.DAY_OF_YEAR, cuant);
		return now.getTime();
	}
		
	/**
	 * Gives each thread its own Calendar so exportDate can reset it on every call without sharing
	 * state between threads.
	 */
	private static class PrintContext {
		Calendar calendar = Calendar.getInstance();
	};

	static ThreadLocal<PrintContext> threadLocal = new ThreadLocal<PrintContext>() {
		@Override protected PrintContext initialValue() {
			return new PrintContext();
		}
	};
	
	private static final String Z0_UTC_FORMAT_1 = "yyyyMMdd.HHmmss.SSS";
	/**
	 * Encoded with the platform default charset; the caller's format bytes must match these
	 * exactly to take the fast path.
	 */
	private static final byte[] Z0_UTC_FORMAT_1_BYTES = Z0_UTC_FORMAT_1.getBytes();
	/**
	 * Returns the number of bytes written. On the fast path the fields come from the Calendar's
	 * default time zone; for example, 2014-06-26 13:37:07.045 in that zone writes
	 * "20140626.133707.045" and returns 19.
	 */
	public static int exportDate(
			final long millis,
			final byte[] format,
			final OutputStream os
	) throws IOException {
		// Optimized for "yyyyMMdd.HHmmss.SSS"
		// other cases fallback on some string formatting
		if (ByteUtil.isEquals(Z0_UTC_FORMAT_1_BYTES, format)) {
			PrintContext pc = threadLocal.get();
			pc.calendar.setTimeInMillis(millis);
			int no = 0;
			// Years below 1000 are zero-padded to four digits, so year 7 writes "0007"; larger
			// years count whatever exportAsASCII reports.
			int i = pc.calendar.get(Calendar.YEAR);
			if (i < 10) {
				os.write('0');
				os.write('0');
				os.write('0');
				ByteUtil.exportAsASCII(i, os);
				no += 4;
			} else if (i < 100) {
				os.write('0');
				os.write('0');
				ByteUtil.exportAsASCII(i, os);
				no += 4;
			} else if (i < 1000) {
				os.write('0');
				ByteUtil.exportAsASCII(i, os);
				no += 4;
			} else {
				no += ByteUtil.exportAsASCII(i, os);
			}
			// Calendar.MONTH is zero-based, so adding 1 gives 1 to 12.
			i = pc.calendar.get(Calendar.MONTH) + 1;
			if (i < 10) {
				os.write('0');
				ByteUtil.exportAsASCII(i, os);
			} else {
				ByteUtil.exportAsASCII(i, os);
			}
			// Either branch emits exactly two bytes, so the count grows by 2 no matter which
			// branch ran.
			no += 2;
			i = pc.calendar.get(Calendar.DAY_OF_MONTH);
			if (i < 10) {
				os.write('0');
				ByteUtil.exportAsASCII(i, os);
			} else {
				ByteUtil.exportAsASCII(i, os);
			}
			no += 2;
			os.write('.');
			no += 1;
			i = pc.calendar.get(Calendar.HOUR_OF_DAY);
			if (i == 0) {
				os.write('0');
				os.write('0');
			} else if (i < 10) {
				os.write('0');
				ByteUtil.exportAsASCII(i, os);
			} else {
				ByteUtil.exportAsASCII(i, os);
			}
			no += 2;
			i = pc.calendar.get(Calendar.MINUTE);
			if (i == 0) {
				os.write('0');
				os.write('0');
			} else if (i < 10) {
				os.write('0');
				ByteUtil.exportAsASCII(i, os);
			} else {
				ByteUtil.exportAsASCII(i, os);
			}
			no += 2;
			i = pc.calendar.get(Calendar.SECOND);
			if (i == 0) {
				os.write('0');
				os.write('0');
			} else if (i < 10) {
				os.write('0');
				ByteUtil.exportAsASCII(i, os);
			} else {
				ByteUtil.exportAsASCII(i, os);
			}
			no += 2;
			os.write('.');
			no += 1;
			// Milliseconds are padded to three digits: 5 writes "005" and 45 writes "045".
			i = pc.calendar.get(Calendar.MILLISECOND);
			if (i == 0) {
				os.write('0');
				os.write('0');
				os.write('0');
			} else if (i < 10) {
				os.write('0');
				os.write('0');
				ByteUtil.exportAsASCII(i, os);
			} else if (i < 100) {
				os.write('0');
				ByteUtil.exportAsASCII(i, os);
			} else {
				ByteUtil.exportAsASCII(i, os);
			}
			no += 3;
			return no;
		} else {
			// Decodes the pattern bytes with the default charset and formats in the default locale
			// and zone; the return value is the encoded byte length, which can exceed the
			// character count for non-ASCII output.
			String s = toNiceDateString(millis, new String(format));
			byte[] bytes = s.getBytes();
			os.write(bytes);
			return bytes.length;
		}
	}
	
	public static void main(String[] args) {
		byte[] bb = new byte[1];
		bb[0] = (byte) (-14);
		int len = 0xFFFFFFFF;
		// The byte is sign-extended to int before the mask, so -14 & 0xFFFFFFFF stays -14.
		len = bb[0] & len;
		System.out.println(len); 
		
		try{
			Calendar c = Calendar.getInstance();
			
			int a, b, d;
			while(true){
				c.setTimeInMillis( System.currentTimeMillis() );
				a = c.get(Calendar.DAY_OF_MONTH);
				b = c.get(Calendar.YEAR);
				d = c.get(Calendar.MINUTE);
				// PrintStream.write(int) emits only the low-order byte of each value, not its
				// decimal text.
				System.out.write(a);
				System.out.write(',');
				System.out.write(b);
				System.out.write(',');
				System.out.write(d);
				System.out.write(',');
				Thread.sleep(2);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try{
			System.out.println( new Date() );
			
			System.out.println( formatRelativeTs(273906007L, true) );
			
			System.out.println( new Date().getTime() );
			
			TimeZone tz = TimeZone.getDefault();
			System.out.println( offsetToRFC822( tz.getRawOffset() ) );

			// + 7:45
			System.out.println( offsetToRFC822( (7 * (3600*1000)) + (45 * (60*1000)) ) );
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try{
			String date = "Thu Jun 26 13:37:37 CEST 2014";
			Date d = parse(date, "EEE MMM dd HH:mm:ss zzz yyyy");
			System.out.println(d);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Date date = new Date(1235985514000L);
		System.out.println(date);
	}
	
	/**
	 * Returns null when ObjectHelper.isVoid accepts the input; otherwise parses in the default
	 * locale and zone. SimpleDateFormat is lenient by default, so month 13 rolls over into January
	 * of the next year.
	 */
	public static Date parse(String date, String format) throws ParseException {
		if (!ObjectHelper.isVoid(date)) {
			SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
			return sdf.parse(date);
		}
		return null;
	}

	public static Date parse(String date, String format, TimeZone zone) throws ParseException {
		if (!ObjectHelper.isVoid(date)) {
			SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
			sdf.setTimeZone(zone);
			return sdf.parse(date); 
		}
		return null;
	}

	/**
	 * Patterns are tried in array order and the first success wins; each failure is swallowed, and
	 * only when all fail is a single ParseException thrown with offset 0, which also happens at
	 * once for an empty array.
	 */
	public static Date parse(String date, String[] formats) throws ParseException {
		if (!ObjectHelper.isVoid(date)) {
			for (String format : formats) {
				try {
					return parse(date, format); // Try one of the formats before raising the exception
				} catch(ParseException e) {}
			}
			throw new ParseException("Unnable to parse date: " + date, 0);
			
		}
		return null;
	}
	
	
	/**
	 * First tries SimpleDateFormat's no-argument pattern, the default locale's short date-time
	 * style, and only on failure walks DATE_FORMATS. It returns null instead of throwing when
	 * nothing matches.
	 */
	public static Date parseDate(String value) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat();
			return sdf.parse(value);
		} catch (ParseException pe) {
			for (String format : DATE_FORMATS) {
				try {
					SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
					return sdf.parse(value);
				} catch(ParseException e) {}
			}
		}
		return null;
	}
	
	/**
	 * Linear scan for an exact, case-sensitive match; custom IDs such as "GMT+01:00" are not in
	 * the available list, so they return false.
	 */
	public static boolean isValidTimeZone(final String timeZone) {
		String[] zones = TimeZone.getAvailableIDs();
		for (String tz:zones) {
			if (tz.equals(timeZone)) return true;
		}
		return false;
	}
	
	
	/**
	 * Shared instance used only to read the bounds 0 to 23 for HOUR_OF_DAY and 0 to 59 for MINUTE.
	 */
	private static Calendar nonThreadSafeCalendar = Calendar.getInstance();

	/**
	 * " 7 " returns 7, while "24" or "x" returns -1; only the non-numeric case prints a message,
	 * and a null value throws NullPointerException from trim.
	 */
	public static int verifyHour(String value) {
		try {
			int hour = Integer.parseInt(value.trim());
			int min = nonThreadSafeCalendar.getActualMinimum(Calendar.HOUR_OF_DAY);
			int max = nonThreadSafeCalendar.getActualMaximum(Calendar.HOUR_OF_DAY);
			if ((hour < min) || (hour > max)) {
				return -1;
			}
			return hour;
		} catch (NumberFormatException e) {
			System.out.println("Imvalid hour definition: " + value);
			return -1;
		}
	}
	
	public static int verifyMinute(String value) {
		try {
			int minute = Integer.parseInt(value.trim());
			int min = nonThreadSafeCalendar.getActualMinimum(Calendar.MINUTE);
			int max = nonThreadSafeCalendar.getActualMaximum(Calendar.MINUTE);
			if ((minute < min) || (minute > max)) {
				return -1;
			}
			return minute;
		} catch (NumberFormatException e) {
			System.out.println("Invalid minute definition: " + value);
			return -1;
		}
	}

    /**
     * Minutes come from the last two characters, so "hhmm" and "hh:mm" both work. For example,
     * "-0530" gives -(5*3,600,000 + 30*60,000) = -19,800,000, and "+05:30" gives 19,800,000. A
     * void input returns 0, and an input shorter than the fixed positions throws.
     */
    public static long getOffsetFromRFC822(String rfc822) {
        if (ObjectHelper.isVoid(rfc822)) return 0;

		boolean negative = false;

		int hours;
		int minutes;
		if (rfc822.startsWith("-")) {
			negative = true;
			hours = Integer.parseInt(rfc822.substring(1, 3)); // +/-hh24
			minutes = Integer.parseInt(rfc822.substring(rfc822.length() - 2)); // mm or :mm
		} else {
			if (rfc822.startsWith("+")) rfc822 = rfc822.substring(1);
			hours = Integer.parseInt(rfc822.substring(0, 2)); // hh24
			minutes = Integer.parseInt(rfc822.substring(rfc822.length() - 2)); // mm or :mm
		}


		long total = (minutes * 60 * 1000) + (hours * 3600 * 1000);
		return (negative) ? -total : total;
	}
	
	
	public static TimeZone getTimeZoneFromRFC822(final String rfc822) {
		if (ObjectHelper.isVoid(rfc822)) return null;
		// Turns "+0530" into "GMT+05:30"; the input must start with a sign. TimeZone.getTimeZone
		// returns the GMT zone rather than failing when it cannot understand the ID.
		String id = "GMT" + rfc822.substring(0, 3) + ":" + rfc822.substring(3);
		return TimeZone.getTimeZone(id);
	}


	/**
	 * Example: 7h45m is 27,900,000 ms, which is 27,900 s, giving 7 hours ("07") and
	 * (27,900-25,200)/60 = 45 minutes, so "+0745"; -3,600,000 gives "-0100". Leftover seconds are
	 * dropped, and 100 or more hours print three digits.
	 */
	public static String offsetToRFC822(int offset) {
		// +/-hhmm

		if (offset == 0) return "+0000";

		boolean positive = true;
		if (offset < 0) {
			positive = false;
			offset = -offset;
		}

		offset = offset / 1000;
		int hours = (offset /3600);
		String sh = "" + hours; if (sh.length()==1) sh = "0" + sh;
		int minutes = (offset - (hours * 3600)) / 60;
		String sm = "" + minutes; if (sm.length()==1) sm = "0" + sm;

		return  (positive ? "+" : "-") + sh + sm;
	}

	/**
	 * Once a larger unit is printed, every smaller one follows even when zero. For the 273,906,007
	 * used in main: 3 days, 4 hours, 5 minutes and 6 seconds, giving "3d 04h 05m 06s", with any
	 * millis appended after two spaces. Zero returns "0s".
	 */
	public static String formatRelativeTs(long l, boolean addMillis) {
		if (l == 0) return "0s";

		int days = (int)(l / ONE_DAY);
		l = l - (days * ONE_DAY);

		int hours = (int)(l / ONE_HOUR);
		l = l - (hours * ONE_HOUR);

		int min = (int)(l / ONE_MINUTE);
		l = l - (min * ONE_MINUTE);

		int sec = (int) (l / ONE_SECOND);
		int millis = (int)(MathUtil.modulus(l,ONE_SECOND));

		boolean add = false;

		StringBuilder sb = new StringBuilder();

		if (days > 0) {
			sb.append(days)
					.append("d ");
			add = true;
		}

		if (hours > 0 || add) {
			if (hours <= 9) {
				sb.append("0" + hours).append("h ");
			} else {
				sb.append(hours)
						.append("h ");
			}
			add = true;
		}

		if (min > 0 || add) {
			if (min <= 9) {
				sb.append("0" + min).append("m ");
			} else {
				sb.append(min)
						.append("m ");
			}
			add = true;
		}

		if (sec > 0 || add) {
			if (sec <= 9) {
				sb.append("0" + sec).append("s ");
			} else {
				sb.append(sec)
						.append("s ");
			}
			add = true;
		}

		// Millis are not zero-padded, and the extra space here plus the one after "s" gives a
		// double gap; the final trim removes only the trailing space.
		if (addMillis && (millis > 0 || add)) {
			sb.append(' ');
			sb.append(millis)
				.append("ms");
		}

		return sb.toString().trim();

	}

	/**
	 * With an English locale and the GMT zone this formats as, e.g., "Thu, 26 Jun 2014 13:37:37
	 * GMT".
	 */
	public static final String HTTPD_DATE_HEADER = "EEE, dd MMM yyyy HH:mm:ss z";

}
