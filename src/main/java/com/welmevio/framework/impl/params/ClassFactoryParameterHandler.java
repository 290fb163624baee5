/*
 * Forwards parameter calls to the single running instance of a configured class, found lazily
 * through the global class factory manager. onInit reads the class name from configuration, and
 * the first applyParameter or getKeys call looks up the running instances and keeps the one found
 * as the delegate. Both public methods are synchronized, so the lookup and the stored handler are
 * guarded by the object's lock.
 */
package com.welmevio.framework.impl.params;

import com.welmevio.framework.spec.Parameter;
import com.welmevio.framework.spec.ParameterHandler;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import net.dramerio.util.ClassFactoryManager;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.InitializableBase;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.log.ClassLogFactory;

public class ClassFactoryParameterHandler extends InitializableBase implements ParameterHandler {
	private static ClassLog log = ClassLogFactory.getLog("com.welmevio.params.ClassFactoryParameterHandler");
	private ParameterHandler handler;
	private String classname;
	/**
	 * Set only by getKeys after a successful lookup; until then every call runs init() again.
	 */
	private boolean inited = false;
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		classname = ch.getString("classname");				
	}

	public synchronized boolean applyParameter(String key, Object value) {
		if (!inited){
			if (!init())
				return false;			
		}
		return handler.applyParameter(key, value);
	}

	public synchronized Iterator<Parameter> getKeys() {
		if (!inited){
			if (!init())
				return  Collections.EMPTY_LIST.iterator();
			inited = true;
		}
		return handler.getKeys();
	}
	
	/**
	 * Succeeds only when exactly one running instance exists and it implements ParameterHandler;
	 * zero instances, several instances or an instance of another type each log a warning and
	 * leave handler unchanged.
	 */
	private boolean init(){		
		Collection<Object> s = ClassFactoryManager.getGlobal().getRunningInstances(classname);
		if (s == null || s.isEmpty()) {
			log.warn("init() no running instances for class: "+classname);			
			return false;
		}
		if (s.size() > 1) {
			log.warn("init() more than one running instances for class: "+classname);			
			return false;
		}
		Object o = s.iterator().next();
		
		if (!(o instanceof ParameterHandler)) {
			log.warn("init() the running instance for class: "+classname+" does not implement ParameterHandler interface.");			
			return false;
		}
		handler = (ParameterHandler) o;	
		return true;
	}

}
