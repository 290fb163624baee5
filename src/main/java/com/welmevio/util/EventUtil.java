/*
 * Helpers for event handling: preset runtime option maps carrying an RT_ASYNCH_QUEUE_SIZE value,
 * lookup of enum event types by class and constant name, parsing of sendable and blocked event
 * settings from configuration, and wrapping of plain results into ActionFuture. The map that
 * parseSendableEvents fills is the one isSendable consults. The only static state is the option
 * maps and the logger.
 */
package com.welmevio.util;

import com.welmevio.framework.spec.actuator.ActionFuture;
import com.welmevio.framework.spec.event.EventBase;
import com.welmevio.framework.spec.event.EventBaseType;
import com.welmevio.framework.spec.event.EventManager;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.dramerio.util.ClassFactoryUtil;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.EnumUtil;
import net.dramerio.util.ObjectHelper;
import net.dramerio.util.StringUtil;
import net.dramerio.util.log.ClassLog;

public class EventUtil {
	
	private static final ClassLog log=ClassLog.getClassLog("EventUtil");
	
	public static Map<String,Object> RUNTIME_SYNCH=new HashMap<String,Object>();
	public static Map<String,Object> RUNTIME_ASYNCH=new HashMap<String,Object>();
	public static Map<String,Object> RUNTIME_ASYNCH_UNBOUNDED=new HashMap<String,Object>();
	public static Map<String,Object> RUNTIME_ASYNCH_MAX_1=new HashMap<String,Object>();
	public static Map<String,Object> RUNTIME_ASYNCH_MAX_2=new HashMap<String,Object>();
	public static Map<String,Object> RUNTIME_ASYNCH_MAX_5=new HashMap<String,Object>();
	public static Map<String,Object> RUNTIME_ASYNCH_MAX_10=new HashMap<String,Object>();
	public static Map<String,Object> RUNTIME_ASYNCH_MAX_50=new HashMap<String,Object>();
	public static Map<String,Object> RUNTIME_ALWAYS_ASYNCH=new HashMap<String,Object>();
	
	static{
		RUNTIME_ASYNCH=Collections.unmodifiableMap(RUNTIME_ASYNCH);
		RUNTIME_ASYNCH_UNBOUNDED.put("RT_ASYNCH_QUEUE_SIZE",-1);
		RUNTIME_ASYNCH_UNBOUNDED=Collections.unmodifiableMap(RUNTIME_ASYNCH_UNBOUNDED);
		RUNTIME_ASYNCH_MAX_1.put("RT_ASYNCH_QUEUE_SIZE",1);
		RUNTIME_ASYNCH_MAX_1=Collections.unmodifiableMap(RUNTIME_ASYNCH_MAX_1);
		RUNTIME_ASYNCH_MAX_2.put("RT_ASYNCH_QUEUE_SIZE",2);
		RUNTIME_ASYNCH_MAX_2=Collections.unmodifiableMap(RUNTIME_ASYNCH_MAX_2);
		RUNTIME_ASYNCH_MAX_5.put("RT_ASYNCH_QUEUE_SIZE",5);
		RUNTIME_ASYNCH_MAX_5=Collections.unmodifiableMap(RUNTIME_ASYNCH_MAX_5);
		RUNTIME_ASYNCH_MAX_10.put("RT_ASYNCH_QUEUE_SIZE",10);
		RUNTIME_ASYNCH_MAX_10=Collections.unmodifiableMap(RUNTIME_ASYNCH_MAX_10);
		RUNTIME_ASYNCH_MAX_50.put("RT_ASYNCH_QUEUE_SIZE",50);
		RUNTIME_ASYNCH_MAX_50=Collections.unmodifiableMap(RUNTIME_ASYNCH_MAX_50);
	}
	
	public static final String WRONG_TYPE = "Event type is not an enum";

	private EventUtil() {
	}

