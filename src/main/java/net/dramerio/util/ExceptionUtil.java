/*
 * Renders stack traces as strings and walks a Throwable's getCause() chain to find a matching
 * type, a matching message or the root cause. The lookup methods test the given Throwable itself
 * before its causes, and stop at the first link with no cause.
 */
package net.dramerio.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

public class ExceptionUtil {

    public static final String SOCKET_CLOSED = "socket closed";

	/**
	 * Wraps the trace in dashed lines with CRLF endings; a null Throwable returns null.
	 */
	public static String stack2string(Throwable e) {
		if (e == null) return null;
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			return "------\r\n" + sw.toString() + "------\r\n";
		} catch (Exception e2) {
			return "bad stack2string";
		}
	}

    /**
     * isAssignableFrom also matches subclasses of clazz.
     */
    public static boolean containsCause(Throwable e, Class<? extends Exception> clazz) {
        if (e != null) {
            if (clazz.isAssignableFrom(e.getClass())) {
                return true;
            } else if (e.getCause() != null) {
                return containsCause(e.getCause(), clazz);
            }
        }
        return false;
    }

    public static boolean containsMessage(Throwable e, String msg) {
        if (e != null) {
            // Compares the whole message ignoring case rather than as a substring; a null msg
            // never matches.
            if (msg != null && msg.equalsIgnoreCase(e.getMessage())) {
                return true;
            } else if (e.getCause() != null) {
                return containsMessage(e.getCause(), msg);
            }
        }
        return false;
    }

    /**
     * Returns the outermost matching link, or null if no link matches.
     */
    public static Throwable getCause(Throwable e, Class<? extends Exception> clazz) {
        if (e != null) {
            if (clazz.isAssignableFrom(e.getClass())) {
                return e;
            } else if (e.getCause() != null) {
                return getCause(e.getCause(), clazz);
            }
        }
        return null;
    }

    /**
     * A null argument throws NullPointerException; a Throwable with no cause is its own root.
     */
    public static Throwable getRootCause(Throwable e) {
        if (e.getCause() != null) {
            return getRootCause(e.getCause());
        } else {
            return e;
        }
    }

    public static void printException(List<Exception> ex, PrintStream out) {
        for (Exception e: ex) {
            printException(e, out);
        }
    }

    private static void printException(Exception e, PrintStream out) {
        e.printStackTrace(out);
    }

    /**
     * Unlike stack2string, adds no delimiters and throws on null.
     */
    public static String stackToString(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }

	/**
	 * Walks at most level links, skipping void messages and ending each kept one with
	 * StringUtil.NEW_LINE; for example, level 2 over "a" caused by "b" gives "a", NEW_LINE, "b",
	 * NEW_LINE. A level of 0 or less returns "".
	 */
	public static String getMessages(final Throwable t, final int level) {
		StringBuffer sb = new StringBuffer();

		int i = 0;
		Throwable current = t;

		while (i<level && current != null) {
			String s = current.getMessage();
			if (!ObjectHelper.isVoid(s)) {
				sb.append(s).append(StringUtil.NEW_LINE);
			}
			current = current.getCause();
			i++;
		}

		return sb.toString();
	}

}
