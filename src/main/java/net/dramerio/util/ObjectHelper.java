/*
 * Static helpers that convert loosely typed values (strings, numbers, string arrays, maps) into
 * the types a caller asks for, compare values across types, and read bean properties by dotted
 * paths. The figureOut* converters are the core: the get* map lookups, equalsX and figureOutObject
 * all route through them. figureOutObject dispatches on a target Class, and equalsX uses it to
 * compare a String with a Comparable. invokeCall and invokeCallMultiple walk paths such as
 * "a.b[2].c" or "a[name=x].b" one segment at a time, recursing on the rest of the path. Bean
 * properties come from java.beans.Introspector, with a fallback to plain no-argument methods and
 * Map keys. Most failures are caught and turned into a default value or null.
 */
package net.dramerio.util;

import com.welmevio.util.ConditionUtil;
import com.welmevio.util.MathUtil;
import com.welmevio.util.ReflectionUtil;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import net.dramerio.framework.condition.Condition;
import net.dramerio.framework.condition.Equals;
import net.dramerio.framework.condition.KeyCondition;

/**
 * Every method is static, so the class keeps no per-call state; the logger and the debug flag are
 * the only shared fields.
 */
public class ObjectHelper {
	/**
	 * Logger shared by all methods. Several handlers log only the exception message at error level
	 * and add the stack trace when debug logging is enabled.
	 */
	private static final net.dramerio.util.log.ClassLog log = net.dramerio.util.log.ClassLogFactory
			.getLog("ObjectHelper");

	/**
	 * Read once at class load: true only when the system property systemlog is exactly "X". It
	 * gates the warning for non-numeric bracket contents in getArrayIndex.
	 */
	private static boolean debug = System.getProperty("systemlog", "").equals(
			"X");

	/**
	 * Numbers of any type are compared by their double values, so Integer 1 and Long 1L are equal,
	 * and so are Integer 1 and Double 1.0. The null checks come after the Number test, which is
	 * safe because instanceof is false for null.
	 */
	public static boolean equals(Object a, Object b) {
		if (a == null && b == null)
			return true;
		if (a instanceof Number && b instanceof Number)
			return ((Number) a).doubleValue() == ((Number) b).doubleValue();
		if (a == null || b == null)
			return false;
		return a.equals(b);
	}

