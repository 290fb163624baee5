/*
 * Builds a new formatter on each call, with English symbols: temperatures get one decimal digit,
 * so 21.46 becomes 21.5, and timestamps print as fourteen digits, year to second, in UTC.
 */
package net.dramerio.util;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.SimpleTimeZone;

public class Formats {

	public static final DecimalFormat getInternalTemperatureFormatter() {
		return new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.ENGLISH));
	}

	private static final String DATE_FORMAT = "yyyyMMddHHmmss";

	public static final DateFormat getInternalDateTimeFormatter() {
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
		sdf.setTimeZone(new SimpleTimeZone(0, "UTC"));
		return sdf;

	}

}
