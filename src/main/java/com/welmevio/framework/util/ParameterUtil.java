package com.welmevio.framework.util;

import com.welmevio.framework.spec.Parameter;
import com.welmevio.framework.spec.ParameterHandler;
import com.welmevio.framework.spec.ParameterManagement;
import com.welmevio.framework.spec.ParameterManager;
import com.welmevio.framework.spec.ParameterResolver;
import com.welmevio.util.JSONUtil;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.dramerio.util.ObjectHelper;
import net.dramerio.util.StringUtil;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.log.ClassLogFactory;

public class ParameterUtil {
	
	//-- ATTRIBUTES
	private static ClassLog log = ClassLogFactory.getLog("com.welmevio.params");
	
	//-- PUBLIC METHODS

	public static boolean executeParameter(final String key, final Object value){
		// get the resolver
		ParameterResolver resolver = ParameterManager.getGlobal().getResolver();
		// Any failure, including a null resolver, is printed and reported as false.
		try {
			ParameterHandler handler = resolver.resolveByKey(key);
			if (handler == null) {
				return false;
			} else {
				// The handler sees only the last part of the key; the prefix is used only by
				// resolveByKey.
				String contextKey = StringUtil.getLastPart(key, "/");
				return handler.applyParameter(contextKey, value);
			}
		} catch (Exception e) { 
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Executes a parameter command and, if it succeeds, puts it in the persistence map.
	 * 
	 * @param key
	 * @param value
	 * @return
	 */
	public static boolean executeAndStoreParameter(final String key, final Object value) {
		// execute it
		boolean success = executeParameter(key, value);
		// store only if it succeeded
		if( success ){
			// Only a value that applied successfully is ever persisted.
			return storeParameter(key, value);
		}
		return false;
	}
	
	public static boolean storeParameter(final String key, final Object value) {
		// store it for later
		try {
			// Values are stored as JSON. If add refuses the key, nothing is persisted. Otherwise
			// every stored change writes the store again.
			if (!ParameterManager.getGlobal().getManagement().add(key, JSONUtil.toJSON(value))) {
				return false;
			}
			ParameterManager.getGlobal().getManagement().persist();
			return true;
		} catch (Exception e) {
			log.warn("storeParameter() error storing parameter " + key + " with value " + value, e);
			return false;
		}

	}

	/**
	 * Replays every stored parameter and keeps going past failures. It returns false if loading
	 * fails or any single parameter fails.
	 */
	public static boolean executeStoredParameters(boolean force) {
		boolean success = true;
		ParameterManagement mgt = ParameterManager.getGlobal().getManagement();
		if (mgt.load(force)) {
			for (Iterator<String> keys = mgt.getKeys(); keys.hasNext();) {
				String key = keys.next();
				String value = mgt.get(key);
				if (log.isDebugEnabled()) {
					log.debug("executeStoredParameters() applying [" + key + ":" + JSONUtil.fromJSON(value) + "]");
				}
				try {
					// The value is decoded from JSON first. executeParameter does not store, so a
					// replay never writes the store again.
					if (executeParameter(key, JSONUtil.fromJSON(value)) == false) {
						success = false;
					}
				} catch (Exception e) {
					log.error("executeStoredParameters() error applying [" + key + ":" + JSONUtil.fromJSON(value) + "]", e);
					success = false;
				}
			}
		} else {
			log.error("executeStoredParameters() unnable to load persistent configuration");
		}
		return success;
	}
	
	public static Iterator<Parameter> lookUpKeys(){
		ParameterResolver resolver = ParameterManager.getGlobal().getResolver();
		if( resolver == null ){
			log.warn("lookUpKeys() resolver is null.");
			// An empty iterator, not null, so callers can always iterate.
			return (Iterator)Collections.EMPTY_LIST.iterator();
		}
		return resolver.getKeys();
	}

	public static Iterator<Parameter> lookUpKeys(final String baseKey){
		ParameterResolver resolver = ParameterManager.getGlobal().getResolver();
		if( resolver == null ){
			log.warn("lookUpKeys() resolver is null.");
			return (Iterator)Collections.EMPTY_LIST.iterator();
		}
		return resolver.getKeys(baseKey);
	}
	
	public static Parameter createParameter(final String key, final Class clazz, final String desc, final Object value){
		return ParameterManager.getGlobal().getFactory().newInstance(key, clazz, desc, value);
	}
	
	/**
	 * Returns true if the provided parameter can be updated with the given value in the form of a String.
	 * Returns false if the parameter or the value is null.
	 * 
	 * @param param
	 * @param value
	 * @return
	 */
	public static boolean isValueCompatible(final Parameter param, final String value) {
		// A String type accepts any value. Other types must have a public String constructor;
		// without one, getConstructor throws and the result is false.
		if( param == null || value == null ){
			return false;
		}
		Class cl = param.getRequiredType();
		if( String.class.equals(cl) ){
			return true; // everything can be a String
		}
		// every other object should have a String based Constructor
		try {
			Constructor cr = cl.getConstructor(String.class);
			if( cr != null ){
				try {
					// The instance is built only as a parse test and then discarded; for example,
					// Integer with "12a" throws. Boolean(String) never throws, so Boolean types
					// always pass here.
					cr.newInstance(value);
					return true;
					
				} catch (Exception e) {
					e.printStackTrace();
					// couldnt use the provided constructor
				}
			}
			// Boolean and BigDecimal values are parsed with the ObjectHelper when the constructor fails
			if( Boolean.class.equals(cl) ){
				// Reached only when the String constructor threw. A failed parse throws and ends
				// in false.
				ObjectHelper.figureOutBoolean(value, false, true);
				return true;
			} else if( BigDecimal.class.equals(cl) ){
				ObjectHelper.figureOutBigDecimal(value, null, true); 
				return true;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

/**
 * Converts slash-separated keys, like /a/b/c/d, into nested maps.
 * Every segment but the last becomes a nested map; the last segment is stored
 * in the innermost map as an entry named segment + "-entry" with an empty value.
 * 
 * @param keys the keys to convert
 * @return
 */
	public static Map<String, ?> getMapFromKeys(Set<String> keys) {
		//the map output
		Map<String, ?> m = new LinkedHashMap<String, Object>();
		for(String key : keys){
			// Keys for which the search returns -1 are skipped.
			int i = StringUtil.getOcurrence(key, "/", 1, true);
			if( i == -1 ){
				log.warn("getMapFromKeys() ignoring key " + key );
				continue;
			}
			String preKey = key.substring(0, i);
			String postKey = key.substring(i+1);
			//now lookup the map in the map m
			Map m2 = lookupMap(preKey, m);
			if( m2 != null ){
				// The suffix keeps leaf names apart from map names. "/a/b" and "/a/b/c" leave both
				// "b-entry" and the map "b" under "a".
				m2.put(postKey + "-entry", "");
			}
		}
		return m;
	}
	/**
	 * recursive method to look up the map associated with the provided key.
	 * 
	 * @param preKey the key to look up
	 * @param original the map to be looked up
	 * @return the map for the key, created if missing, or the same map if the key is empty
	 */
	private static Map<String, ?> lookupMap(String preKey, Map original){
		if( preKey.startsWith("/")){
			preKey = preKey.substring(1);
		}
		//have sub keys?
		if( preKey.contains("/")){
			//get the first part
			String firstKey = StringUtil.getFirstPart(preKey, "/");
			Map<String, ?> m = (Map<String, ?>) original.get(firstKey);
			if( m == null ){
				m = new LinkedHashMap<String, Object>();
				//store it
				original.put(firstKey, m);
			}
			//strip it out
			int i = preKey.indexOf("/");
			String postKey = preKey.substring(i + 1); 
			//now we run recursion on it
			return lookupMap(postKey, m);
		} else {
			// An empty key means the caller's own map. A key such as "/x" therefore puts "x-entry"
			// at the top level.
			if( "".equals(preKey))
				return original;
			Map<String, ?> m = (Map<String, ?>) original.get(preKey);
			if( m == null ){
				//does not exist, create it and return it
				m = new LinkedHashMap<String, Object>();
				//store it
				original.put(preKey, m);
			} 
			Map<String, ?> m2 = (Map<String, ?>) original.get(preKey);
			return m2;
		}		
	}
}
