/*
 * Builds the JVM system properties into one key::value-per-line string on the first call and
 * returns that cached string afterwards, so later property changes are not shown.
 */
package com.welmevio.util;

import java.util.Properties;

import net.dramerio.util.StringUtil;

public class JavaUtil {

    private static String javaProps;

    public static synchronized String getJavaProperties() {

	if (javaProps == null) {
	    StringBuilder sb = new StringBuilder();
	    Properties p = System.getProperties();
	    for (Object key : p.keySet()) {
		sb.append(key.toString()).append("::").append(p.get(key))
			.append(StringUtil.NEW_LINE);
	    }
	    javaProps = sb.toString();
	}
	return javaProps;
    }
}
