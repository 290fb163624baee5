package net.dramerio.util.log;

public class ClassLogFactory {

	/**
	 * Class.toString() adds a "class " or "interface " prefix, so String is logged as "class
	 * java.lang.String".
	 */
	public static ClassLog getLog(Class<?> clazz) {
		return getLog(clazz.toString());
	}

	public static ClassLog getLog(String name) {
		return ClassLog.getClassLog(name);
	}
}
