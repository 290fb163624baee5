/*
 * Routes actuator events to configured actions. onInit builds the actuator list from configuration
 * through the global class factory, and fills the sendable and blocked event settings through
 * EventUtil. notify then picks the maps whose event type matches the event and hands each one's
 * action, with the event, to the global action executor. Subclasses get a per-event-type Boolean
 * cache.
 */
package com.welmevio.framework.impl.actuator;

import com.welmevio.framework.spec.actuator.ActuatorEvent;
import com.welmevio.framework.spec.actuator.ActuatorManager;
import com.welmevio.framework.spec.actuator.ActuatorMap;
import com.welmevio.framework.spec.event.EventBase;
import com.welmevio.framework.spec.event.EventBaseType;
import com.welmevio.framework.spec.event.EventListener;
import com.welmevio.util.EventUtil;
import com.welmevio.util.collections.Object2ObjectHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dramerio.util.ClassFactoryManager;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.InitializableBase;
import net.dramerio.util.log.ClassLog;

public abstract class EventListenerSupport extends InitializableBase implements EventListener
{
	protected static final ClassLog log = ClassLog.getClassLog("[ACTUATOR_MANAGEMENT]");
	/**
	 * Filled once in onInit in configuration order; getActions keeps that order, so matching
	 * actions run in the order they were configured.
	 */
	protected Collection<ActuatorMap> actuators = new ArrayList<>();
	protected boolean debug;
	protected Map<Class, Collection<String>> eventTypes = new HashMap<>();
	protected Set<String> blockedMessageTypes = new HashSet<>();
	
	@Override
	public void onInit()
	{
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		debug = ch.getBoolean("debug",false);

		List<Map> l = ch.getList(new String[]{"actuators", "xactuators", "yactuators", "zactuators"},
				new String[]{"actuator", "xactuator", "yactuator", "zactuator"});
		if (l != null)
		{
			for (Map m : l)
			{
				// An entry that fails to instantiate is logged with its class entry and skipped,
				// so the remaining actuators still load; the stack trace is written only at debug
				// level.
				try
				{
					actuators.add((ActuatorMap) ClassFactoryManager.getGlobal().getInstance(m));
				}
				catch (Exception e)
				{
					log.error("onInit() error adding actuator for: " + m.get("class") + ". Error message: " + e.getMessage());
					if (log.isDebugEnabled())
					{
						log.debug("", e);
					}
 				}
			}
		}
		EventUtil.parseSendableEvents(ch, eventTypes);
		blockedMessageTypes = EventUtil.parseBlockedEvents(ch);
	}
	@Override
	public void notify(EventBase eb)
	{
		/*
		 * 1. get actuator objects and its actions 
		 * 2. send these events to the ActionExecutor.
		 */
		if(eb != null && eb instanceof ActuatorEvent){
			// Every map whose event type equals the event's type runs, so two maps configured for
			// one type both fire, and a type with no match does nothing.
			Collection<ActuatorMap> c = getActions(eb);
			for(ActuatorMap am : c){
				ActuatorManager.getGlobal().getActionExecutor().execute(am.getAction(), (ActuatorEvent)eb);	
			}
		}else{
			// Null events also land here, because instanceof is false for null.
			log.warn("notify() wrong event type: " + eb);
		}
	}
	
	protected Collection<ActuatorMap> getActions(EventBase eb) {
		Collection<ActuatorMap> c = new ArrayList<>();
		
		for(ActuatorMap am : actuators){
			if(am.getEventType().equals(eb.getType())){
				c.add(am);
			}
		}
		return c;
	}
	
	/**
	 * Uses the same filter as getActions but appends to a collection the caller owns, so matches
	 * are added after whatever it already holds.
	 */
	protected void loadActions(EventBase eb, Collection<ActuatorMap> actions) {
		for(ActuatorMap am : actuators){
			if(am.getEventType().equals(eb.getType())){
				actions.add(am);
			}
		}
	}
	@Override
	public void shutdown()
	{
	}
	
	protected Boolean getCacheValue(EventBaseType type){
		return cache.get(type);
	}
	
	/**
	 * Written through putInCache and read through getCacheValue, keyed by event type.
	 */
	private Object2ObjectHashMap<EventBaseType, Boolean> cache = new Object2ObjectHashMap<>();
	
	protected void putInCache(EventBaseType type, boolean sendable){
		cache.put(type, sendable);
	}

}
