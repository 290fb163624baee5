/*
 * Base for query conditions that serialize to a map: toXMap puts the class alias under "class" and
 * subclasses append their entries after it, while fromXMap reads nothing at this level. Hidden
 * attribute names collect in a set.
 */
package net.dramerio.impl.condition;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import net.dramerio.framework.condition.Condition;
import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.ClassFactoryUtil;
import net.dramerio.util.xmap.XMLMarshallableUtil;

public abstract class ConditionImpl implements Condition {
	/**
	 * A HashSet, so a name that is added twice is kept only once.
	 */
	protected Collection<String> hidden = new HashSet<String>();
	
	// XMapSerializable 
	public Map toXMap() {
		Map m = new LinkedHashMap();
		// We write the alias of the class to the map
		XMLMarshallableUtil.setString(m, "class", ClassFactoryUtil.getJavaClassnameAlias(getClass().getName()));
		return m;
	}
	
	// XMapSerializable
	public void fromXMap(Map m) throws InvalidFormatException {
	}
	
	public void addHiddenAttribute(String att) {
		hidden.add(att);
	}

	public void addHiddenAttributes(Collection<String> atts) {
		hidden.addAll(atts);
	}


}
