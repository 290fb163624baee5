/*
 * Adapts a configured ObjectResolver to REST service lookup. resolve returns the matched object
 * cast to RESTService, resolveRaw returns the whole match, and publish registers a service only
 * when the resolver also implements ObjectPublisher. Each returns null and logs a warning when the
 * resolver is absent or cannot publish.
 */
package com.welmevio.framework.impl.rest;

import com.welmevio.framework.spec.ObjectPublisher;
import com.welmevio.framework.spec.ObjectResolved;
import com.welmevio.framework.spec.ObjectResolver;
import com.welmevio.framework.spec.rest.RESTService;
import com.welmevio.framework.spec.rest.RESTServiceResolver;

import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.InitializableBase;
import net.dramerio.util.log.ClassLog;

/**
 * Resolves REST services through a configured object resolver.
 * extends {@link net.dramerio.util.InitializableBase} implements {@link com.welmevio.framework.spec.rest.RESTServiceResolver}
 *
 */
public class DefaultRESTServiceResolver extends InitializableBase implements RESTServiceResolver {
	private static final ClassLog log = ClassLog.getClassLog("DefaultRESTServiceResolver");

	private ObjectResolver resolver;

    @Override
    public void onInit() {
    	super.onInit();
    	
    	ConfigurationHelper ch = getConfigurationHelper();

    	// A failure to build the resolver is logged and leaves it null, so later lookups return
    	// null instead of throwing.
    	try {
    		resolver = (ObjectResolver) ch.getObject("resolver");
    	} catch (Exception e) {
    		log.warn("onInit() unnable to instantiate object resolver.", e);
    	}
    }
    
    public RESTService resolve(String contextPath) {
    	if (resolver == null) {
    		log.warn("resolve() resolver not defined.");
    		return null;
    	} else {
    		ObjectResolved resolved = resolver.resolve(contextPath);
    		if (resolved != null) {
    			// The cast throws ClassCastException if the path resolves to an object that is not
    			// a RESTService.
    			return (RESTService) resolved.getObject();
    		} else {
    			return null;
    		}
    	}
    }
    
    public ObjectResolved resolveRaw(String contextPath) {
    	if (resolver == null) {
    		log.warn("resolve() resolver not defined.");
    		return null;
    	} else {
    		// The raw result also carries the relative context, which RESTConnectorSupport stores
    		// in the request context.
    		return resolver.resolve(contextPath);
    	}
    }
    
    public RESTService publish(RESTService service, String contextPath) {
    	if (! (resolver instanceof ObjectPublisher)) {
    		log.warn("publish() object resolver does not allow publishing.");
    		return null;
    	} else {
    		return (RESTService) ((ObjectPublisher)resolver).publish(service, contextPath);
    	}
    }

}
