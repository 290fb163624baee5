/*
 * Composite condition holding an ordered list of child conditions. Children arrive through
 * addCondition, through onInit from the "conds"/"cond" configuration list via the class factory,
 * or through fromXMap. toXMap nests them back under the same names. getList returns the internal
 * list itself, so changes made by callers change this condition.
 */
package com.welmevio.framework.impl.aliasescond;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.dramerio.framework.condition.Condition;
import net.dramerio.framework.condition.ListCondition;
import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.ClassFactoryManager;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.xmap.XMLMarshallable;
import net.dramerio.util.xmap.XMLMarshallableUtil;

public abstract class ListConditionX extends ConditionX implements ListCondition
{
	protected List<Condition> conds;
	
	public ListConditionX()
	{
		// Created here, not in onInit, so addCondition works before initialisation and the
		// children added that way survive it.
		conds = new ArrayList<Condition>();
	}
	
	public void addCondition(Condition c) { conds.add(c); }
	
	@Override
	public void onInit()
	{
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		List<Map<?,?>> l = ch.getList("conds","cond");
		if (l != null)
		{
			// Appends without clearing, so configured children follow any that were added earlier.
			for (Map<?,?> m:l)
			{
				try { conds.add((Condition)ClassFactoryManager.getGlobal().getInstance(m)); } catch (Exception e)
				{
					// A child that fails to instantiate stops initialisation, so the
					// condition never evaluates with missing children.
					throw new IllegalStateException("Failed to instantiate condition " + m, e);
				}
			}
		}
	}

	@Override
	public List<Condition> getList()
	{
		return conds;
	}

	public Map toXMap()
	{
		Map m = super.toXMap();
		XMLMarshallableUtil.setList(m,"conds", conds,"cond",true);
		return m;
	}
	public void fromXMap(Map m) throws InvalidFormatException
	{
		Collection<? extends XMLMarshallable> l = XMLMarshallableUtil.getMapOfMarshallables(m,"conds", "cond");
		// Cleared first, so a map replaces the children instead of adding to them. If a later cast
		// fails, the list is left holding only the entries before that element.
		conds.clear();
		for (XMLMarshallable xml:l)
		{
			conds.add((Condition)xml);
		}
	}
	
	
}
