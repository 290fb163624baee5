/*
 * Holds a SQL statement, an optional check statement and parameter definitions keyed by zero-based
 * position, each a Tuple of type name and value template. onInit fills these from configuration,
 * taking either a JSON paramsDef list or params/param entries. applyParams then binds each
 * parameter to a PreparedStatement: it resolves the value from a property map and converts it to
 * the declared type through a String constructor or, for timestamps, from milliseconds. Resolved
 * classes go into a static cache keyed by type name.
 */
package com.welmevio.util.sql;

import com.welmevio.util.ReflectionUtil;
import com.welmevio.util.Tuple;
import com.welmevio.util.alias.TypeDefinition;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dramerio.util.ClassFactoryManager;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.InitializableBase;
import net.dramerio.util.ObjectHelper;
import net.dramerio.util.StringUtil;

public class AliasesStatement extends InitializableBase {

	private String sql;
	private String checkSql;
	/**
	 * Tuple A is the type or class name and B is the value template.
	 */
	private Map<Integer, Tuple> params = new HashMap<Integer, Tuple>();
	/**
	 * Static and synchronized, so resolved classes are shared by every instance and thread.
	 */
	private static Map<String, Class> cache = Collections.synchronizedMap(new HashMap<String, Class>());

	public AliasesStatement() {
	}

	public AliasesStatement(String sql, String checkSql, Map<Integer, Tuple> params) {
		this.sql = sql;
		this.checkSql = checkSql;
		this.params = params;
	}

	/**
	 * Reads the statement, the check statement and the ordered parameter
	 * definitions from the configuration
	 */
	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		sql = ch.getString(("statement"));
		checkSql = ch.getString("checkSql");
		Object def = ch.getJSON("paramsDef");
		if (def != null) {
			if (!(def instanceof List))
				throw new RuntimeException("Invalid definition: " + ch.getString("paramsDef"));
			List<Map> l = (List) def;

			// Each entry needs a type key and a v key; positions follow list order starting at 0.
			int counter = 0;
			for (Map m : l) {
				String classname = (String) m.get("type");
				String value = (String) m.get("v");
				TypeDefinition type = (TypeDefinition) ClassFactoryManager.getGlobal().getInstance(classname);
				params.put(counter++, new Tuple<String, String>(classname, value));
			}
		} else {
			// Used when paramsDef is absent. Each entry becomes a TypeDefinition through the
			// factory, and its Java class name is stored. With no entries, params stays empty.
			List<Map> tmp = ch.getList("params", "param");
			int counter = 0;
			if (tmp != null)
				for (Map m : tmp) {
					TypeDefinition type = (TypeDefinition) ClassFactoryManager.getGlobal().getInstance(m);
					String classname = type.getJavaClass();
					String value = (String) m.get("value");
					params.put(counter++, new Tuple<String, String>(classname, value));

				}
		}
	}

	public String getSQL() {
		return this.sql;
	}

	public String getCheckSQL() {
		return this.checkSql;
	}

	public void applyParams(PreparedStatement st, Map<String, Object> props)
			throws ClassNotFoundException, IllegalArgumentException, InstantiationException, IllegalAccessException,
			InvocationTargetException, SQLException {

		// The constructor signature looked up below: a single String argument.
		List<Class<?>> l = new ArrayList<Class<?>>();
		l.add(String.class);
		// Parameters are bound positionally from 1 upward, in the order that params.values()
		// yields them.
		int counter = 1;
		// If no params, nothing is set on the statement

		if (params != null)
			for (Tuple t : params.values()) {
				String original = (String) t.getB();
				//Get value from the attributes
				String value = StringUtil.replaceProperties(original, props);
				//If no processing was done, set the literal after "--" or null
				if (original.equals(value)){
                    // For example, an unresolved "--42" binds the string "42", while an unresolved
                    // "x" binds SQL null.
                    if (value.startsWith("--"))
                        st.setObject(counter++, value.substring(2));
                    else
                        st.setObject(counter++, null);

					continue;
				}

				String classname = (String) t.getA();
				Class clazz = null;
				// On a cache miss the class is resolved through getClassReal and stored; a null
				// result stops binding with ClassNotFoundException.
				if ((clazz = cache.get(classname)) == null) {
					clazz = this.getClassReal(classname);
					if (clazz == null)
						throw new ClassNotFoundException(classname);
					cache.put(classname, clazz);
				}
				if (clazz == null)
					throw new ClassNotFoundException(classname);
				classname = clazz.getName();
				try {
					// If the conversion fails, the exception is printed and the unconverted string
					// is kept.
					value = ObjectHelper.figureOutObject(clazz, value).toString();
				} catch (Exception e) {
					e.printStackTrace();
				}
				Constructor c = ReflectionUtil.getConstructor(ReflectionUtil.wrap(clazz), l, true);
				if (c != null) {
					Object obj = c.newInstance(value);
					st.setObject(counter++, obj);
				} else {
					// Timestamps have no String constructor, build them from millis
					if ("java.sql.Timestamp".equals(((String) t.getA()))) {
						st.setObject(counter++, new Timestamp(Long.parseLong(value)));
						continue;
					} else if ("SQL_TIMESTAMP".equals(((String) t.getA()))) {
						st.setObject(counter++, new Timestamp(Long.parseLong(value)));
						continue;
					}

					// Any other type without a String constructor aborts binding, and parameters
					// set before it remain on the statement.
					throw new IllegalArgumentException("Cannot convert " + t.getB() + " into class type: " + t.getA());
				}
			}

	}

	/**
	 * Tries the name as a Java class first. Otherwise the global factory is asked for an instance:
	 * an object of exactly class TypeDefinition yields the class it names, any other object yields
	 * its own class, and a null instance yields null.
	 */
	private Class getClassReal(String classname) throws ClassNotFoundException {
		Class clazz = null;
		try {
			clazz = Class.forName(classname);
		} catch (ClassNotFoundException e) {
			Object obj = ClassFactoryManager.getGlobal().getInstance(classname);
			if (obj != null) {
				if (TypeDefinition.class.equals(obj.getClass())) {
					TypeDefinition td = (TypeDefinition) obj;

					clazz = Class.forName(td.getJavaClass());
				} else
					clazz = obj.getClass();
			}
		}
		return clazz;
	}

	public void setSQL(String string) {
		this.sql = string;
	}

	public void setQuery(String queryString) {
		this.sql = queryString;
	}

	@Override
	public int hashCode() {
		// Sums the two strings' hashes, with null counting as 0, which matches equals: both ignore
		// params.
		return ((sql == null) ? 0 : sql.hashCode()) + ((checkSql == null) ? 0 : checkSql.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof AliasesStatement))
			return false;
		AliasesStatement other = (AliasesStatement) obj;
		return (sql == null ? other.getSQL() == null : sql.equals(other.getSQL()))
				&& (checkSql == null ? other.getCheckSQL() == null : checkSql.equals(other.getCheckSQL()));
	}

}
