package net.dramerio.util.log;

public class ClassLogFactory {

	/**
	 * Class.toString() adds a "class " or "interface " prefix, so the plain Class.getName() is
	 * used and String is logged as "java.lang.String".
	 */
	public static ClassLog getLog(Class<?> clazz) {
		return getLog(clazz.getName());
	}

	public static ClassLog getLog(String name) {
		return ClassLog.getClassLog(name);
	}
}
