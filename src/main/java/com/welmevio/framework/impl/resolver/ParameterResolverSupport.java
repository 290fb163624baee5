package com.welmevio.framework.impl.resolver;

import com.welmevio.framework.spec.Parameter;
import com.welmevio.framework.spec.ParameterHandler;
import com.welmevio.framework.spec.ParameterResolver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.InitializableBase;

/**
 * Base resolver that combines local resolution with an optional slave resolver.
 * extends {@link net.dramerio.util.InitializableBase} implements {@link com.welmevio.framework.spec.ParameterResolver}
 *
 */
public abstract class ParameterResolverSupport extends InitializableBase implements ParameterResolver {

    /**
     * Another resolver to go to if this one cannot resolve a key
     */
	protected ParameterResolver slave;

	protected String name;

	public ParameterResolverSupport(){
		super();
	}
	
	
    @Override
    public void onInit() {
    	super.onInit();

    	ConfigurationHelper ch = getConfigurationHelper();

    	// The slave is optional; when it is null there is no fallback.
    	slave = (ParameterResolver) ch.getObject("slave");
    	name = ch.getString("name");
    }
    
    /**
     * Subclasses return null to let the slave answer.
     */
    abstract public ParameterHandler localResolveKey(String key);
    abstract public Iterator<Parameter> localKeys();
	
	public String getName() {
		return name;
	}


	/**
	 * First tries to use local resolution, to resolve.
	 * If for some reason local resolution fails it will try to use the slave, if is defined.
	 * 
	 * @see com.welmevio.framework.spec.ParameterResolver#resolveByKey(java.lang.String)
	 */
	public ParameterHandler resolveByKey(String key) {
		// The slave is consulted only when local resolution returns null, so it never overrides a
		// local handler.
		ParameterHandler handler = localResolveKey(key);
		if (handler == null && slave != null)
			handler = slave.resolveByKey(key);
		return handler;
	}
		
			
	/**
	 * Will first try to retrieve local keys and after, if also defined, get slave's keys.
	 * 
	 * @see com.welmevio.framework.spec.ParameterResolver#getKeys()
	 */
	public Iterator<Parameter> getKeys() {
		// Local keys come first, then slave keys; duplicates are not removed.
		List<Parameter> l = new ArrayList<Parameter>();
		
		Iterator<Parameter> it = localKeys();
		while (it.hasNext()) 
			l.add(it.next());

		if (slave != null) {
			Iterator<Parameter> it1 = slave.getKeys();
			while (it1.hasNext())
				l.add(it1.next());
		}
		
		return l.iterator();		
	}

	
	/**
	 * @see com.welmevio.framework.spec.ParameterResolver#getKeys(java.lang.String) 
	 */
	public Iterator<Parameter> getKeys(String baseKey) {
		// An empty base key skips filtering, which gives the same result since every key starts
		// with "".
		if ("".equals(baseKey))
			return getKeys();
		else {
		
			List<Parameter> l = new ArrayList<Parameter>();
			
			Iterator<Parameter> it = localKeys();
			while (it.hasNext()) {
				Parameter p = it.next();
				// This is a plain prefix test, so base key "ab" also matches "abc/x", not only
				// keys under "ab/".
				if (p.getKey().startsWith(baseKey))
					l.add(p);
			}
	
			if (slave != null) {
				// The slave's full key list is fetched and then filtered here.
				Iterator<Parameter> it1 = slave.getKeys();
				while (it1.hasNext()) {
					Parameter p = it1.next();
					if (p.getKey().startsWith(baseKey))
						l.add(p);
					
				}
			}
			
			return l.iterator();
		}
	}


}
