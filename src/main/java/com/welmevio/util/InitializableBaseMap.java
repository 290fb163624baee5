/*
 * Wraps a String-keyed map as a KeyFilteredMap whose accepts test is the negation of
 * StringUtil.isInArray over hiddenTags, which default to the four TAGS names.
 */
package com.welmevio.util;

import com.welmevio.util.collections.KeyFilteredMap;

import java.util.Map;

import net.dramerio.util.StringUtil;

public class InitializableBaseMap extends KeyFilteredMap<String,Object>{
	
	private static final String[] TAGS={"__spec","classname","class","__name__"};
	
	private String[] hiddenTags;
	
	public InitializableBaseMap(Map<String,Object> m){
		this(m,TAGS);
	}
	
	public InitializableBaseMap(Map<String,Object> m,String[] hiddenTags){
		super(m);
		this.hiddenTags=hiddenTags;
	}
	
	@Override
	public boolean accepts(Object key) {
		// Because of the cast, a non-String key throws ClassCastException.
		return !StringUtil.isInArray((String)key,hiddenTags);
	}

}
