package com.welmevio.framework.impl.resolver;

import com.welmevio.framework.spec.Parameter;
import com.welmevio.framework.spec.ParameterHandler;

import java.util.Collections;
import java.util.Iterator;

import net.dramerio.util.ConfigurationHelper;

/**
 * Resolver backed by a single parameter handler.
 */
public class SimpleResolver extends ParameterResolverSupport {
	protected ParameterHandler ph;
	
	
	@Override
	public void onInit() {
		super.onInit();
    	ConfigurationHelper ch = getConfigurationHelper();
    	
    	ph = (ParameterHandler) ch.getObject("handler");
    	
	}
	
	/**
	 * Always returns the ph object.
	 *@see com.welmevio.framework.impl.resolver.ParameterResolverSupport#localResolveKey(java.lang.String)
	 */
	@Override
	public ParameterHandler localResolveKey(String key) {
		// The key is ignored, so the slave is used only when no handler is configured.
		return ph;
	}

	/**
	 * Always returns all the keys in the parameter handler. 
	 * @see com.welmevio.framework.impl.resolver.ParameterResolverSupport#localKeys()
	 */
	@Override
	public Iterator<Parameter> localKeys() {
		// Keys are returned as the handler reports them, with no name prefix; none without a handler.
		return ph != null ? ph.getKeys() : Collections.<Parameter>emptyIterator();
	}

}
