/*
 * Routes each incoming message to a single configured message service picked by per-service
 * filters, and sends messages that no filter accepts to a named waste service. onInit reads
 * entries from four configuration sections, resolves each entry's target service by class or by
 * registered name, and stores it with its filter in an insertion-ordered map. processMessage walks
 * that map in the same order and hands the message to the first service whose filter accepts it,
 * through a helper that catches whatever that service throws.
 */
package com.welmevio.impl.service;

import com.welmevio.util.LogUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dramerio.framework.message.Message;
import net.dramerio.framework.message.MessageFilter;
import net.dramerio.framework.message.MessageService;
import net.dramerio.framework.service.ServiceConfigurationError;
import net.dramerio.framework.service.ServiceManager;
import net.dramerio.impl.services.AbstractService;
import net.dramerio.util.ClassFactoryManager;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.ObjectHelper;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.log.ClassLogFactory;

/**
 * A message filter service. Holds a list of message processors, each with its
 * own filter, and forwards every message to the first processor whose filter
 * accepts it. Messages accepted by no filter go to the waste service.
 *
 */
public class FilterMessageService extends AbstractService implements MessageService {
	/**
	 * Messages are passed to at most one processor. "First" follows this map's iteration order,
	 * which keeps configuration order.
	 */
	protected final static ClassLog log = ClassLogFactory.getLog("FilterMessageService");
	/**
	 * Keyed by target service, so each service holds one filter; iteration follows first
	 * insertion, which decides which filter wins when several accept the same message.
	 */
	protected Map<MessageService, MessageFilter> filters = new LinkedHashMap<MessageService, MessageFilter>();
	private String wasteServiceName;

	@Override
	public void onInit() {
		try {

			super.onInit();
			ConfigurationHelper ch = getConfigurationHelper();

			wasteServiceName = ch.getString("wasteServiceName");

			// Sections are read in this order, and each section's entries in list order, so an
			// entry under messages is tested before one under messagesx.
			String sections[] = { "messages", "messagesx", "messagesy", "messagesz" };
			for (String section : sections) {
				List list = ch.getList(section, "message");
				if (list != null) {
					for (Iterator<Map> it = list.iterator(); it.hasNext();) {
						Map m = it.next();
						String serviceName = (String) m.get("serviceName");
						String serviceClass = (String) m.get("serviceClass");
						MessageService ms = null;
						try {

							// The lookup by serviceName is reached when serviceClass is void
							// or instantiating it throws.
							if (!ObjectHelper.isVoid(serviceClass)) {

								ms = (MessageService) ClassFactoryManager.getGlobal().getInstance(serviceClass);
							} else {
								ms = (MessageService) ServiceManager.getGlobal().getService(serviceName);
								// A service that cannot be found only skips this entry; the
								// remaining entries and sections still load.
								if (ms == null) {
									log.error("onInit() failed to load service from name: " + serviceName);
									continue;
								}
							}
						} catch (Exception e) {
							log.warn("onInit() failed to load service from class: " + serviceClass + ": "
									+ e.getMessage());
							ms = (MessageService) ServiceManager.getGlobal().getService(serviceName);
							if (ms == null) {
								log.error("onInit() failed to load service from name: " + serviceName);
								continue;
							}
						}
						// Unlike the service lookup, a failure to build the filter is not caught
						// here and reaches the outer handler, which aborts the whole init.
						MessageFilter filter = (MessageFilter) ClassFactoryManager.getGlobal().getInstance(
								(Map) m.get("filter"));

						// A service that is already present keeps its first position in the
						// LinkedHashMap, but this later entry's filter replaces the earlier one.
						if (filters.containsKey(ms)) {
							log.warn("onInit() filter found for service name: " + ms.getKeyName());
							log.warn("onInit() overriding service name filter: " + ms.getKeyName());
						}
						filters.put(ms, filter);
					}
				}
			}

		} catch (Exception ex) {
			throw new ServiceConfigurationError(getClass().getName() + " configuration error", ex);
		}
	}

	@Override
	public void processMessage(Message message) {
		if (message != null) {
			for (MessageService service : filters.keySet()) {
				MessageFilter mf = filters.get(service);
				// Returning on the first accepting filter stops the later filters from being
				// tested.
				if (mf.accept(message)) {
					processMessage(service, message);
					return;
				}
			}

			// Reached only when no filter accepted the message; the log key joins the class name
			// and the message type, so each message type is tracked under its own key.
			LogUtil.logWithFrequency(
					getClass().getName() + "_MSERVICE_" + message.getType(),
					200,
					log,
					"sendMessageWithTransports() filtered out message: " + message,
					2);

			processMessage((MessageService) ServiceManager.getGlobal().getService(wasteServiceName), message);
		}
	}

	/**
	 * Exceptions thrown by the target service are caught, printed and logged here, so they never
	 * reach the caller of the public processMessage.
	 */
	private void processMessage(MessageService service, Message message) {
		try {
			service.processMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
			log.error("processMessage error processing message " + message.getType() + " with service: "
					+ service.getKeyName() + ": " + e.getMessage());
			if (log.isDebugEnabled()) {
				log.debug("", e);
			}
		}
	}
}
