/*
 * Holds a key and a value for conditions such as EqualsImpl and Like, and round-trips them through
 * a map: toXMap adds "key" and "value" after the inherited "class" entry, and fromXMap overwrites
 * both fields from those same entries.
 */
package net.dramerio.impl.condition;

import java.util.Map;

import net.dramerio.framework.condition.KeyCondition;
import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.xmap.XMLMarshallableUtil;

public abstract class KeyConditionImpl extends ConditionImpl implements KeyCondition {
	protected String key;
	protected String value;
	
	public KeyConditionImpl(String key, String value) {
		this.key = key;
		this.value = value;
	}
	
	public String getKey() {
		return key;
	}
	
	public String getValue() {
		return value;
	}
	
	// XMapSerializable
	public Map toXMap() {
		Map m = super.toXMap();
		XMLMarshallableUtil.setString(m, "key", key);
		XMLMarshallableUtil.setString(m, "value", value);
		return m;
	}
	
	// XMapSerializable
	public void fromXMap(Map m) throws InvalidFormatException {
		key = XMLMarshallableUtil.getString(m, "key");
		value = XMLMarshallableUtil.getString(m, "value");
	}
	
}
