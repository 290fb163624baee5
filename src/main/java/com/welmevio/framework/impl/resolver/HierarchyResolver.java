/*
 * Routes parameter lookups to child resolvers by the first segment of a key path, and lists the
 * parameters of every child under prefixed keys. onInit builds the child map from configuration
 * and must run before any lookup, since the map starts empty. When localResolveKey yields null,
 * the base class tries a configured slave; the base class also appends the slave's keys to the
 * listing from localKeys.
 */
package com.welmevio.framework.impl.resolver;

import com.welmevio.framework.spec.Parameter;
import com.welmevio.framework.spec.ParameterHandler;
import com.welmevio.framework.spec.ParameterResolver;
import com.welmevio.framework.util.ParameterUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.dramerio.util.ClassFactoryManager;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.StringUtil;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.log.ClassLogFactory;

/**
 * Combines a list of resolvers, each one registered under a domain name.
 */
public class HierarchyResolver extends ParameterResolverSupport{

	private static ClassLog log = ClassLogFactory.getLog("com.welmevio.HierarchyResolver");
	/**
	 * Child resolvers keyed by the configured "name"; a later entry with the same name replaces an
	 * earlier one.
	 */
	private Map<String, ParameterResolver> domains = new HashMap<String, ParameterResolver>();
	
    @SuppressWarnings("unchecked")
    @Override
    public void onInit() {
    	super.onInit();
    	
    	ConfigurationHelper ch = getConfigurationHelper();
    	
    	// Entries from domains, xdomains, ydomains and zdomains are merged in that order, so on a
    	// name clash the last list wins.
    	List<Map<?,?>> l = ch.getList("domains", "domain");
    	if (l == null)
    		l = new ArrayList<Map<?,?>>();
    	List<Map<?,?>> l2 = ch.getList("xdomains", "domain");
    	if (l2 != null)
    		l.addAll(l2);
    	
    	l2 = ch.getList("ydomains", "domain");
    	if (l2 != null)
    		l.addAll(l2);

    	l2 = ch.getList("zdomains", "domain");
    	if (l2 != null)
    		l.addAll(l2);
    	
    	
    	Iterator<Map<?,?>> it = l.iterator();
    	while (it.hasNext()) {
    		Map<?,?> m = it.next();
    		// A failing entry is printed and skipped, so the remaining domains still register.
    		try {
    			String domain = (String)m.get("name");
    			ParameterResolver pr = (ParameterResolver)ClassFactoryManager.getGlobal().getInstance(m);
    			domains.put(domain, pr);
    		}
    		catch (Exception e) {
    			e.printStackTrace();
    		}
    	}

    }

	@Override
	public ParameterHandler localResolveKey(String key) {
		if (key != null) {
			
			if (key.startsWith("/"))
				key = key.substring(1);
			
			// The text before the first "/" picks the child and the remainder is resolved by it,
			// e.g. "/db/user" selects "db" and passes "user".
			String firstDomain = StringUtil.getFirstPart(key, "/");
			String lastDomain = StringUtil.truncateFirstPart(key, "/");
			
			ParameterResolver resolver = domains.get(firstDomain);
			
			if (resolver != null)
				return resolver.resolveByKey(lastDomain);
			else{
				// Returning null lets resolveByKey fall back to the slave; favicon.ico misses are
				// not logged.
				if(!"favicon.ico".equals(key))
					log.warn("localResolveKey() cannot resolve for key: " + key);
			}
				
			
		}
		return null;
	}

	@Override
	public Iterator<Parameter> localKeys() {
	
		List<Parameter> l = new ArrayList<Parameter>();
		
		Iterator<ParameterResolver> it = domains.values().iterator();
		while (it.hasNext()) {
			ParameterResolver pr = it.next();
			
			Iterator<Parameter> it1 = pr.getKeys();
			while (it1.hasNext()) {
				Parameter p = it1.next();
				
				// The prefix is the child's own configured name, not the key it is stored under in
				// the domain map.
				String newK = pr.getName() + "/" + p.getKey();
				
			
				Parameter p1 = ParameterUtil.createParameter(
						newK, 
						p.getRequiredType(), 
						p.getDescription(), 
						p.getCurrentValue());
				l.add(p1);
			}
		}
		
		return l.iterator();
		
	}

}