	/**
	 * Lenient equality between a String and another type. Example: equalsX("5", Integer 5)
	 * converts "5" with figureOutObject(Integer.class, "5"), which yields 5, then compareTo
	 * returns 0, so the result is true.
	 */
	@SuppressWarnings("unchecked")
	public static boolean equalsX(Object a, Object b) {
		if (a == null && b == null)
			return true;
		if ((a != null && b == null) || (a == null && b != null))
			return false;
		// Plain equals is tried first, so the conversions below run only for values that are not
		// already equal.
		if (a.equals(b))
			return true;
		// Two Strings that failed equals above can only be unequal.
		if (a instanceof String && b instanceof String) {
			return a.equals(b);
		}
		if (a instanceof String) {
			// Enum constants are matched against their toString text, case-sensitively; for a
			// plain enum "RED" matches Color.RED.
			if (b instanceof Enum) { // enumeration
				return a.equals(b.toString());
			}
			if (b instanceof Comparable) {
				Comparable comp = (Comparable) b;
				// The string is converted to b's runtime class before compareTo. A conversion or
				// cast failure is swallowed, and control falls through to the final return false.
				try {
					if (comp.compareTo(figureOutObject(b.getClass(), a)) == 0)
						return true;
				} catch (Exception ex) {
					// ignore cast exception -- they are not equals
				}
			}
		}
		// Mirror of the branch above with the roles swapped; here a failed conversion returns
		// false at once.
		if (b instanceof String) {
			if (a instanceof Enum) { // enumeration
				return b.equals(a.toString());
			}
			if (a instanceof Comparable) {
				Comparable comp = (Comparable) a;
				try {
					if (comp.compareTo(figureOutObject(a.getClass(), b)) != 0)
						return false;
					return true;
				} catch (Exception ex) {
					// ignore cast exception -- they are not equals
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Null-safe ordering in which null sorts before any non-null value: (null, x) gives -1, (x,
	 * null) gives 1 and two nulls give 0.
	 */
	@SuppressWarnings("unchecked")
	public static <T> int comparesTo(Comparable<T> a, Comparable<T> b) {
		if (a == null && b == null)
			return 0;
		if (a != null && b == null)
			return 1;
		if (a == null && b != null)
			return -1;
		return a.compareTo((T) b);
	}

	/**
	 * returns true if the string is null or blank
	 * 
	 * @param str
	 *            String
	 * @return boolean
	 */
	public static boolean isVoid(String str) {
		if (str == null || str.length() == 0) {
			return true;
		}
		return (str.trim().length() == 0);
	}

	/**
	 * Collections and Maps are void when empty; any other object is void when its toString is
	 * blank after trim, so "  " and a StringBuilder holding only spaces both count as void.
	 */
	public static boolean isVoid(Object obj) {
		if (obj == null)
			return true;
		if (obj instanceof Collection)
			return ((Collection<?>) obj).size() == 0;
		if (obj instanceof Map)
			return ((Map<?, ?>) obj).size() == 0;
		String str = obj.toString();
		if (str == null)
			return true;
		if ("".equals(str.trim()))
			return true;
		return false;
	}

	public static boolean isNotVoid(Object obj) {
		return !isVoid(obj);
	}

	public static boolean isNotVoid(String str) {
		return !isVoid(str);
	}

	/**
	 * Only the exact lowercase strings "true", "on" and "1", Boolean.TRUE and Integer 1 are true.
	 * "TRUE", "yes", Long 1L and every other type give false.
	 */
	public static boolean isTrue(Object o) {
		if (o == null)
			return false;
		if (o instanceof String) {
			String s = (String) o;
			if ("true".equals(s) || "on".equals(s) || "1".equals(s))
				return true;
		} else if (o instanceof Boolean) {
			return ((Boolean) o).booleanValue();
		} else if (o instanceof Integer) {
			Integer i = (Integer) o;
			if (1 == i)
				return true;
		} else {
			return false;
		}
		return false;
	}

	/**
	 * translate a delim separated string of elements to a vector.
	 * 
	 * @param str
	 *            String
	 * @param delim
	 *            String
	 * @return Vector
	 */
	public final static Vector getVectorOfStrings(String str, String delim) {
		// A null input gives null rather than an empty Vector.
		if (str == null)
			return null;
		Vector vec = new Vector();
		// StringTokenizer treats each character of delim as a separator and skips empty tokens, so
		// "a,,b" with "," yields [a, b].
		StringTokenizer st = new StringTokenizer(str, delim);
		while (st.hasMoreTokens()) {
			vec.addElement(st.nextToken());
		}
		return vec;
	}

	/**
	 * Look up the value with the given key and figure out if it is a boolean.
	 * If it cannot be a boolean or it is not found return the default value.
	 * 
	 * @param key
	 *            String
	 * @param params
	 *            Map
	 * @param def
	 *            boolean
	 * @return boolean
	 */
	public static boolean getBoolean(String key, Map params, boolean def) {
		// A missing key gives a null value, which figureOutBoolean maps to def. Conversion errors
		// are logged here and def is returned.
		if (params == null) {
			return def;
		}
		try {
			Object value = params.get(key);
			return figureOutBoolean(value, def);
		} catch (Exception ex) {
			log.error("ObjectHelper.getBoolean", ex);
		}
		return def;
	}

	/**
	 * Look up the value with the given key and figure out if it is a BigDecimal.
	 * If it cannot be a BigDecimal or it is not found return the default value.
	 * 
	 * @param key
	 *            String
	 * @param params
	 *            Map
	 * @param def
	 *            BigDecimal
	 * @return BigDecimal
	 */

	public static BigDecimal getBigDecimal(String key, Map params,
			BigDecimal def) {
		// There is no separate null check on params; a null map throws inside the try and the
		// catch returns def.
		try {
			Object value = params.get(key);
			return figureOutBigDecimal(value, def);
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * Look up the value with the given key and figure out if it is a long. If
	 * it cannot be a long or it is not found return the default value.
	 * 
	 * @param key
	 *            String
	 * @param params
	 *            Map
	 * @param def
	 *            long
	 * @return long
	 */
	public static long getLong(String key, Map params, long def) {
		// The figureOutLong overload used here passes throwError true, so any value it cannot
		// convert raises an exception that this catch turns into def.
		if (params == null)
			return def;
		try {
			Object value = params.get(key);
			return figureOutLong(value, def);
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * Look up the value with the given key and figure out if it is a double.
	 * If it cannot be a double or it is not found return the default value.
	 * 
	 * @param key
	 *            String
	 * @param params
	 *            Map
	 * @param def
	 *            double
	 * @return double
	 */
	public static double getDouble(String key, Map params, double def) {
		if (params == null)
			return def;
		try {
			Object value = params.get(key);
			// def is boxed so that figureOutDouble can also return it, and the Double result is
			// unboxed on return.
			return figureOutDouble(value, Double.valueOf(def));
		} catch (Exception e) {
			return def;
		}
	}

	public static Date getDate(String key, Map params, Date def) {
		try {
			Object value = params.get(key);
			// Only Date (including its subclasses) and GregorianCalendar values are accepted;
			// strings and numbers give def.
			if (value instanceof Date)
				return (Date) value; // eventually add a call to figureOutDate
			// method
			if (!(value instanceof GregorianCalendar))
				return def;
			return ((GregorianCalendar) value).getTime();
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * Look up the value with the given key and figure out if it is a integer. If
	 * it cannot be a integer or it is not found return the default value.
	 * 
	 * 
	 * @param key
	 *            String
	 * @param params
	 *            Map
	 * @param def
	 *            int
	 * @return int
	 */
	public static int getInt(String key, Map params, int def) {
		// The long result is narrowed with a plain cast, so out-of-range values wrap: 4294967297L
		// becomes 1.
		return (int) getLong(key, params, def);
	}

	public static String getString(String key, Map params, String def) {
		/*
		 * Figure out the value as a string.
		 * 
		 */
		if (params == null)
			return def;

		// A String[] yields its first element, and an empty array throws inside the try and
		// returns def. Any other non-null value becomes its toString text through string
		// concatenation.
		try {
			Object value = params.get(key);
			if (value instanceof String)
				return (String) value;
			else if (value instanceof String[])
				return ((String[]) value)[0];
			else if (value == null)
				return def;
			else
				return "" + value;
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * Use to set value on a string property of an object.
	 * 
	 * @param obj
	 *            Object
	 * @param name
	 *            String
	 * @param value
	 *            String
	 * @return boolean
	 */
	public static boolean setStringProperty(Object obj, String name,
			String value) {
		// Only properties whose declared type is String can be set. A missing property or one
		// without a setter returns false, and an exception from the setter is logged and also
		// returns false.
		try {
			PropertyDescriptor property = getStringProperty(obj, name);
			if (property == null)
				return false;
			Method setMethod = property.getWriteMethod();
			if (setMethod == null)
				return false;
			setMethod.invoke(obj, value);
			return true;
		} catch (Exception e) {
			log.error("ObjectHelper.setStringProperty", e);
		}
		return false;
	}

	/**
	 * Get a string propety descriptor from an object and a name.
	 * 
	 * @param obj
	 *            Object
	 * @param name
	 *            String
	 * @return PropertyDescriptor
	 */
	public static PropertyDescriptor getStringProperty(Object obj, String name) {
		// Linear search over the String-typed properties; the first with an exactly equal name
		// wins, and null means none matched.
		PropertyDescriptor descriptor = null;
		try {
			List properties = getStringProperties(obj);
			Iterator it = properties.iterator();
			while (it.hasNext()) {
				PropertyDescriptor property = (PropertyDescriptor) it.next();
				if (property.getName().equals(name)) {
					descriptor = property;
					break;
				}
			}
		} catch (Exception ex) {
			log.error("ObjectHelper.getStringProperty", ex);
		}
		return descriptor;
	}

	/**
	 * Obtain the set of string properties from an object.
	 * 
	 * @param obj
	 *            Object
	 * @return List
	 */
	public static List getStringProperties(Object obj) {
		// Introspector also reports indexed-only properties with a null type, which the type check
		// skips. A null obj throws inside the try and yields an empty list.
		List properties = new ArrayList();
		try {
			BeanInfo info = Introspector.getBeanInfo(obj.getClass());
			PropertyDescriptor[] propertiesDesc = info
					.getPropertyDescriptors();
			for (int i = 0; i < propertiesDesc.length; i++) {
				PropertyDescriptor propertyDesc = propertiesDesc[i];
				Class type = propertyDesc.getPropertyType();
				if (type != null && type.equals(String.class)) {
					properties.add(propertyDesc);
				}
			}
		} catch (Exception ex) {
			log.error("ObjectHelper.getStringProperties", ex);
		}
		return properties;
	}

	/**
	 * Is the property descriptor writeable.
	 * 
	 * @param descriptor
	 *            PropertyDescriptor
	 * @return boolean
	 */
	public static boolean canWrite(PropertyDescriptor descriptor) {
		if (descriptor == null)
			return false;
		return (descriptor.getWriteMethod() != null);
	}

	/**
	 * Convenience method to load a class. Catch any exception.
	 * 
	 * @param classname
	 *            String
	 * @return Class
	 */
	public static Class lookupClass(String classname) {
		// Only ClassNotFoundException is caught and turns into null; other errors from
		// Class.forName propagate to the caller.
		Class cl = null;
		try {
			cl = Class.forName(classname);
		} catch (ClassNotFoundException cnfe) {
			log.debug("ObjectHelper.lookupClass. ClassNotFound: " + classname);
		}

		return cl;
	}

	/**
	 * Obtain the readable set of object properties.
	 * 
	 * @param obj
	 *            Object
	 * @param allowPrimitives
	 *            boolean
	 * @return List
	 */
	public static List getObjectProperties(Object obj,
			boolean allowPrimitives) {
		// Properties with a null type are always skipped. When allowPrimitives is false,
		// properties of primitive type such as int or boolean are also dropped, because Object is
		// not assignable from a primitive class. The read-only "class" property from getClass
		// passes the check and stays in the list.
		List properties = new ArrayList();
		if (obj == null)
			return properties;

		try {
			BeanInfo info = Introspector.getBeanInfo(obj.getClass());
			PropertyDescriptor[] propertiesDesc = info
					.getPropertyDescriptors();
			for (int i = 0; i < propertiesDesc.length; i++) {
				PropertyDescriptor propertyDesc = propertiesDesc[i];
				Class type = propertyDesc.getPropertyType();
				if (type != null
						&& (allowPrimitives || Object.class
								.isAssignableFrom(type))) {
					properties.add(propertyDesc);
				} // end-of-if
			} // end-of-for
		} catch (Exception ex) {
			// do not print stack trace.
			log.error("ObjectHelper.getObjectProperties " + ex.getMessage());
			if (log.isDebugEnabled())
				log.debug("", ex);
		}
		return properties;
	}

	/**
	 * Invoke a specified method on the given object. The method calls such as:
	 * "tName.one.two.three[x].four. etc" can be called recursively.
	 * 
	 * @param obj
	 *            Object
	 * @param name
	 *            String
	 * @return Object
	 */
	public static Object invokeCall(Object obj, String name) {
		// Both overloads use the defaults: no primitive properties, no fallback to non-bean
		// methods, and no substitute character.
		return invokeCall(obj, name, false, false, -1);
	}

	public static Object invokeCall(Object obj, String name,
			boolean allowPrimitives, boolean allowNonBeanMethods) {
		return invokeCall(obj, name, allowPrimitives, allowNonBeanMethods, -1);
	}

	/**
	 * Resolves only the first segment of name on obj, then recurses with the remainder of the path
	 * on the value found. Resolution order is: bean property, then a single no-argument method
	 * when allowNonBeanMethods is set, then a Map key. A numeric bracket index or a bracket
	 * condition then picks one element from the result. A null value at any step ends the walk
	 * with null.
	 */
	public static Object invokeCall(Object obj, String name,
			boolean allowPrimitives, boolean allowNonBeanMethods,
			int substituteChar) {
		if (obj == null)
			return null;

		Object innerObj = null;

		Object finalObj = null;
		// if the call name if void, then it is the object itself
		if (isVoid(name)) {
			finalObj = obj;
		}

		String prop = name;
		// Only a dot after position 0 splits the path; a name starting with a dot is treated as a
		// single segment.
		int ind = name.indexOf("."); // we have a dot in the name so we need to
		// figure it out
		if (ind > 0) {
			prop = name.substring(0, ind);

			// The substitute character is passed to replaceChar only for a segment that has a
			// later segment after it; the last segment is never passed through it.
			if (substituteChar > 0) {
				prop = StringUtil.replaceChar(prop, (char) substituteChar, '.');
			}
		}

		int arrayIndex = -1;
		Condition c = null;
		// A segment ending in "]" is indexed. A numeric bracket such as "items[2]" sets arrayIndex
		// to 2. Anything else, such as "items[name='x']", becomes a condition. Either way the
		// bracket part is removed before the property name is matched.
		if (isIndex(prop)) {
			arrayIndex = getArrayIndex(prop);
			if (arrayIndex == -1)
				c = getCondition(prop);
			prop = removeArrayIndex(prop);
		}

		try {
			List properties = getObjectProperties(obj, allowPrimitives);
			Iterator it = properties.iterator();
			while (it.hasNext()) {
				PropertyDescriptor property = (PropertyDescriptor) it.next();
				// Only the first descriptor with the exact name is read; the break below stops the
				// scan even when its read method is missing or throws.
				if (!property.getName().equals(prop)) {
					continue;
				}
				try {
					Method m = property.getReadMethod();
					if (m != null)
						innerObj = m.invoke(obj, (Object[]) null);
				} catch (Exception ex) {
					log.error("ObjectHelper.invokeCall (0) " + ex.getMessage());
					if (log.isDebugEnabled())
						log.debug("", ex);
					ex.printStackTrace();
				} // end-of-if
				break;
			} // end-of-while

			// Runs only when the bean lookup produced nothing, including when the property exists
			// but returned null. The method is invoked only when ReflectionUtil.getMethods returns
			// exactly one match; several matches are just logged.
			if (innerObj == null && allowNonBeanMethods) {
				List<Method> l = ReflectionUtil.getMethods(obj.getClass(), prop);
				if (l.size() == 1) {
					try {
						Method m = l.get(0);
						innerObj = m.invoke(obj, (Object[]) null);
					} catch (Exception ex) {
						log.warn("invokeRawCall (0) " + ex.getMessage());
						if (log.isDebugEnabled())
							log.debug("", ex);
					} // end-of-if
				} else if (l.size() > 1)
					log.warn("invokeRawCall() more than one method found for name: "
							+ prop + " in class: " + obj.getClass().getName());
			} // end-of-if

		} catch (Exception ex) {
			log.error("ObjectHelper.invokeCall " + ex.getMessage());
			if (log.isDebugEnabled())
				log.debug("", ex);
		}
		// Map keys are a last resort, so a bean property of the map shadows a key with the same
		// name. For example, on a HashMap the segment "class" returns getClass() and never reads
		// the key "class".
		if (innerObj == null) {
			if (obj instanceof Map) {
				Map map = (Map) obj;
				innerObj = map.get(prop);
			}
		} // if done

		// Selection works only on Collections, by position or by condition, and on Maps by
		// condition. A numeric index on a Map or an array leaves innerObj unchanged.
		if (innerObj instanceof Collection && (arrayIndex >= 0 || c != null)) {
			Iterator tmp = ((Collection) innerObj).iterator();
			if (arrayIndex >= 0)
				innerObj = retrieveObjByIndex(tmp, arrayIndex);
			else {
				innerObj = retrieveObjByCondition(tmp, c);
			}
		} else if (innerObj instanceof Map && c != null) {
			innerObj = retrieveObjByCondition((Map) innerObj, c);
		} // if done

		if (innerObj != null) {
			// if we have the index array
			if (ind > 0) {
				// The rest of the path after the first dot goes to the same method with the same
				// flags, so each recursion consumes exactly one segment.
				String partial = name.substring(ind + 1, name.length());
				try {
					finalObj = invokeCall(innerObj, partial, allowPrimitives,
							allowNonBeanMethods, substituteChar);
				} catch (Exception ex) {
					log.warn("ObjectHelper", ex);
				}
			} else {
				finalObj = innerObj;
			}
		}
		return finalObj;
	}

	/**
	 * When the condition is a KeyCondition whose key is the literal "key", its value is used as a
	 * direct map key. Otherwise the map's values are scanned like a collection.
	 */
	private static Object retrieveObjByCondition(Map map, Condition c) {
		if (c instanceof KeyCondition) {
			KeyCondition kc = (KeyCondition) c;
			if ("key".equals(kc.getKey())) {
				return map.get(kc.getValue());
			}
		}
		return retrieveObjByCondition(map.values().iterator(), c);
	}

	/**
	 * Returns the first element for which ConditionUtil.evaluateCondition is true, or null when
	 * none matches or the iterator is empty.
	 */
	private static Object retrieveObjByCondition(Iterator tmp, Condition c) {
		while (tmp.hasNext()) {
			Object obj = tmp.next();
			boolean b = ConditionUtil.evaluateCondition(c, obj);
			if (b)
				return obj;
		}
		return null;
	}

	/**
	 * Skips arrayIndex elements, then returns the next one. With [a, b, c], index 2 skips a and b
	 * and returns c; index 5 runs out and returns null.
	 */
	private static Object retrieveObjByIndex(Iterator tmp, int arrayIndex) {
		int counter = arrayIndex;
		while (counter-- > 0 && tmp.hasNext()) {
			tmp.next();
		}
		return tmp.hasNext() ? tmp.next() : null;
	}

	public static Object invokeCallMultiple(Object obj, String name, Set results) {
		return invokeCallMultiple(obj, name, results, false, false, -1);
	}

	/**
	 * Same path walk as invokeCall, with a "*" bracket that fans out over every element of a List;
	 * each non-null leaf value is added to results. Example: "orders[*].id" recurses into every
	 * order with "id" and collects each id. The return value is the last leaf resolved, or null.
	 */
	public static Object invokeCallMultiple(Object obj, String name,
			Set results, boolean allowPrimitives, boolean allowNonBeanMethods,
			int substituteChar) {
		if (obj == null)
			return null;

		boolean isMultiple = false;
		Object innerObj = null;

		Object finalObj = null;
		// if the call name if void, then it is the object itself
		if (isVoid(name)) {
			finalObj = obj;
		} // if done

		String prop = name;
		int ind = name.indexOf("."); // we have a dot in the name so we need to
		// figure it out
		if (ind > 0) {
			prop = name.substring(0, ind);
			if (substituteChar > 0) {
				prop = StringUtil.replaceChar(prop, (char) substituteChar, '.');
			}
		} // if done

		int arrayIndex = -1;
		Condition c = null;
		if (isIndex(prop)) {
			// "[*]" sets isMultiple and skips the index and condition parsing, so arrayIndex stays
			// -1 and c stays null.
			if (isMultiple(prop))
				isMultiple = true;
			else {
				arrayIndex = getArrayIndex(prop);
				if (arrayIndex == -1)
					c = getCondition(prop);
			}
			prop = removeArrayIndex(prop);
		} // if done

		try {
			List properties = getObjectProperties(obj, allowPrimitives);
			Iterator it = properties.iterator();

			while (it.hasNext()) {
				PropertyDescriptor property = (PropertyDescriptor) it.next();
				if (!property.getName().equals(prop)) {
					continue;
				} // end-of-if
				// Unlike invokeCall, there is no null check on the read method here; a write-only
				// property throws and is logged by this catch.
				try {
					Method m = property.getReadMethod();
					innerObj = m.invoke(obj, (Object[]) null);
				} catch (Exception ex) {
					log.error("ObjectHelper.invokeCall (0)", ex);
				} // end-of-if
				break;
			} // end-of-while

			if (innerObj == null && allowNonBeanMethods) {
				List<Method> l = ReflectionUtil.getMethods(obj.getClass(), prop);
				if (l.size() == 1) {
					try {
						Method m = l.get(0);
						innerObj = m.invoke(obj, (Object[]) null);
					} catch (Exception ex) {
						log.warn("invokeRawCall (0) " + ex.getMessage());
						if (log.isDebugEnabled())
							log.debug("", ex);
					} // end-of-if
				} else if (l.size() > 1)
					log.warn("invokeRawCall() more than one method found for name: "
							+ prop + " in class: " + obj.getClass().getName());
			} // end-of-if
		} catch (Exception ex) {
			log.error("ObjectHelper.invokeCall", ex);
		}
		if (innerObj == null) {
			if (obj instanceof Map) {
				Map map = (Map) obj;
				innerObj = map.get(prop);
			}
		} // if done

		// The fan-out applies only to List values; any other Collection with "[*]" falls through
		// to the later branches with no index or condition and is treated as a single value.
		if (innerObj instanceof List && isMultiple) {
			List tmp = (List) innerObj;
			Iterator<Object> it1 = tmp.iterator();
			while (it1.hasNext()) {
				Object inner = it1.next();
				if (inner != null) {
					if (ind > 0) {
						String partial = name.substring(ind + 1, name.length());
						// The per-element recursion uses the three-argument overload, so deeper
						// segments run with allowPrimitives false, allowNonBeanMethods false and
						// substituteChar -1.
						try {
							finalObj = invokeCallMultiple(inner, partial,
									results);
						} catch (Exception ex) {
							log.warn("ObjectHelper", ex);
						}
					} // if done
					else {
						finalObj = innerObj;
					} // if done
				} // if done
				// finalObj is not reset between elements, so an element that resolves to nothing
				// re-adds the previous value. results is a Set, so a value added both by the
				// recursive call and here is stored once.
				if (finalObj != null) {
					results.add(finalObj);
				} // if done
			} // while done

			return finalObj;
		} // if done
		else if (innerObj instanceof List && arrayIndex >= 0) {
			innerObj = retrieveObjByIndex(((List) innerObj).iterator(), arrayIndex);
		} else if (innerObj instanceof Map && arrayIndex >= 0) {
			// A numeric index on a Map looks ahead one segment. For "m[1].rows.x", the map's
			// "rows" entry is read; if it is a List longer than 1, element 1 is taken and ind
			// moves past "rows", so the recursion continues with "x".
			if (innerObj instanceof Map) {
				Map m = (Map) innerObj;
				// the next path segment is looked up in the map and, if it is
				// a list, the indexed element is taken from it
				int nextIndex = name.indexOf('.', ind + 1);
				// When no dot follows the next segment (e.g. "m[1].rows"), the look-ahead is
				// skipped, the index is ignored and the map itself goes on to the recursion.
				if (nextIndex != -1) {
					String nextProp = name.substring(ind + 1, nextIndex);
					Object o = m.get(nextProp);
					if (o instanceof List) {
						List l = (List) o;
						if (l.size() > arrayIndex) {
							innerObj = l.get(arrayIndex);
							ind = nextIndex;
						} // if done
					} // if done
				} // if done
			}
		} else if (innerObj instanceof Collection && c != null) {
			innerObj = retrieveObjByCondition(((Collection) innerObj).iterator(), c);
		} else if (innerObj instanceof Map && c != null) {
			innerObj = retrieveObjByCondition((Map) innerObj, c);
		} // if done

		if (innerObj != null) {
			// if we have the index array
			if (ind > 0) {
				String partial = name.substring(ind + 1, name.length());
				try {
					finalObj = invokeCallMultiple(innerObj, partial, results,
							allowPrimitives, allowNonBeanMethods, substituteChar);
				} catch (Exception ex) {
					log.warn("ObjectHelper", ex);
				} // end-of-try
			} // if done
			else {
				finalObj = innerObj;
			} // if done
		} // if done

		// Each level adds its own non-null result, so the leaf value is added once per level of
		// recursion; the Set keeps a single copy.
		if (finalObj != null) {
			results.add(finalObj);
		} // if done
		return finalObj;
	}

	/**
	 * Obtain a PropertyDescriptor with the given name from the give object.
	 * 
	 * @param obj
	 *            Object
	 * @param name
	 *            String
	 * @return PropertyDescriptor
	 */
	public static PropertyDescriptor getObjectProperty(Object obj, String name) {
		// Walks the dotted path by invoking each intermediate read method and returns the
		// descriptor of the last segment. Brackets are not interpreted, so "a[0].b" matches no
		// property. Only non-primitive properties are considered at each level.
		PropertyDescriptor descriptor = null;

		// if we have the string then it should be there
		String prop = name;
		int ind = name.indexOf("."); // we have a dot in the name so we need to
		// figure it out
		if (ind > 0) {
			prop = name.substring(0, ind);
		}

		try {
			List properties = getObjectProperties(obj, false);
			Iterator it = properties.iterator();
			while (it.hasNext()) {
				PropertyDescriptor property = (PropertyDescriptor) it.next();
				if (property.getName().equals(prop)) {
					descriptor = property;

					// if we have more levels to go...
					if (ind > 0) {
						try {
							Method m = descriptor.getReadMethod();
							String partial = name.substring(ind + 1, name
									.length());
							// A null intermediate value gives an empty property list and therefore
							// a null descriptor. If reading the intermediate value throws,
							// descriptor still holds the outer segment's descriptor and that is
							// returned.
							descriptor = getObjectProperty(m.invoke(obj,
									(Object[]) null), partial);
						} catch (Exception ex) {
							log.error("ObjectHelper.getObjectProperty (0)", ex);
						}
					}
					break;
				}
			}
		} catch (Exception ex) {
			log.error("ObjectHelper.getObjectProperty", ex);
		}

		return descriptor;
	}

	private static boolean isIndex(String prop) {
		if (prop != null) {
			return prop.endsWith("]");
		}
		return false;
	}

	/**
	 * Builds an equality condition from bracket text such as "name='Bob'". StringUtil processes
	 * the quote characters, and the text is then split on "=". StringTokenizer skips empty tokens,
	 * so "a==b" gives key a and value b, while "a=b=c" keeps only b as the value. Text without a
	 * value, such as "abc", yields null.
	 */
	private static Condition getCondition(String prop) {

		try {
			String strIndex = parseIndex(prop);
			strIndex = StringUtil.replaceString(strIndex, "'", "");
			StringTokenizer st = new StringTokenizer(strIndex, "=");
			String key = st.hasMoreTokens() ? st.nextToken() : null;
			if (key == null)
				return null;
			String value = st.hasMoreTokens() ? st.nextToken() : null;
			if (value == null)
				return null;

			value = StringUtil.btrim(value, "'");
			value = StringUtil.btrim(value, "\"");

			final String k = key;
			final String v = value;
			// The anonymous Equals only supplies the key and value; its map-conversion and
			// hidden-attribute methods do nothing and toXMap returns null.
			Condition c = new Equals() {
				public String getValue() {
					return v;
				}

				public String getKey() {
					return k;
				}

				public Map toXMap() {
					return null;
				}

				public void fromXMap(Map m)
						throws net.dramerio.serializable.InvalidFormatException {
				}

				public void addHiddenAttribute(String att) {
				}

				public void addHiddenAttributes(Collection<String> atts) {
				}
			};
			return c;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	private static boolean isMultiple(String prop) {
		// True only when the bracket text is exactly "*".
		String s = parseIndex(prop);
		if ("*".equals(s))
			return true;
		return false;
	}

	private static int getArrayIndex(String prop) {

		String strIndex = parseIndex(prop);
		try {
			// Non-numeric bracket text such as "name=x" is expected here and returns -1, so the
			// caller then tries getCondition. The warning for it is logged only in debug mode.
			return Integer.parseInt(strIndex);
		} catch (NumberFormatException ex) {
			if (debug)
				log.warn("getArrayIndex: " + ex.getMessage());
		} // end-of-try
		catch (Exception ex) {
			log.warn("getArrayIndex", ex);
		}

		return -1;
	}

	private static String parseIndex(String prop) {

		if (prop != null) {
			int bIndex = prop.indexOf("[");
			int eIndex = prop.indexOf("]");
			// Requires a "[" after the first character and a "]" somewhere. It returns the text
			// between the first "[" and the first "]", so "list[3]" gives "3", while "[3]" gives
			// null.
			if (bIndex > 0 && eIndex > 0) {
				return prop.substring(bIndex + 1, eIndex);
			}
		}
		return null;
	}

	private static String removeArrayIndex(String prop) {

		if (prop == null)
			return null;

		// Cuts at the first "[": "items[name=x]" becomes "items". A leading "[" is left in place.
		int lIndex = prop.indexOf("[");
		if (lIndex > 0) {
			return prop.substring(0, lIndex);
		}
		return prop;

	}

	/**
	 * Each supported type returns straight from the try. Double goes through new
	 * BigDecimal(double), which keeps the exact binary value, so 0.1 becomes
	 * 0.1000000000000000055511151231257827021181583404541015625. Other Number types go through
	 * floatValue, so Float 0.1f becomes 0.100000001490116119384765625.
	 */
	public static BigDecimal figureOutBigDecimal(Object value, BigDecimal def,
			boolean throwError) throws Exception {
		boolean error = false;
		if (value != null) {
			try {
				if (value instanceof BigDecimal)
					return (BigDecimal) value;
				if (value instanceof Double)
					return new BigDecimal(((Double) value).doubleValue());
				if (value instanceof String)
					return new BigDecimal((String) value);
				if (value instanceof Integer || value instanceof Long)
					return BigDecimal.valueOf(((Number) value).longValue());
				if (value instanceof BigInteger)
					return new BigDecimal((BigInteger) value);
				if (value instanceof Number)
					return new BigDecimal(((Number) value).floatValue());
			} catch (Exception e) {
				e.printStackTrace();
				error = true;
			} // end-of-try
		} // if done

		if (throwError && error) {
			throw new Exception("Unnable to parse Bigdecimal from: " + value);
		} // if done

		return def;
	}

	public static BigDecimal figureOutBigDecimal(Object value, BigDecimal def)
			throws Exception {
		return figureOutBigDecimal(value, def, false);
	}

	/**
	 * Convenience method to translate an object to a Long.
	 * 
	 * @param value
	 *            Object
	 * @return Long
	 */
	public static long figureOutLong(Object value, long def, boolean throwError)
			throws Exception {
		boolean error = true;
		if (value != null) {
			try {
				if (value instanceof Long) {
					return ((Long) value).longValue();
				} else if (value instanceof Date) {
					return ((Date) value).getTime();
				} else if (value instanceof Timestamp) {
					return ((Timestamp) value).getTime();
				} else if (value instanceof Double) {
					// The cast truncates toward zero: 2.9 becomes 2 and -2.9 becomes -2.
					return (long) ((Double) value).doubleValue();
				} else if (value instanceof Integer) {
					return ((Integer) value).intValue();
				} else if (value instanceof String) {
					String val = (String) value;
					// A blank string gives 0, not def.
					if (isVoid(val)) {
						return 0;
					} else if (val.startsWith("0x")) {
						return HexStringX.getLongFromHexChar(val.substring(2));
					} else {
						try {
							return Long.parseLong((String) value);
						} catch (NumberFormatException e) {
							// A string that parseLong rejects is retried as a double and the
							// Double is truncated by longValue; this retry uses figureOutDouble
							// without throwError.
							return figureOutDouble(value, Double.valueOf(def))
									.longValue();
						}
					}
				} else if (value instanceof String[]) {

					// Only the first element of a String array is parsed; an empty array or a
					// non-numeric first element throws into the catch below.
					return Long.parseLong(((String[]) value)[0]);
				} else if (value instanceof BigDecimal) {
					return ((BigDecimal) value).longValue();
				} else {
					if (throwError) {
						error = true;
					}
				} // end-of-if
			} catch (Exception e) {
				e.printStackTrace();
				error = true;
			} // end-of-try
		} // if done

		if (throwError && error) {
			throw new Exception("Unable to parse long from: " + value);
		} // if done

		return def;
	}

	public static long figureOutLong(Object value, long def) throws Exception {
		// This two-argument overload passes throwError true, unlike the other two-argument
		// figureOut* overloads, which pass false.
		return figureOutLong(value, def, true);
	}

	public static int figureOutInteger(Object value, int def, boolean throwError)
			throws Exception {
		// Narrows the long with a plain cast, so values outside the int range wrap.
		return (int) figureOutLong(value, def, throwError);
	}

	public static int figureOutInteger(Object value, int def) throws Exception {
		return figureOutInteger(value, def, false);
	}

	/**
	 * Never throws: any exception is printed and def is returned.
	 */
	public static int figureOutIntegerSilent(Object value, int def) {
		try {
			return figureOutInteger(value, def, false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return def;
	}

	public static boolean figureOutBoolean(Object value, boolean def,
			boolean throwError) throws Exception {
		boolean error = false;
		if (value != null) {
			try {
				if (value instanceof String) {
					// The trimmed string "1" is true. Otherwise the Boolean(String) constructor is
					// true only for "true" in any letter case without surrounding spaces, so "
					// true" and "yes" give false rather than def.
					if (((String) value).trim().equals("1"))
						return true;
					return new Boolean((String) value).booleanValue();
				} else if (value instanceof String[]) {
					return new Boolean(((String[]) value)[0]).booleanValue();
				} else if (value instanceof Character) {
					// A Character is true only for '1'; every other character is false, never def.
					return ((Character) value).charValue() == '1';
				} else if (value instanceof Boolean) {
					return ((Boolean) value).booleanValue();
				} else if (value instanceof byte[]) {
					byte[] bb = (byte[]) value;
					// The bytes are decoded with the platform default charset, then parsed like a
					// string, so only "true" in any case is true.
					return Boolean.parseBoolean(new String(bb));
				} else {
					// Unsupported types set error only when throwError is set, so without it they
					// quietly return def.
					if (throwError) {
						error = true;
					}
				} // end-of-if
			} catch (Exception e) {
				e.printStackTrace();
				error = true;
			} // end-of-try
		} // if done

		if (throwError && error) {
			throw new Exception("Unnable to parse boolean from: " + value);
		} // if done
		return def;
	}

	public static boolean figureOutBoolean(Object value, boolean b)
			throws Exception {
		return figureOutBoolean(value, b, false);
	}

	/**
	 * Convenience method to figure out if the result is a Double.
	 * 
	 * @param value
	 *            Object
	 * @return Double
	 */
	public static Double figureOutDouble(Object value, Double def,
			boolean throwError) throws Exception {
		boolean error = false;
		if (value != null) {
			try {
				if (value instanceof String) {
					// String parsing is left to MathUtil.parseDouble; any exception it throws is
					// caught below.
					return MathUtil.parseDouble((String) value);
				} else if (value instanceof Double[]) {
					// Only the first element of a Double array is used.
					return new Double(((Double[]) value)[0].doubleValue());
				} else if (value instanceof Double) {
					return (Double) value;
				} else if (value instanceof BigDecimal) {
					return ((BigDecimal) value).doubleValue();
				} else if (value instanceof Number) {
					// Any remaining Number, such as Integer or Float, widens through doubleValue.
					return ((Number) value).doubleValue();
				} else {
					if (throwError) {
						error = true;
					}
				} // end-of-if
			} catch (Exception e) {
				e.printStackTrace();
				error = true;
			} // end-of-try
		} // if done

		if (throwError && error) {
			throw new Exception("Unnable to parse Double from: " + value);
		}
		return def;
	}

	public static Double figureOutDouble(Object value, Double def)
			throws Exception {
		return figureOutDouble(value, def, false);
	}

	public static Date figureOutDate(Object value, Date def, boolean throwError)
			throws Exception {
		boolean error = false;
		if (value != null) {
			try {
				if (value instanceof Date) {
					return (Date) value;
				} else if (value instanceof Date[]) {
					return ((Date[]) value)[0];
				} else if (value instanceof Long) {
					// A Long is read as milliseconds since the epoch.
					Date d = new Date();
					d.setTime((Long) value);
					return d;
				} else if (value instanceof String) {
					// An unparseable string for which DateUtil.parseDate returns null falls
					// through to def without setting error, so no exception is raised even with
					// throwError.
					Date d = DateUtil.parseDate((String) value);
					if (d != null)
						return d;
				} else {
					if (throwError) {
						error = true;
					}
				} // end-of-if
			} catch (Exception e) {
				e.printStackTrace();
				error = true;
			} // end-of-try
		} // end-of-if

		if (throwError && error) {
			throw new Exception("Unable to parse date from: " + value);
		} // if done

		return def;
	}

	public static Date figureOutDate(Object value, Date def) throws Exception {
		return figureOutDate(value, def, false);
	}

	/**
	 * Convenience method to translate an object to a map.
	 * 
	 * @param value
	 *            Object
	 * @return Map
	 */
	public static Map figureOutMap(Object value, Map def, boolean throwError)
			throws Exception {
		boolean error = false;
		if (value != null) {
			try {
				if (value instanceof Map)
					return (Map) value;
				else if (value instanceof net.dramerio.util.xmap.XMLMarshallable) {
					// Marshallable objects are converted through their own toXMap.
					return ((net.dramerio.util.xmap.XMLMarshallable) value).toXMap();
				} else {
					if (throwError) {
						error = true; // only if throwError specified
					}
				} // end-of-if
			} catch (Exception e) {
				e.printStackTrace();
				error = true;
			} // end-of-try
		} // if done

		if (throwError && error) {
			throw new Exception("Unable to parse date from: " + value);
		} // if done

		return def;
	}

	public static Map figureOutMap(Object value, Map def) throws Exception {
		return figureOutMap(value, def, false);
	}

	public static String printClass(Object target) {

		return (target == null) ? "null" : target.getClass().getName();
	}

	/**
	 * Use of this method should be restricted..
	 * 
	 * @param clazz
	 *            Class
	 * @param value
	 *            Object
	 * @return Object
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public static Object figureOutObject(Class clazz, Object value)
			throws Exception {

		// allow null as the value
		if (clazz == null || value == null) {
			// Returns null when the value cannot be converted to the target type; the lookup and
			// the numeric, date and map conversions also throw when that fails. The target is
			// matched with equals against boxed types, so primitive classes such as int.class
			// match no branch and yield null.
			return null;
		}

		Object obj = null;
		Class objClass = value.getClass();

		if (clazz.equals(Object.class)) {
			return value;
		}

		// A Collection or Map that already implements the requested interface, such as an
		// ArrayList for List, is returned unchanged.
		if (clazz.isInterface() && isClassCollection(value.getClass())
				&& clazz.isAssignableFrom(value.getClass())) {
			return value; // should be OK. this is a collection that implements
			// the interface passed in.
		}

		if (clazz.equals(BigDecimal.class)) {
			obj = figureOutBigDecimal(value, null, false);
		} else if (clazz.equals(Integer.class)) {
			// Integer, Long and Timestamp targets use throwError true, so "abc" raises an
			// exception. A Timestamp target yields a Long of epoch milliseconds.
			obj = figureOutInteger(value, 0, true);
		} else if (clazz.equals(Long.class) || clazz.equals(Timestamp.class)) {
			obj = figureOutLong(value, 0, true);
		} else if (clazz.equals(Double.class)) {
			obj = figureOutDouble(value, Double.valueOf(0), true);
		} else if (clazz.equals(Boolean.class)) {
			obj = figureOutBoolean(value, false, true);
		} else if (clazz.equals(Date.class)) {
			obj = figureOutDate(value, null, true);
		} else if (clazz.equals(Map.class)) {
			obj = figureOutMap(value, null, true);
		} else if (clazz.equals(String.class)) {
			if (value instanceof String) {
				obj = (String) value;
			} else if (value instanceof Map && ((Map) value).size() == 0) {
				obj = "";
			} else {
				obj = value.toString();
			}
		} else if (clazz.isArray() && (value instanceof String)) {
			// we are figuring out the Object for an array, but all
			// we have is a String. We expect it to be in the form of [1, 2, 3,
			// 4]
			String cs = (String) value;
			// "[1, 2, 3]" is parsed from index 1 to length-1, giving "1, 2, 3". Text starting "[["
			// and ending "]]" and longer than four characters is taken as a nested array. A string
			// without outer brackets leaves obj null.
			if (cs.charAt(0) == '[' && cs.charAt(cs.length() - 1) == ']') {
				if (cs.length() > 4 && cs.charAt(1) == '['
						&& cs.charAt(cs.length() - 2) == ']') {
					obj = parseArrayArray(clazz, cs, ",");
				} else {
					obj = parseArray(clazz, cs, 1, cs.length() - 1, ",");
				}
			}
		} else if (clazz.isArray() && objClass.isArray()) {
			Class targetClass = clazz.getComponentType();
			Class cmpClass = objClass.getComponentType();
			// Arrays with matching component types are returned as the same instance.
			if (targetClass.equals(cmpClass)) {
				// same class, let's return
				return value;
			}
			if (targetClass.isPrimitive()) {
				// some type of primitive array
				Object[] oo = (Object[]) value;
				if ("byte".equals(targetClass.getName())) {
					byte[] array = new byte[oo.length];
					for (int i = 0; i < array.length; i++) {
						array[i] = (Byte) oo[i];
					}
					obj = array;
				} else if ("short".equals(targetClass.getName())) {
					short[] array = new short[oo.length];
					for (int i = 0; i < array.length; i++) {
						array[i] = (Short) oo[i];
					}
					obj = array;
				} else if ("int".equals(targetClass.getName())) {
					int[] array = new int[oo.length];
					for (int i = 0; i < array.length; i++) {
						array[i] = (Integer) oo[i];
					}
					obj = array;
				} else if ("long".equals(targetClass.getName())) {
					long[] array = new long[oo.length];
					for (int i = 0; i < array.length; i++) {
						array[i] = (Long) oo[i];
					}
					obj = array;
				} else if ("float".equals(targetClass.getName())) {
					float[] array = new float[oo.length];
					for (int i = 0; i < array.length; i++) {
						array[i] = (Float) oo[i];
					}
					obj = array;
				} else if ("double".equals(targetClass.getName())) {
					double[] array = new double[oo.length];
					for (int i = 0; i < array.length; i++) {
						array[i] = (Double) oo[i];
					}
					obj = array;
				} else if ("boolean".equals(targetClass.getName())) {
					boolean[] array = new boolean[oo.length];
					for (int i = 0; i < array.length; i++) {
						array[i] = (Boolean) oo[i];
					}
					obj = array;
				} else if ("char".equals(targetClass.getName())) {
					char[] array = new char[oo.length];
					for (int i = 0; i < array.length; i++) {
						array[i] = (Character) oo[i];
					}
					obj = array;
				}
			}
		}
		return obj;
	}

	/**
	 * True for any Collection or Map class, including interfaces and subclasses.
	 */
	public static boolean isClassCollection(Class c) {
		return Collection.class.isAssignableFrom(c)
				|| Map.class.isAssignableFrom(c);
	}

	/**
	 * Trace for "[[1,-2],[3,4]]": the outer brackets are removed to give "[1,-2],[3,4]", and
	 * splitting on "]," gives "[1,-2" and "[3,4]". The last piece loses its trailing "]", and each
	 * piece is parsed from index 1, giving "1,-2" and "3,4".
	 */
	private static Object parseArrayArray(Class clazz, String cs, String separator) {
		Class targetClass = clazz.getComponentType();

		cs = cs.substring(1, cs.length() - 1);
		String[] oo = cs.split("],");

		oo[oo.length - 1] = oo[oo.length - 1].substring(0,
				oo[oo.length - 1].length() - 1);

		if ("byte".equals(targetClass.getComponentType().getName())) {
			byte[][] array = new byte[oo.length][];
			for (int i = 0; i < array.length; i++) {
				// parseArray receives the row class (e.g. byte[]), whose component type selects
				// the element parser.
				array[i] = (byte[]) parseArray(targetClass, oo[i], 1, oo[i]
						.length(), separator);
			}
			return array;
		} else if ("short".equals(targetClass.getComponentType().getName())) {
			short[][] array = new short[oo.length][];
			for (int i = 0; i < array.length; i++) {
				array[i] = (short[]) parseArray(targetClass, oo[i], 1, oo[i]
						.length(), separator);
			}
			return array;
		} else if ("int".equals(targetClass.getComponentType().getName())) {
			int[][] array = new int[oo.length][];
			for (int i = 0; i < array.length; i++) {
				array[i] = (int[]) parseArray(targetClass, oo[i], 1,
						oo[i].length(), separator);
			}
			return array;
		} else if ("long".equals(targetClass.getComponentType().getName())) {
			long[][] array = new long[oo.length][];
			for (int i = 0; i < array.length; i++) {
				array[i] = (long[]) parseArray(targetClass, oo[i], 1, oo[i]
						.length(), separator);
			}
			return array;
		} else if ("float".equals(targetClass.getComponentType().getName())) {
			float[][] array = new float[oo.length][];
			for (int i = 0; i < array.length; i++) {
				array[i] = (float[]) parseArray(targetClass, oo[i], 1, oo[i]
						.length(), separator);
			}
			return array;
		} else if ("double".equals(targetClass.getComponentType().getName())) {
			double[][] array = new double[oo.length][];
			for (int i = 0; i < array.length; i++) {
				array[i] = (double[]) parseArray(targetClass, oo[i], 1, oo[i]
						.length(), separator);
			}
			return array;
		} else if ("boolean".equals(targetClass.getComponentType().getName())) {
			boolean[][] array = new boolean[oo.length][];
			for (int i = 0; i < array.length; i++) {
				array[i] = (boolean[]) parseArray(targetClass, oo[i], 1,
						oo[i].length(), separator);
			}
			return array;
		} else if ("char".equals(targetClass.getComponentType().getName())) {
			char[][] array = new char[oo.length][];
			for (int i = 0; i < array.length; i++) {
				array[i] = (char[]) parseArray(targetClass, oo[i], 1, oo[i]
						.length(), separator);
			}
			return array;
		}
		return null;
	}

	private static Object parseArray(Class clazz, String cs, int start, int end, String separator) {
		// Each token is trimmed and parsed with the standard parser for its type, so a bad token
		// throws NumberFormatException out to figureOutObject's caller. Booleans use
		// Boolean.parseBoolean, so "1" becomes false.
		String[] oo = StringUtil.toArray(cs.substring(start, end), separator);
		Class targetClass = clazz.getComponentType();
		if ("byte".equals(targetClass.getName())) {
			byte[] array = new byte[oo.length];
			for (int i = 0; i < array.length; i++) {
				array[i] = Byte.parseByte(oo[i].trim());
			}
			return array;
		} else if ("short".equals(targetClass.getName())) {
			short[] array = new short[oo.length];
			for (int i = 0; i < array.length; i++) {
				array[i] = Short.parseShort(oo[i].trim());
			}
			return array;
		} else if ("int".equals(targetClass.getName())) {
			int[] array = new int[oo.length];
			for (int i = 0; i < array.length; i++) {
				array[i] = Integer.parseInt(oo[i].trim());
			}
			return array;
		} else if ("long".equals(targetClass.getName())) {
			long[] array = new long[oo.length];
			for (int i = 0; i < array.length; i++) {
				array[i] = Long.parseLong(oo[i].trim());
			}
			return array;
		} else if ("float".equals(targetClass.getName())) {
			float[] array = new float[oo.length];
			for (int i = 0; i < array.length; i++) {
				array[i] = Float.parseFloat(oo[i].trim());
			}
			return array;
		} else if ("double".equals(targetClass.getName())) {
			double[] array = new double[oo.length];
			for (int i = 0; i < array.length; i++) {
				array[i] = Double.parseDouble(oo[i].trim());
			}
			return array;
		} else if ("boolean".equals(targetClass.getName())) {
			boolean[] array = new boolean[oo.length];
			for (int i = 0; i < array.length; i++) {
				array[i] = Boolean.parseBoolean(oo[i].trim());
			}
			return array;
		} else if ("char".equals(targetClass.getName())) {
			char[] array = new char[oo.length];
			for (int i = 0; i < array.length; i++) {
				// Only the first character of each trimmed token is kept, so "bc" becomes 'b'; an
				// empty token throws.
				array[i] = oo[i].trim().charAt(0);
			}
			return array;
		}
		return null;
	}

	/**
	 * Tries each class in order and returns the first non-null conversion. For example, with
	 * {Integer.class, String.class} and "abc", the Integer attempt throws and is printed, and the
	 * String attempt returns "abc".
	 */
	public static Object figureOutObject(Object value, Class[] classes) {

		if (classes == null || value == null) {
			return null;
		} // if done

		for (Class clazz : classes) {
			try {
				Object obj = figureOutObject(clazz, value);
				if (obj == null)
					continue;
				return obj;
			} catch (Exception e) {
				e.printStackTrace();
			} // end-of-try
		} // if done

		return null;
	}

	/**
	 * Returns false for null and for String values.
	 */
	public static boolean isModifiable(Object obj) {

		if (obj == null)
			return false;

		if (obj.getClass().isPrimitive())
			return false; // byte, short, char, int, long, float, double,
		// boolean, void

		return !(obj instanceof String);

	}

	/**
	 * Mutable pair of a string and an int with public fields and no behavior.
	 */
	public static class StringAndInt {
		public int i;

		public String s;

		public StringAndInt(String s, int i) {
			this.s = s;
			this.i = i;
		} // end-of-constructor
	} // end-of-StringAndInt

	/**
	 * byte[] and short[] are printed as "0x" followed by HexStringX.printHex output. A null
	 * argument reaches o.toString() and throws NullPointerException.
	 */
	public static String toString(Object o) {

		if (o instanceof String) {
			return (String) o;
		} // if done

		if (o instanceof byte[]) {
			return "0x" + HexStringX.printHex((byte[]) o);
		} // end-of-if

		if (o instanceof short[]) {
			return "0x" + HexStringX.printHex((short[]) o);
		} // end-of-if

		return o.toString();
	} // end-of-toString

	/**
	 * Runs figureOutObject on the nested-array string form for each primitive type and prints the
	 * resulting class and rows. The boolean case shows that "1" and "0" both parse as false.
	 */
	public static void main(String[] args) {
		try {
			byte[][] bb;
			bb = (byte[][]) figureOutObject(byte[][].class, "[[1,-2],[3,4]]");
			System.out.println(bb.getClass());
			for (byte[] b : bb) {
				System.out.print(Arrays.toString(b) + ",");
			}
			System.out.println();

			short[][] ss;
			ss = (short[][]) figureOutObject(short[][].class,
					"[[1,-2],[3,4]]");
			System.out.println(ss.getClass());
			for (short[] s : ss) {
				System.out.print(Arrays.toString(s) + ",");
			}
			System.out.println();

			int[][] ii;
			ii = (int[][]) figureOutObject(int[][].class, "[[1,-2],[3,4]]");
			System.out.println(ii.getClass());
			for (int[] i : ii) {
				System.out.print(Arrays.toString(i) + ",");
			}
			System.out.println();

			long[][] ll;
			ll = (long[][]) figureOutObject(long[][].class, "[[1,-2],[3,4]]");
			System.out.println(ll.getClass());
			for (long[] l : ll) {
				System.out.print(Arrays.toString(l) + ",");
			}
			System.out.println();

			float[][] ff;
			ff = (float[][]) figureOutObject(float[][].class, "[[1,-2],[3,4]]");
			System.out.println(ff.getClass());
			for (float[] f : ff) {
				System.out.print(Arrays.toString(f) + ",");
			}
			System.out.println();

			double[][] dd;
			dd = (double[][]) figureOutObject(double[][].class, "[[1,-2],[3,4]]");
			System.out.println(dd.getClass());
			for (double[] d : dd) {
				System.out.print(Arrays.toString(d) + ",");
			}
			System.out.println();

			boolean[][] bbb;
			bbb = (boolean[][]) figureOutObject(boolean[][].class,
					"[[1,0],[true,false]]");
			System.out.println(bbb.getClass());
			for (boolean[] b : bbb) {
				System.out.print(Arrays.toString(b) + ",");
			}
			System.out.println();

			char[][] cc;
			cc = (char[][]) figureOutObject(char[][].class, "[[1,0],[b,c]]");
			System.out.println(cc.getClass());
			for (char[] b : cc) {
				System.out.print(Arrays.toString(b) + ",");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
