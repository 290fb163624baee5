/*
 * Helpers for classic five-field cron text: splitting a spec into minute, hour, day of month,
 * month and day of week, reading an "@"-prefixed number, and turning a refresh period in minutes
 * into a spec string.
 */
package net.dramerio.util.cron.util;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import net.dramerio.util.cron.DummyCron.CronException;

/**
 *	The format of crontab is as follows:
 *		minute hour dayofmonth monthofyear dayofweek comands
 *	0-59 or * 0-23 or * 1-31 or * 1-12 or * 0-6 or *
 */

public class CronUtil {

	public static long getWakeupPeriod(String cronSpec) {
		try {
			if(cronSpec.equals("start") 
					|| cronSpec.equals("stop")) return -1;

			if(cronSpec.startsWith("@")) {
				String ss = cronSpec.substring(1);
				return Long.parseLong(ss);
			} else {
				String [] ss = parseSpec(cronSpec);
				String _minute = ss[0];
				String _hour = ss[1];
				String _day = ss[2];
				String _month = ss[3];
				String _dayoweek = ss[4];
			}

			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Splits on whitespace with StringTokenizer and takes the first five tokens in order, so
	 * tokens after the fifth, such as a command, are ignored. The first missing field raises a
	 * CronException that names that field and quotes the whole entry.
	 */
	public static String[] parseSpec(String cronSpec) throws CronException {
		StringTokenizer tokenizer = new StringTokenizer(cronSpec);

		String _minute = null;
		String _hour = null;
		String _day = null;
		String _month = null;
		String _dayoweek = null;
		
		try {
			_minute = tokenizer.nextToken();
		} catch (NoSuchElementException ex) {
			throw new CronException("Missing or bad minute specification"
					+ " in CRON Entry: " + cronSpec);
		}

		try {
			_hour = tokenizer.nextToken();
		} catch (NoSuchElementException ex) {
			throw new CronException("Missing or bad hour specification"
					+ " in CRON Entry: " + cronSpec);
		}

		try {
			_day = tokenizer.nextToken();
		} catch (NoSuchElementException ex) {
			throw new CronException("Missing or bad Day of Month specification"
					+ " in CRON Entry: " + cronSpec);
		}

		try {
			_month = tokenizer.nextToken();
		} catch (NoSuchElementException ex) {
			throw new CronException("Missing or bad Month of Year"
					+ " specification in CRON Entry: " + cronSpec);
		}
		try {
			_dayoweek = tokenizer.nextToken();
		} catch (NoSuchElementException ex) {
			throw new CronException("Missing or bad Day of Week"
					+ " specification in CRON Entry: " + cronSpec);
		}

		return new String[]{_minute, _hour, _day, _month, _dayoweek};
	}	

	/**
	 * Maps a period in minutes to a spec that fires at the start of each period. Periods below 60
	 * list minute marks: 15 gives "0,15,30,45 * * * *" and 7 gives "0,7,...,56 * * * *", since
	 * each mark must stay under 60. Periods of 60 and above come only from the fixed table below,
	 * and any other value throws.
	 */
	public static String minutesToSpec(int refreshPeriod) {
		if(refreshPeriod == 1) {
			return "* * * * *";
		}
		else if(refreshPeriod < 60) {
			StringBuffer sb = new StringBuffer("0");
			// Starts at the period itself because "0" is already in the buffer.
			for(int i = refreshPeriod; i < 60; i += refreshPeriod) {
				sb.append(',');
				sb.append(i);
			}
			return sb.toString() + " * * * *";
		}
		else if(refreshPeriod == 60) {
			return "0 * * * *";
		}
		else if(refreshPeriod == 120) { // 2 hours
			return "0 0,2,4,6,8,10,12,14,16,18,20,22 * * *";
		}
		else if(refreshPeriod == 180) {
			return "0 0,3,6,9,12,15,18,21 * * *";
		}
		else if(refreshPeriod == 240) {
			return "0 0,4,8,12,16,20 * * *";
		}
		else if(refreshPeriod == 300) {
			return "0 0,5,10,15,20 * * *";
		}
		else if(refreshPeriod == 600) {
			return "0 0,10,20 * * *";
		}
		else if(refreshPeriod == 1200) {
			return "0 0,20 * * *";
		}
		else if(refreshPeriod == 1440) {
			return "0 0 * * *";
		}
		else {
			throw new RuntimeException("NOT_SUPPORTED_VALUE " + refreshPeriod);
		}
	}

	public static void main(String[] args) {
		try {
			System.out.println(CronUtil.minutesToSpec(5));
			System.out.println(CronUtil.minutesToSpec(7));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
