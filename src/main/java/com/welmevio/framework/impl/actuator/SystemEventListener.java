/*
 * Concrete listener that reuses the base class's actuator loading and dispatch unchanged.
 */
package com.welmevio.framework.impl.actuator;

public class SystemEventListener extends EventListenerSupport
{

	@Override
	public void onInit()
	{
		super.onInit();
		getConfigurationHelper();
	}
	
}
