/*
 * Setters for a spec's name, class name and params, using the framework's Param type.
 */
package com.welmevio.util;

import com.welmevio.framework.spec.Param;

import java.util.List;

public interface SpecSetter {
	
	public void setName(String name);
	public void setClassname(String classname);
	public void setParams(List<Param> params);

	
}
