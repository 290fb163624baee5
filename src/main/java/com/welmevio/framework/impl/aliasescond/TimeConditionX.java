/*
 * Time-window condition over a set of keys. onInit reads the window with a default of 5000 and
 * splits a comma-separated keys string. toXMap joins the keys again with commas, so keys [a, b]
 * are written as "a,b" and read back as [a, b]. fromXMap is stricter than onInit about missing
 * keys.
 */
package com.welmevio.framework.impl.aliasescond;

import com.welmevio.util.LogUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import net.dramerio.framework.condition.TimeCondition;
import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.StringUtil;
import net.dramerio.util.xmap.XMLMarshallableUtil;

public class TimeConditionX extends ConditionX implements TimeCondition
{
	protected Collection<String> keys;
	protected int timeWindow;

	/**
	 * Leaves keys null and timeWindow 0 until onInit or fromXMap runs.
	 */
	public TimeConditionX()
	{
	}
	
	public TimeConditionX(Collection<String> keys, int timeWindow)
	{
		super();
		this.keys = keys;
		this.timeWindow = timeWindow;
	}

	@Override
	public void onInit()
	{
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		timeWindow = ch.getInt("timeWindow", 5000);
		String s = ch.getString("keys");
		// Missing keys do not fail initialisation: the condition gets an empty key list and the
		// problem is logged through the frequency-limited logger.
		if (s == null)
		{
			LogUtil.logWithFrequency(getClass().getName() + "Keys are not specified. Disabling filter", 200, log, "", 2);
			keys = new ArrayList<String>();
		}
		else keys = StringUtil.toList(s, ",");
	}

	@Override
	public Collection<String> getKeys()
	{
		return keys;
	}

	public Map toXMap()
	{
		Map m = super.toXMap();
		XMLMarshallableUtil.setString(m, "keys", StringUtil.fromCollection(keys, ","));
		XMLMarshallableUtil.setInt(m, "timeWindow", timeWindow);
		return m;
	}

	public void fromXMap(Map m) throws InvalidFormatException
	{
		timeWindow = XMLMarshallableUtil.getInt(m, "timeWindow");
		String s = XMLMarshallableUtil.getString(m, "keys");
		// Here a missing keys entry throws instead of falling back to an empty list, and
		// timeWindow gets no default.
		if (s == null) throw new RuntimeException("Keys must be specified.");
		keys = StringUtil.toList(s, ",");
	}

	@Override
	public int getTimeWindow()
	{
		return timeWindow;
	}

}
