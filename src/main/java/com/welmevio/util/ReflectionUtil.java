package com.welmevio.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.dramerio.util.ObjectHelper;

/**
 * Reflection helpers: finds methods and constructors by the runtime types of the arguments and
 * calls them.
 */
public class ReflectionUtil {

	/**
	 * Outcome of a method call: the returned value, or the throwable when the call failed.
	 */
	public static class ReturnObject {
		public Object obj;
		public boolean isInError;
		public Throwable th;

		public ReturnObject(Object obj) {
			this.obj = obj;
		}

		public ReturnObject(Throwable th) {
			this.isInError = true;
			this.th = th;
		}

		/**
		 * True when the method ran without throwing.
		 */
		public boolean isValid() {
			return !isInError;
		}

		@Override
		public String toString() {
			return isInError ? "[error: " + th + "]" : String.valueOf(obj);
		}
	}

	public static ReturnObject execute(Object obj, String methodName, List params) {
		return execute(obj, methodName, params, false);
	}

	/**
	 * Calls the public method of obj named methodName whose parameters take the given arguments,
	 * matched by their runtime types (null fits any non-primitive parameter). With convertParams,
	 * a method whose parameters do not take the arguments as they are is also tried with each
	 * argument converted through ObjectHelper.figureOutObject. Returns null when no such method
	 * exists; a method that throws gives a ReturnObject in error.
	 */
	public static ReturnObject execute(Object obj, String methodName, List params, boolean convertParams) {
		if (obj == null || methodName == null)
			return null;
		Object[] args = (params == null) ? new Object[0] : params.toArray();
		List<Method> candidates = getMethods(obj.getClass(), methodName);

		Method method = null;
		Object[] callArgs = args;
		for (Method m : candidates) {
			if (fits(m.getParameterTypes(), args)) {
				method = m;
				break;
			}
		}
		if (method == null && convertParams) {
			for (Method m : candidates) {
				Object[] converted = convert(m.getParameterTypes(), args);
				if (converted != null) {
					method = m;
					callArgs = converted;
					break;
				}
			}
		}
		if (method == null)
			return null;

		try {
			method.trySetAccessible();
			return new ReturnObject(method.invoke(obj, callArgs));
		} catch (InvocationTargetException e) {
			return new ReturnObject(e.getCause() != null ? e.getCause() : e);
		} catch (Exception e) {
			return new ReturnObject(e);
		}
	}

	/**
	 * Public methods of clazz, inherited ones included, with the given name.
	 */
	public static List<Method> getMethods(Class clazz, String name) {
		List<Method> l = new ArrayList<Method>();
		for (Method m : clazz.getMethods()) {
			if (m.getName().equals(name))
				l.add(m);
		}
		return l;
	}

	/**
	 * Builds an instance of clazz through its public constructor taking value (the no-argument one
	 * when value is null). Returns null when clazz has no such constructor.
	 */
	public static Object instantiate(Class clazz, Object value) throws InstantiationException, IllegalAccessException, InvocationTargetException {
		List<Class<?>> types = new ArrayList<Class<?>>();
		if (value != null)
			types.add(value.getClass());
		Constructor c = getConstructor(clazz, types, true);
		if (c == null)
			return null;
		return (value == null) ? c.newInstance() : c.newInstance(value);
	}

	/**
	 * The public constructor of clazz whose parameters are the given types, or, with assignable,
	 * whose parameters accept them (primitives taken as their wrappers). Null when none fits.
	 */
	public static Constructor getConstructor(Class clazz, List<Class<?>> types, boolean assignable) {
		List<Class<?>> l = (types == null) ? Collections.<Class<?>>emptyList() : types;
		for (Constructor c : clazz.getConstructors()) {
			Class[] p = c.getParameterTypes();
			if (p.length != l.size())
				continue;
			boolean ok = true;
			for (int i = 0; i < p.length && ok; i++) {
				if (assignable)
					ok = wrap(p[i]).isAssignableFrom(wrap(l.get(i)));
				else
					ok = p[i].equals(l.get(i));
			}
			if (ok)
				return c;
		}
		return null;
	}

	/**
	 * The wrapper class of a primitive type; any other class as it is.
	 */
	public static Class wrap(Class clazz) {
		return clazz == null ? null : java.lang.invoke.MethodType.methodType(clazz).wrap().returnType();
	}

	/**
	 * True when obj's class, one of its superclasses or one of their interfaces is named
	 * classname. A null obj gives false.
	 */
	public static boolean implementsClassOrInterface(Object obj, String classname) {
		if (obj == null)
			return false;
		return isNamed(obj.getClass(), classname);
	}

	/**
	 * For example ("name", "get") gives "getName".
	 */
	public static String getMethodNameWithPrefix(String name, String prefix) {
		if (name == null || name.length() == 0)
			return prefix;
		return prefix + Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	private static boolean isNamed(Class clazz, String classname) {
		if (clazz == null)
			return false;
		if (clazz.getName().equals(classname))
			return true;
		for (Class i : clazz.getInterfaces()) {
			if (isNamed(i, classname))
				return true;
		}
		return isNamed(clazz.getSuperclass(), classname);
	}

	private static boolean fits(Class[] types, Object[] args) {
		if (types.length != args.length)
			return false;
		for (int i = 0; i < types.length; i++) {
			if (args[i] == null) {
				if (types[i].isPrimitive())
					return false;
			} else if (!wrap(types[i]).isInstance(args[i]))
				return false;
		}
		return true;
	}

	/**
	 * The arguments converted to the parameter types, or null when one cannot be.
	 */
	private static Object[] convert(Class[] types, Object[] args) {
		if (types.length != args.length)
			return null;
		Object[] converted = new Object[args.length];
		for (int i = 0; i < types.length; i++) {
			Class type = wrap(types[i]);
			if (args[i] == null) {
				if (types[i].isPrimitive())
					return null;
			} else if (type.isInstance(args[i])) {
				converted[i] = args[i];
			} else {
				try {
					converted[i] = ObjectHelper.figureOutObject(type, args[i]);
				} catch (Exception e) {
					return null;
				}
				if (converted[i] == null || !type.isInstance(converted[i]))
					return null;
			}
		}
		return converted;
	}
}
