package com.welmevio.impl.service;

import com.welmevio.framework.spec.rest.msg.RESTErrorMessage;
import com.welmevio.util.ReflectionUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.dramerio.framework.message.Message;
import net.dramerio.framework.message.MessageService;
import net.dramerio.framework.service.ServiceConfigurationError;
import net.dramerio.impl.services.AbstractService;
import net.dramerio.util.ClassFactoryManager;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.ObjectCache;
import net.dramerio.util.ObjectHelper;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.log.ClassLogFactory;

/**
 * Store a message and return a response according to a configured message and
 * one method to populate the message.
 * 
 */
public class MethodPublisherService extends AbstractService implements MessageService {
	protected final static ClassLog log = ClassLogFactory.getLog("MethodPublisherService");
	protected Object processor;
	private ObjectCache cache;
	/**
	 * Dates of messages put in the cache, used to look them up again. Pruned once the cache no
	 * longer returns an entry.
	 */
	private Set<Date> keys = new HashSet<Date>();
	protected String messageClass;
	private String messageMethod;
	private String receiveMessageMethod;
	/**
	 * Only the sign is read. Above zero, messages go to the queue; otherwise, with default -1,
	 * they go to the cache.
	 */
	protected int queueSize;

	private Queue<Tuple> queue = new ConcurrentLinkedQueue<Tuple>();

	private long lastTime;

	@Override
	public void onInit() {
		try {
			super.onInit();
			ConfigurationHelper ch = getConfigurationHelper();
			cache = (ObjectCache) ch.getObject("cache");
			messageClass = ch.getString("messageClass");
			messageMethod = ch.getString("messageMethod");
			receiveMessageMethod = ch.getString("receiveMessageMethod");
			queueSize = ch.getInt("queueSize", -1);
		} catch (Exception ex) {
			throw new ServiceConfigurationError(getClass().getName() + " configuration error", ex);
		}
	}

	@Override
	public synchronized void processMessage(Message message) {
		if (message != null) {
			if (queueSize > 0) {
				queue.add(new Tuple(nextDate(), message));
			} else {
				Date d = nextDate();
				cache.put(d, message, 0L);
				keys.add(d);
			}
		}
	}

	/* returns the current time, moved past the last one issued so every message gets its own key */
	private Date nextDate() {
		long t = System.currentTimeMillis();
		if (t <= lastTime) {
			t = lastTime + 1;
		}
		lastTime = t;
		return new Date(t);
	}

	/**
	 * Queue mode empties the queue. Cache mode leaves entries in place, so later calls return them
	 * again until the cache drops them. Results are sorted by Date. Each stored message gets its
	 * own Date key.
	 */
	public synchronized Map<Date, Message> retrieveMessages() {
		Map<Date, Message> m = new TreeMap<Date, Message>();

		if (queueSize > 0) {
			while (!queue.isEmpty()) {
				Tuple t = queue.poll();
				m.put(t.d, t.m);
			}
		}

		else {
			for (Iterator<Date> it = keys.iterator(); it.hasNext();) {
				Date k = it.next();
				Message msg = (Message) cache.get(k);
				if (msg != null) {
					m.put(k, msg);
				} else {
					// The cache no longer holds this message, so its key is forgotten.
					it.remove();
				}
			}
		}
		return m;
	}

	/* builds the configured response message and populates it, via reflection, from every stored message */
	public synchronized Message retrieveMessageAsString() {
		Object obj = null;
		try {
			// A new response object is built on every call.
			obj = ClassFactoryManager.getGlobal().getInstance(messageClass);
		} catch (Exception e) {

			log.error("Error instantiating response message: " + e.getMessage());
			if (log.isDebugEnabled()) {
				log.debug("", e);
			}
			return new RESTErrorMessage(getClass().getName(), RESTErrorMessage.Error.INTERNAL_ERROR);
		}

		Map<Date, Message> m = retrieveMessages();

		// With no stored messages the instance just built is discarded and null is returned.
		if (m.size() > 0) {

			for (Message msg : m.values()) {
				try {
					Object param = ObjectHelper.invokeCall(msg, receiveMessageMethod, true, true);

					List<Object> params = new ArrayList<Object>();
					params.add(param);

					ReflectionUtil.execute(obj, messageMethod, params);
				} catch (Exception e) {
					log.error("Error populating response message: " + e.getMessage());
					if (log.isDebugEnabled()) {
						log.debug("", e);
					}
				}
			}
			try {
				// If messageClass does not produce a Message, the cast fails and null is returned.
				return (Message) obj;
			} catch (Exception e) {
				log.error("Exception error: " + e.getMessage());
				if (log.isDebugEnabled()) {
					log.debug("", e);
				}
				return null;
			}
		}
		return null;
	}

	private static class Tuple {
		public Date d;
		public Message m;

		public Tuple(Date d, Message m) {
			this.d = d;
			this.m = m;
		}
	}
}
