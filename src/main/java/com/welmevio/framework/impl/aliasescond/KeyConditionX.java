/*
 * Holds one key/value pair for comparison conditions. The pair can be set by the constructor, by
 * onInit from configuration, or by fromXMap from a map. toXMap writes key and value after the
 * inherited class entry.
 */
package com.welmevio.framework.impl.aliasescond;

import java.util.Map;

import net.dramerio.framework.condition.KeyCondition;
import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.xmap.XMLMarshallableUtil;

public abstract class KeyConditionX extends ConditionX implements KeyCondition
{
	protected String key;
	protected String value;
	
	public KeyConditionX(String key, String value)
	{
		this.key = key;
		this.value = value;
	}
	/**
	 * No-argument form for the class factory; key and value stay null until onInit or fromXMap
	 * sets them.
	 */
	public KeyConditionX(){}
	
	@Override
	public void onInit()
	{
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		key = ch.getString("key");
		value = ch.getString("value");
	}

	@Override
	public String getKey()
	{
		return key;
	}
	@Override
	public String getValue()
	{
		return value;
	}

	public Map toXMap()
	{
		Map m = super.toXMap();
		XMLMarshallableUtil.setString(m,"key",key);
		XMLMarshallableUtil.setString(m,"value",value);
		return m;
	}
	
	public void fromXMap(Map m) throws InvalidFormatException
	{
		key = XMLMarshallableUtil.getString(m,"key");
		// A missing key is only logged, not rejected, and a missing value is accepted silently, so
		// either may remain null afterwards.
		if (key == null)
		{
			log.warn("onInit() null key. make sure configuration is ok.");
		}
		value = XMLMarshallableUtil.getString(m,"value");
	}
	

	
}
