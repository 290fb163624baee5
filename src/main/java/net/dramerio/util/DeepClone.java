/*
 * Copies nested structures built only from String, List and Map by recursing through deepClone,
 * which dispatches on runtime type. Strings are shared as they are, since they are immutable; each
 * List becomes a new ArrayList and each Map a new LinkedHashMap that keeps the source's iteration
 * order.
 */
package net.dramerio.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DeepClone {

	private DeepClone() {
	}

	public static Map deepCloneMap(Map m) {
		Map retval = new LinkedHashMap();
		Iterator it = m.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry me = (Map.Entry) it.next();
			// Keys must be Strings or a ClassCastException is thrown; keys are reused, not copied.
			String key = (String) me.getKey();
			Object val = me.getValue();
			Object cloneval = deepClone(val);
			retval.put(key, cloneval);
		}
		return retval;
	}

	public static List deepCloneList(List m) {
		List retval = new ArrayList();
		Iterator it = m.iterator();
		while (it.hasNext()) {
			Object obj = it.next();
			retval.add(deepClone(obj));
		}
		return retval;

	}

	public static Object deepClone(Object val) {
		Object cloneval = null;
		if (val instanceof String) {
			cloneval = val;
		} else if (val instanceof List) {
			cloneval = deepCloneList((List) val);
		} else if (val instanceof Map) {
			cloneval = deepCloneMap((Map) val);
		} else {
			// Null fails every instanceof check, so null and any other type, such as Integer, end
			// up here.
			throw new RuntimeException("WRONG DEEP VALUE TYPE " + val);
		}
		return cloneval;
	}
}
