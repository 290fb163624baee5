/*
 * Sort condition on one key, ascending unless an Ordering is given; it writes the key and the
 * Ordering enum after the inherited "class" entry and restores both fields from a map.
 */
package net.dramerio.impl.condition;

import java.util.Map;

import net.dramerio.framework.condition.Order;
import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.xmap.XMLMarshallableUtil;

/**
 * OrderImpl represents a conditon for order results. 
 * 
 */
public class OrderImpl extends ConditionImpl implements Order {
	protected String key;
	protected Ordering order;
	
	public OrderImpl(String key, Ordering order) {
		this.key = key;
		this.order = order;
	}

	/**
	 * Defaults to Ordering.ASC, so new OrderImpl("name") holds the same state as new
	 * OrderImpl("name", Ordering.ASC).
	 */
	public OrderImpl(String key) {
		this(key,Ordering.ASC);
	}
	
	public String getKey() {
		return key;
	}

	public Ordering getOrder() {
		return order;
	}

	public Map toXMap() {
		Map m = super.toXMap();
		XMLMarshallableUtil.setString(m, "key", key);
		XMLMarshallableUtil.setEnum(m, "order", order);
		return m;
	}

	public void fromXMap(Map m) throws InvalidFormatException {
		key = XMLMarshallableUtil.getString(m, "key");
		// Casts the looked-up enum back to Ordering; the "class" entry is not read here.
		order = (Order.Ordering) XMLMarshallableUtil.getEnum(m, "order", Ordering.class);
	}
}