	public static EventBaseType lookUpType(String clazz, String type) throws Exception {
		if (ObjectHelper.isVoid(clazz)) {
			throw new Exception(WRONG_TYPE);
		}
		// A name ClassFactoryUtil resolves is replaced by the class name it returns; otherwise the
		// given string is loaded as it is.
		String realName=ClassFactoryUtil.getClassname(clazz);
		if(realName!=null){
			clazz=realName;
		}
		Class cl = Class.forName(clazz);
		if (!cl.isEnum()) {
			throw new Exception(WRONG_TYPE);
		}
		// An unknown constant yields null with a warning instead of an exception, so callers must
		// handle a null type.
		EventBaseType ebt = (EventBaseType) EnumUtil.getEnumForString(cl, type);
		if(ebt==null){
			log.warn("Unable to look up event type for ["+clazz+","+type+"]");
		}
		return ebt;
	}
	
	public static EventBase createEvent(Class clazz,EventBaseType type){
		return EventManager.getGlobal().getEventManagement().createEvent(clazz,type);
	}

	public static EventBaseType lookUpType(Map eventMap) throws Exception {
		EventBaseType type = null;
		try {
			type = lookUpType((String) eventMap.get("typeclass"), (String) eventMap.get("type"));
		} catch (Exception e) {
			// Only the WRONG_TYPE message triggers the retry with the class key, as for a
			// typeclass that ObjectHelper.isVoid rejects or a non-enum class; other failures such
			// as ClassNotFoundException propagate.
			if (WRONG_TYPE.equals(e.getMessage())) {
				type = lookUpType((String) eventMap.get("class"), (String) eventMap.get("type"));
			} else {
				throw e;
			}
		}
		return type;
	}
	
	public static void parseSendableEvents(ConfigurationHelper ch,Map<Class,Collection<String>> eventTypes){
		List<Map> l=ch.getList(new String[]{"sendableEvents","xsendableEvents","ysendableEvents","zsendableEvents"},new String[]{"sendableEvent","xsendableEvent","ysendableEvent","zsendableEvent"});
		if(l!=null){
			for(Map m:l){
				try {
					String eventTypeClass=(String)m.get("eventTypeClass");
					Class clazz=Class.forName(eventTypeClass);
					String eventType=(String)m.get("eventType");
					List<String> list=StringUtil.toList(eventType, ",");
					// An absent eventType list is stored as an empty list, which isSendable reads
					// as allowing every type of that class; a repeated class replaces its earlier
					// entry.
					eventTypes.put(clazz,(list!=null?list:Collections.EMPTY_LIST));
				} catch (Exception e) {
					log.error("EventUtil.parseSendableEvents() error adding sendable events for class: "+m.get("eventTypeClass")+". Error message: "+e.getMessage());
					if(log.isDebugEnabled()){
						log.debug("",e);
					}
				}
			}
		}
	}
	
	public static boolean isSendable(EventBase de,Map<Class,Collection<String>> eventTypes) {
		// Keyed by the runtime class of the event's type object and matched on its toString(); a
		// class with no entry is not sendable.
		Collection<String> col=eventTypes.get(de.getType().getClass());
		if(col!=null){
			if(col.size()==0){
				return true;
			}
			return col.contains(de.getType().toString());
		} else {
			return false;
		}
	}
	
	public static Set<String> parseBlockedEvents(ConfigurationHelper ch){
		String s=ch.getString("blockedMessages");
		if(!ObjectHelper.isVoid(s)){
			return StringUtil.toSet(s, ",");
		} else {
			// Collections.EMPTY_SET is immutable, so callers cannot add to the result in this
			// case.
			return Collections.EMPTY_SET;
		}
	}
	
	public static ActionFuture<Object> wrapIntoActionFuture(Object obj){
		if(obj!=null){
			// An existing ActionFuture passes through unchanged, and null stays null.
			if(obj instanceof ActionFuture){
				return (ActionFuture<Object>)obj;
			} else {
				return new ActionWrapper<Object>(obj);
			}
		}
		return null;
	}
	
	/**
	 * An already completed future: isDone is always true, both get methods return the held value
	 * at once without waiting, and cancel returns true without changing any state.
	 */
	private static class ActionWrapper<V> implements ActionFuture<V>{
		
		private V obj;
		
		private ActionWrapper(V obj){
			this.obj=obj;
		}

		public boolean cancel(boolean mayInterruptIfRunning) {
			return true;
		}

		public boolean isDone() {
			return true;
		}

		public V get() throws InterruptedException, ExecutionException {
			return obj;
		}

		public V get(long timeout, TimeUnit unit)
				throws InterruptedException, ExecutionException, TimeoutException {
			return obj;
		}
		
	}
	

}
