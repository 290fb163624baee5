/*
 * Caches one SNMPHandler per host address and builds each on first request, either from a handler
 * definition read from configuration in onInit or, when none is configured, as an
 * SNMP4JavaHandler.
 */
package com.welmevio.framework.spec.monitor;

import com.welmevio.framework.impl.monitor.SNMP4JavaHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import net.dramerio.util.ClassFactoryManager;
import net.dramerio.util.ClassFactoryUtil;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.InitializableBase;

/**
 * Defines a simple SNMP Manager to be used for remote monitoring
 *
 */
public class SNMPManager extends InitializableBase
{
	private static SNMPManager _global = (SNMPManager) ClassFactoryUtil.getObject(ConfigurationHelper.getGlobal().getString("SNMP_MANAGER", SNMPManager.class.getCanonicalName()));

	private Map<InetAddress,SNMPHandler> handlers = new HashMap<>();

	private Map handlerMap;

	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		handlerMap = ch.getMap("handler");
	}

	public static SNMPManager getGlobal() {
		return _global;
	}

	/**
	 * Synchronized so that concurrent callers for one address share a single handler; options only
	 * reach init on the call that creates the handler, and later calls get the cached one.
	 */
	public synchronized SNMPHandler getHandler(InetAddress address, Map options) throws IOException {
		SNMPHandler handler = handlers.get(address);
		if (handler == null) {
			if (handlerMap != null) {
				handler = (SNMPHandler) ClassFactoryManager.getGlobal().getInstance(handlerMap);
				handler.init(address,options);
			} else {
				handler = new SNMP4JavaHandler();
				handler.init(address, options);
			}
			// Stored only after init returns, so an IOException leaves no entry and the next call
			// tries again.
			handlers.put(address,handler);
		}
		return handler;
	}
}
