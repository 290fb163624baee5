/*
 * Creates DefaultParameter instances without an options list, so callers obtain parameters through
 * the factory interface instead of the concrete class.
 */
package com.welmevio.framework.impl.params;

import com.welmevio.framework.spec.Parameter;
import com.welmevio.framework.spec.ParameterFactory;

import net.dramerio.util.InitializableBase;

public class DefaultParameterFactory extends InitializableBase implements ParameterFactory {
	public void onInit() {
		super.onInit();
		getConfigurationHelper();
	}
	
	public Parameter newInstance (String key, Class cl, String description, Object value){
		return new DefaultParameter(key, cl, description, value);
	}
}
