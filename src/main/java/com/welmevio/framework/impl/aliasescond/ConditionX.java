/*
 * Base for the condition aliases. toXMap writes only the class alias into an insertion-ordered
 * map, and subclasses call it first and then append their own keys. fromXMap does nothing here.
 * Hidden attribute names are collected in a set, so a repeated name is stored once.
 */
package com.welmevio.framework.impl.aliasescond;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import net.dramerio.framework.condition.Condition;
import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.ClassFactoryUtil;
import net.dramerio.util.InitializableBase;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.log.ClassLogFactory;
import net.dramerio.util.xmap.XMLMarshallableUtil;

public abstract class ConditionX extends InitializableBase implements Condition {
	protected static final ClassLog log = ClassLogFactory.getLog("condition.ConditionX");

	protected Collection<String> hidden = new HashSet<String>();

	public Map toXMap() {
		Map m = new LinkedHashMap();
		// The "class" entry is the key the class factory reads when it rebuilds an instance from a
		// map. The actuator loader's error log reads the same key.
		XMLMarshallableUtil.setString(m, "class", ClassFactoryUtil.getJavaClassnameAlias(getClass().getName()));
		return m;
	}

	public void fromXMap(Map m) throws InvalidFormatException {
	}

	public void addHiddenAttribute(String att) {
		hidden.add(att);
	}

	public void addHiddenAttributes(Collection<String> atts) {
		hidden.addAll(atts);
	}

}
