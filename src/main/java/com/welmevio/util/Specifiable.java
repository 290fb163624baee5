/*
 * Lets an object carry a Spec, either as an object or as a raw map.
 */
package com.welmevio.util;

import java.util.Map;

public interface Specifiable {
	public static final String SPEC_TAG = "__spec";
	public Spec getParamSpec();
	public void setParamSpec(Spec spec);
	
	public Map getParamSpecMap();
	public void setParamSpecMap(Map spec);	
	
}
