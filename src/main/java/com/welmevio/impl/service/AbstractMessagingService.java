/*
 * Routes outgoing messages to transport services and incoming messages to processing services
 * chosen by message type. onInit or fromXMap builds the transports from configuration maps,
 * splitting them into plain and synchronous ones, each with an optional filter; onInit also reads
 * the type-to-service processors map. sendMessageWithTransports hands each message to every
 * transport whose filter accepts it, and a synchronous transport's reply is fed back through
 * processIncomingMessage. toXMap writes the transports out in the form parseTransports reads.
 */
package com.welmevio.impl.service;

import com.welmevio.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dramerio.context.ContextExecute;
import net.dramerio.framework.kernel.Session;
import net.dramerio.framework.message.Message;
import net.dramerio.framework.message.MessageFilter;
import net.dramerio.framework.message.MessageService;
import net.dramerio.framework.message.SynchronousMessageService;
import net.dramerio.framework.service.Service;
import net.dramerio.framework.service.ServiceConfigurationError;
import net.dramerio.framework.service.ServiceManager;
import net.dramerio.framework.service.services.MessagingService;
import net.dramerio.impl.services.AbstractService;
import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.ClassFactoryManager;
import net.dramerio.util.ClassFactoryUtil;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.ObjectHelper;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.log.ClassLogFactory;
import net.dramerio.util.xmap.AbstractXMLMarshallable;
import net.dramerio.util.xmap.XMLMarshallable;
import net.dramerio.util.xmap.XMLMarshallableUtil;
import net.dramerio.util.xmap.XMapUtil;

public abstract class AbstractMessagingService extends AbstractService implements MessagingService {
	protected final static ClassLog log = ClassLogFactory.getLog("MessagingService");
	/**
	 * Read once when the class loads; when true, sendMessageWithTransports drops every message.
	 */
	protected final static boolean silent = ConfigurationHelper.getGlobal().getBoolean("message.transport.silent", false);
	/**
	 * Maps a message type to the name of the service that processes it; the type "[NOTPROCESSED]"
	 * acts as the fallback.
	 */
	protected Map<String, String> processors;
	protected Map<MessageService, MessageFilter> transports;
	protected Map<SynchronousMessageService, MessageFilter> synchTransports;
	
	@Override
	public void onInit() {
		try {
			super.onInit();
			ConfigurationHelper ch = getConfigurationHelper();
			// Created here because parseTransports fills it but only creates transports. fromXMap
			// creates a fresh map.
			synchTransports = new HashMap<SynchronousMessageService, MessageFilter>();
			// The transport list is accepted under any of these container and element name pairs.
			parseTransports(ch.getList(new String[] {"its", "transports", "xts", "yts", "zts"}, 
									   new String[] {"it", "transport", "xt", "yt", "zt"}));
			processors = new HashMap<String, String>();
			// Each processor entry is a map with "type" and "service" keys; a later entry with the
			// same type replaces an earlier one.
			List l = ch.getList("processors", "processor");
			if(l != null) {
				Iterator<Map> it = l.iterator();
				while(it.hasNext()) {
					Map m = it.next();
					String type = (String) m.get("type");
					String service = (String) m.get("service");
					processors.put(type, service);
				}				
			}
			log.debug("MessagingService processors map: " + processors);
		} catch (Exception ex) {
			// Any failure while reading configuration, including a failed cast of an entry, is
			// rethrown as ServiceConfigurationError.
			throw new ServiceConfigurationError(getClass().getName() + " configuration error", ex);
		}
	}


	@SuppressWarnings("unchecked")
	private void parseTransports(List l) {
		transports = new HashMap<MessageService, MessageFilter>();
		if(l != null) {
			Iterator<Map> it = l.iterator();
			while(it.hasNext()) {
				MessageService obj = null;
				Map m = it.next();
				obj = (MessageService) ClassFactoryManager.getGlobal().getInstance(m);
				// The transport is configured from its map only when that map has more than one
				// key.
				if(obj instanceof XMLMarshallable && m.size() > 1) {
					((XMLMarshallable)obj).fromXMap(m);
				}
				boolean synch = ObjectHelper.getBoolean("synch", m, false);	
				
				MessageFilter filter = null;
				Object mFilter = m.get("messageFilter");
				if(mFilter != null && mFilter instanceof Map) {
					filter = (MessageFilter) ClassFactoryManager.getGlobal().getInstance((Map)mFilter);
				}				
				// An entry marked synch whose class is not a SynchronousMessageService is still
				// used, but as a plain transport.
				if(synch && obj instanceof SynchronousMessageService) {
					synchTransports.put((SynchronousMessageService) obj, filter);
				} else {
					transports.put(obj, filter);
				}
			}
		}
	}

