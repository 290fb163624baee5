/*
 * Ordering condition that pairs a key with a sort direction. The pair comes from the constructor,
 * from configuration in onInit, or from a map in fromXMap. toXMap writes the direction as an enum
 * entry.
 */
package com.welmevio.framework.impl.aliasescond;

import java.util.Map;

import net.dramerio.framework.condition.Order;
import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.xmap.XMLMarshallableUtil;

public class OrderX extends ConditionX implements Order
{
	protected String key;
	protected Ordering order;
	public OrderX(String key, Ordering order)
	{
		this.key = key;
		this.order = order;
	}
	public OrderX(){}
	
	@Override
	public void onInit()
	{
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		key = ch.getString("key");
		String s = ch.getString("order");
		// Only a case-insensitive match on ASC selects ascending. For example, "asc" gives ASC,
		// while "descending" or a missing value gives DESC.
		if (Ordering.ASC.toString().equalsIgnoreCase(s)) { order = Ordering.ASC; }
		else { order = Ordering.DESC; }
	}
		
	@Override
	public String getKey()
	{
		return key;
	}
	@Override
	public Ordering getOrder()
	{
		return order;
	}
	public Map toXMap()
	{
		Map m = super.toXMap();
		XMLMarshallableUtil.setString(m,"key",key);
		XMLMarshallableUtil.setEnum(m,"order",order);
		return m;
	}
	public void fromXMap(Map m) throws InvalidFormatException
	{
		key = XMLMarshallableUtil.getString(m,"key");
		// Unlike onInit, this has no fallback to DESC; the enum parsing in XMLMarshallableUtil
		// decides the result.
		order = (Ordering)XMLMarshallableUtil.getEnum(m,"order",Ordering.class);
	}
	
}
