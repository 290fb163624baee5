/*
 * Exposes a fixed set of placeholder String parameters whose keys come from the comma-separated
 * params configuration value, each with the same dummy description and value. applyParameter only
 * logs the request and reports whether the key is known.
 */
package com.welmevio.framework.impl.params;

import com.welmevio.framework.spec.Parameter;
import com.welmevio.framework.spec.ParameterHandler;
import com.welmevio.framework.util.ParameterUtil;

import java.util.Iterator;
import java.util.List;

import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.InitializableBase;
import net.dramerio.util.StringUtil;
import net.dramerio.util.TransformList;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.log.ClassLogFactory;

public class DummyParameterHandler extends InitializableBase implements ParameterHandler {
	private static ClassLog log = ClassLogFactory.getLog("com.welmevio.params.DummyParameterHandler");
	private List<Parameter> list;
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		List<String> l = StringUtil.toList(ch.getString("params",""), ",");
	
		// Wraps the key list so each element is seen as a Parameter built from that key by
		// ParameterUtil.
		list = new TransformList(l){				
						public Object transform(Object object) {
							String key = (String) object;
							return ParameterUtil.createParameter(key, String.class, "Dummy description", "aValue");
						}				
		};				
	}

	public synchronized boolean applyParameter(String key, Object value) {
		log.info("applyParameter() key["+key+"]: "+value);
		// Linear scan by key; the value is never stored, so getKeys keeps reporting the
		// placeholder value.
		for (Parameter p : list)
			if (p.getKey().equals(key))
				return true;
		log.warn("applyParameter() key["+key+"] not found.");
		return false;
	}

	public Iterator<Parameter> getKeys() {
		return list.iterator();
	}
	

}