	protected void sendMessageWithTransports(Message message) {
		if(enabled && !silent) {
			// A rejected message or a failing transport does not stop delivery to the remaining
			// transports; rejections are logged with a frequency limit and exceptions are printed.
			for(MessageService ms: transports.keySet()) {
				MessageFilter mf = transports.get(ms);
				if(mf != null) {
					if(debugPerf) log.info("sendMessageWithTransports() Filtering tags...");
					if(!mf.accept(message)) {
						LogUtil.logWithFrequency("MSERVICE" + message.getType(), 200, 
							log, "sendMessageWithTransports() filtered out message by filter: " + mf.getName() + ". Message: " + message, 2);
						continue;
					}
					if(debugPerf) log.info("sendMessageWithTransports() Filtering tags.Done");
				}
				try { ms.processMessage(message); }
				catch(Exception e) { e.printStackTrace(); }
			}
			for(SynchronousMessageService ms: synchTransports.keySet()) {
				MessageFilter mf = synchTransports.get(ms);
				if(mf == null || mf.accept(message)) {
					try { 
						// The reply from a synchronous transport is dispatched as an incoming
						// message, so it reaches the processor service registered for its type.
						Message receivedMessage = ms.processMessageSynchronous(message);
						log.debug("sendMessageWithTransports. received message: " + receivedMessage.toString());
						processIncomingMessage(receivedMessage);
					} catch(Exception e) { e.printStackTrace(); }
				} else {
					LogUtil.logWithFrequency("MSERVICE" + message.getType(), 200, 
							log, "sendMessageWithTransports() filtered out message by filter: " + mf.getName() + ". Message: " + message, 2);
				}
			}
		} else {
			log.info("ignoring message (silent mode active).");
		}
	}
	
	@Override
	public void sendMessage(Message message, String destination, DeliveryMode deliveryMode, DeliveryPriority deliveryPriority, long timeToLive) {
		// Destination, delivery mode, priority and time to live are not used; the message goes to
		// the configured transports.
		sendMessageWithTransports(message);
	}
	

	/**
	 * Synchronized, so incoming messages are dispatched one at a time; e.g. a message whose type
	 * has no entry goes to the "[NOTPROCESSED]" service, and is only logged if that entry is
	 * missing too.
	 */
	protected synchronized void processIncomingMessage(Message message) {
		if(message == null) {
			throw new NullPointerException("message is null");
		}
		String messageType = message.getType();
		String serviceName = processors.get(messageType);
		if(serviceName == null) serviceName = processors.get("[NOTPROCESSED]");
		if(serviceName == null) {
			log.warn("Received message without an associated processor. Message Map is: " + message.toXMap());
		} else {
			processIncomingMessageWithService(message, serviceName);
		}
	}

	protected void processIncomingMessageWithService(Message message, String serviceName) {
		final MessageService service = (MessageService) ServiceManager.getGlobal().getService(serviceName);
		if(service == null) {
			log.warn("Could not get the service '" + serviceName + "' when processing message: " + message.toXMap());
		} else {
			try {
				// Runs the service inside a ContextExecute with no session; exceptions from
				// processMessage are printed inside run, while failures to start the context are
				// logged here.
				new ContextExecute((Session)null) {
			    	@Override
					protected Object run(Object param) {
			    		try {	service.processMessage(message); } catch(Exception e) { e.printStackTrace(); }
						return null;
					}
				}.start(null);
			} catch(Exception ex) {
				ex.printStackTrace();
				log.error("Error processing message with service: " + service.getKeyName() + "/" + service.getServiceName() , ex);
			}
		}
	}

	
	
	/* XML */

	@Override
	public Map toXMap() {
		Map m = new LinkedHashMap();
		XMLMarshallableUtil.setString(m, "class", ClassFactoryUtil.getJavaClassnameAlias(getClass().getName()));
		XMLMarshallableUtil.setBoolean(m, "enabled", enabled);
		List l = new ArrayList();
		// Both maps are merged into one ordered map so plain and synchronous transports are
		// written to a single "transports" list.
		final Map<Service, MessageFilter> all = new LinkedHashMap<Service, MessageFilter>(transports);
		all.putAll(synchTransports);
		for(final Service transport: all.keySet()) {
			l.add(new AbstractXMLMarshallable(){
				@Override
				public Map toXMap() {
					Map result = super.toXMap();
					XMLMarshallableUtil.setString(result, "class", transport.getServiceName());
					if(transport instanceof XMLMarshallable) {
						Map m = ((XMLMarshallable)transport).toXMap();
						// Keys from the transport's own map are copied after "class", so a "class"
						// key there replaces the service name.
						for(Object key : m.keySet()) result.put(key, m.get(key));
					}
					// Marks synchronous transports so that parseTransports puts them back into
					// synchTransports when read.
					if(synchTransports.containsKey(transport)) XMLMarshallableUtil.setBoolean(result, "synch", true);
					XMLMarshallableUtil.setObject(result, "messageFilter", (XMLMarshallable) all.get(transport));
					return result;
				}
			});
		}
		XMLMarshallableUtil.setList(m, "transports", l, "transport",true);
		return m;
	}

	@Override
	public void fromXMap(Map m) throws InvalidFormatException {
		enabled = XMLMarshallableUtil.getBoolean(m, "enabled");
		List<Map> l = XMapUtil.getMultipleChild(m, "transports", "transport");
		// Replaces both transport maps with those described in m; processors keeps whatever onInit
		// set.
		synchTransports = new HashMap<SynchronousMessageService, MessageFilter>();
		parseTransports(l);
	}
	

}
