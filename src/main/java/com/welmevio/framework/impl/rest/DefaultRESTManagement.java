/*
 * Builds, at onInit, the REST connectors listed in configuration together with the service
 * locator, then hands them to callers such as RESTConnectorSupport. onInit must run first, since
 * both lookups read state it fills.
 */
package com.welmevio.framework.impl.rest;

import com.welmevio.framework.spec.rest.RESTConnector;
import com.welmevio.framework.spec.rest.RESTManagement;
import com.welmevio.framework.spec.rest.RESTProtocol;
import com.welmevio.framework.spec.rest.RESTServiceResolver;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.dramerio.util.ClassFactoryManager;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.InitializableBase;

/**
 * Holds the configured REST connectors, keyed by scheme, and the service locator.
 * extends {@link net.dramerio.util.InitializableBase} implements {@link com.welmevio.framework.spec.rest.RESTManagement}
 *
 */
public class DefaultRESTManagement extends InitializableBase implements RESTManagement {

	/**
	 * Keyed by each entry's scheme; a later entry with the same scheme replaces the earlier one.
	 */
	private Map<String, RESTConnector> connectors = new HashMap<String, RESTConnector>();


	private RESTServiceResolver locator;
	
    @SuppressWarnings("unchecked")
    @Override
    public void onInit() {
    	super.onInit();
    	
    	ConfigurationHelper ch = getConfigurationHelper();
    	
    	List<Map<?,?>> l = ch.getList("connectors", "connector");
    	
    	Iterator<Map<?,?>> it = l.iterator();
    	while (it.hasNext()) {
    		Map<?,?> m = it.next();
    		try {
    			String scheme = (String)m.get("scheme");
    			RESTConnector conn = (RESTConnector)ClassFactoryManager.getGlobal().getInstance(m);
    			connectors.put(scheme, conn);
    		}
    		catch (Exception e) {
    			// A connector that fails to build is printed and skipped; the others still
    			// register.
    			e.printStackTrace();
    		}
    	}
    	
    	locator = (RESTServiceResolver) ch.getObject("serviceLocator");
    	
    }
    
	
	/**
	 * Returns null when no connector was registered under the protocol's scheme.
	 */
	public RESTConnector getConnector(RESTProtocol protocol) {
		return connectors.get(protocol.getScheme());
	}


	public RESTServiceResolver getServiceLocator() {
		return locator;
	}

}
