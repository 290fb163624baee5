package com.welmevio.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dramerio.util.ObjectHelper;
import net.dramerio.util.StringUtil;

public class RegexpUtil {

	
	
	/***
	 * This method uses a pattern provided in order to match a sequence and returns the first group
	 * of the first match, trimmed, or <code>null</code> if there is no match.
	 */
	public static String findMatch(final CharSequence line, final Pattern pattern) throws IOException
	{
		if (line == null)
			return null;
		
		// Uses find, so a match anywhere in line is enough. Only the first match counts.
		Matcher m = pattern.matcher(line);
		if (m.find())
        {
            // The pattern needs at least one capturing group; otherwise group(1) throws
            // IndexOutOfBoundsException.
            String value = m.group(1);
            return StringUtil.btrim(value);
        }
		
		return null;
	}
	
	/***
	 * This method uses a list of patterns provided in order to match a sequence and returns the first group
	 * of the first pattern that matches.
	 */
	public static String findMatch(final CharSequence line, final List<Pattern> patterns) throws IOException
	{
		// Patterns are tried in list order, and the first non-null result wins.
		for (Pattern p : patterns)
		{
			String value = findMatch(line, p);
			if (value != null)
				return value;
		}
		
		return null;
	}
	
	/***
	 * This method uses a pattern provided in order to match a sequence and returns <code>true</code>
	 * if the pattern is found in it.
	 */
	public static boolean matches(final CharSequence line, final Pattern p)
	{
		// A null line or pattern counts as no match instead of throwing.
		if (p == null || line == null)
			return false;
		
		final Matcher m = p.matcher(line);
		if (m.find())
			return true;
		
		return false;
	}
	
	/***
	 * This method uses a set of patterns provided in order to match a sequence and returns <code>true</code>
	 * if any of them is found in it.
	 */
	public static boolean matches(final CharSequence line, final List<Pattern> patterns)
	{
		for (Pattern p : patterns)
		{
			if (matches(line, p))
				return true;
		}
		
		return false;
	}

	/**
	 * This method will parse the string epcRegex in order to generate the pattern list.
	 * <p> It is expected that these regexp contain a ',' to indicate the "break up point"
	 */
	public static List<Pattern> parseRegExp(String epcRegex) 
	{
		List<Pattern> ll = new ArrayList<Pattern>();
		if (!ObjectHelper.isVoid(epcRegex))
		{
			// A comma always splits, so a single expression cannot contain one. An invalid piece
			// throws PatternSyntaxException.
			List<String> l = StringUtil.toList(epcRegex, ",");
			for (String s : l)
			{
				ll.add(Pattern.compile(s));
			}
		}
		
		return ll;
	}
	
	public static void main(String args[])
	{
		
		try {
			String error = "Result: 1001:ERROR";
			String error2 = "Result: 1001:ERROR";
			String error3 = "Result: 1001:OK";
			// Prints 1001 for the first two lines and null for the OK line.
			Pattern p = Pattern.compile("Result:(.*):ERROR");
			String match = findMatch(error, p);
			System.out.println(match);
			match = findMatch(error2, p);
			System.out.println(match);
			match = findMatch(error3, p);
			System.out.println(match);
		} catch (Exception e) {
			
		}
	}
}
