/*
 * Resolves a slash-separated key by routing on its first segment to a sub-resolver set up at init
 * time. onInit reads nodeName and leaveName. It gathers node maps from the list named by nodeName
 * and from the lists named by that name with an x, y or z prefix. It builds an instance for each
 * entry through ClassFactoryManager and stores it under the entry's name, with ROOT stored under
 * the empty string. resolve passes the rest of the key to that instance and wraps the result so
 * that the full key is reported as the original context.
 */
package com.welmevio.framework.util;

import com.welmevio.framework.spec.ObjectResolved;
import com.welmevio.framework.spec.ObjectResolver;
import com.welmevio.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dramerio.util.ClassFactoryManager;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.InitializableBase;
import net.dramerio.util.StringUtil;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.log.ClassLogFactory;

public class HierarchicalObjectResolver extends InitializableBase implements ObjectResolver {

	//-- ATTRIBUTES
	private static ClassLog log = ClassLogFactory.getLog("HierarchicalObjectResolver");
	private Map<String, Object> domains = new HashMap<String, Object>();
	private String nodeName;
	private String leaveName;
	
	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper helper = getConfigurationHelper();
		nodeName = helper.getString("nodeName");
		leaveName = helper.getString("leaveName");
		List<Map<?, ?>> nodes = helper.getList(nodeName, leaveName);
		// The base list may be absent, so an empty list is created before the extra lists are
		// appended to it.
		if( nodes == null ){
			nodes = new ArrayList<Map<?, ?>>();
		}
		List<Map<?, ?>> extra = helper.getList("x" + nodeName, leaveName);
		if( extra != null ){
			nodes.addAll(extra);
		}
		extra = helper.getList("y" + nodeName, leaveName);
		if( extra != null ){
			nodes.addAll(extra);
		}
		extra = helper.getList("z" + nodeName, leaveName);
		if( extra != null ){
			nodes.addAll(extra);
		}
		// A failing entry is printed and skipped, so the other entries still register. A repeated
		// name overwrites the instance stored earlier.
		for( Map<?,?> entry : nodes ){
			try {
				String domain = (String) entry.get("name");
				if( "ROOT".equals(domain)){
					domain = "";
				}
				Object instance = ClassFactoryManager.getGlobal().getInstance(entry);
				domains.put(domain, instance);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/** 
	 * In this implementation,  key = domain/context
	 * That is, the key is pre-pended with an identifier
	 * child2/child3/context, then the domain = child2, and context = child3/context
	 */
	@Override
	public ObjectResolved resolve(String key) {
		if( key != null ){
			if( key.startsWith("/")){
				key = key.substring(1); // remove the leading /
			}
			String firstDomain = StringUtil.getFirstPart(key, "/");
			String lastDomain = StringUtil.truncateFirstPart(key, "/");
			// When both parts come back equal, there is taken to be no remaining context, and null
			// is passed to the sub-resolver.
			if( lastDomain.equals(firstDomain)) {
				lastDomain = null;
			}
			final String context = lastDomain;
			final String eKey = key;
			// Each configured instance must implement ObjectResolver, or this cast throws.
			ObjectResolver resolver = (ObjectResolver) domains.get(firstDomain);
			if( resolver != null ){
				//--- inner class that encapsulates the domain removing context from the key.
				final ObjectResolved resolved = resolver.resolve(context);
				if( resolved == null ){
					return null;
				}
				// Only getOriginalContext is overridden. The object and the relative context come
				// from the sub-resolver's result.
				ObjectResolved nResolved =  new ObjectResolved(){
					@Override
					public String getOriginalContext() {
						return eKey;
					}
					@Override
					public Object getObject() {
						return resolved.getObject();
					}

					@Override
					public String getRelativeContext() {
						return resolved.getRelativeContext();
					}
				};
				return nResolved;
			}

			// Misses are logged at most through LogUtil's throttle: a 19-minute window keyed on
			// class name plus key. favicon.ico never logs.
			if( !"favicon.ico".equals(key) && LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + key,  19 * 60 * 1000L ) ){
				log.warn("localResolveKey() cannot resolve for key: " + key );
			}
		}
		return null;
	}

}
