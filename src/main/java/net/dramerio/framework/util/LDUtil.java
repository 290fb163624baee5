/*
 * Looks up text for a key in the current context language and fills its placeholders with
 * MessageFormat, giving back the unformatted text when formatting throws.
 */
package net.dramerio.framework.util;

import java.text.MessageFormat;

import net.dramerio.context.ContextUtil;
import net.dramerio.framework.kernel.Language;

public class LDUtil
{
	//{{{ Data fields
	public static final String LITERAL_SUFFIX = "0x___literal___";
	//}}}
	
	//{{{ Business methods
	//{{{ getLD()
	public static String getLD(String key)
	{
		Language lng = ContextUtil.getCurrentLanguage();
		return lng.getLD(key);
	}
	
	//}}}
	
	//{{{ getLD()
	public static String getLD(String key, Object var)
	{
		String msg = getLD(key);
		// The single value is wrapped in an array so it fills placeholder {0}; e.g. "Found {0}
		// items" with 5 gives "Found 5 items".
		return format(msg, new Object[] {var});
	}
	
	//}}}
	
	//{{{ getLD()
	public static String getLD(String key, Object[] vars)
	{
		String msg = getLD(key);
		return format(msg, vars);
	}
	
	//}}}
	//}}}
	
	//{{{ Helper methods
	//{{{ format()
	public static String format(String msg, Object[] vars)
	{
		try {
			return MessageFormat.format(msg, vars);
		} catch (Exception ex) {
			// A malformed pattern, such as an unmatched brace, lands here, and the raw text is
			// returned instead of the error reaching the caller.
			ex.printStackTrace();
			return msg;
		}
	}
	
	//}}}
	
	//{{{ format()
	public static String format(String msg, Object var)
	{
		try {
			return MessageFormat.format(msg, var);
		} catch (Exception ex) {
			ex.printStackTrace();
			return msg;
		}
	}
	
	//}}}
	//}}}
}
