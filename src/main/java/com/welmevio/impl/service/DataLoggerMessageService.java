package com.welmevio.impl.service;

import com.welmevio.framework.spec.DataLogger;
import com.welmevio.framework.spec.DataLoggerException;
import com.welmevio.framework.spec.XMLMarshallableLogger;
import com.welmevio.util.LogUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

import net.dramerio.framework.message.Message;
import net.dramerio.framework.message.MessageService;
import net.dramerio.framework.service.ServiceConfigurationError;
import net.dramerio.impl.services.AbstractService;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.cron.CronCallback;
import net.dramerio.util.cron.CronHandler;
import net.dramerio.util.cron.CronManager;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.log.ClassLogFactory;
import net.dramerio.util.xmap.XMLMarshallable;

/**
 * This service persists messages to disk. To prevent slowing down the message
 * processing, this service keeps incoming messages in an in-memory queue and
 * a scheduled cron callback persists the queued data to disk in a single pass.
 *
 */
public class DataLoggerMessageService extends AbstractService implements MessageService, XMLMarshallableLogger, CronCallback {
	protected final static ClassLog log = ClassLogFactory.getLog("[SERVICE]");
	
	private int maxMemCache;
	private int maxDiskCache;
	private int persistTime;
	/**
	 * A concurrent queue, because processMessage adds while the cron callback drains.
	 */
	private Queue<Message> queue = new ConcurrentLinkedQueue<Message>();
	private XMLMarshallableLogger logger;
	/**
	 * One permit. tryAcquire makes an overlapping cron run skip rather than wait.
	 */
	private Semaphore mutex = new Semaphore(1);
	
	@Override
	public void onInit() {
		try {
			super.onInit();
			ConfigurationHelper ch = getConfigurationHelper();
			logger = (XMLMarshallableLogger) ch.getObject("logger");
			// maxMemCache only triggers an info log when the queue exceeds it. Nothing is dropped.
			maxMemCache = ch.getInt("maxMemCache", 1000);
			maxDiskCache = ch.getInt("maxDiskCache", 1000);
			// The default spec fires at every fifth minute of each hour.
			String cronSpec = ch.getString("cronSpec", "0,5,10,15,20,25,30,35,40,45,50,55 * * * *");
			CronManager.getGlobal().addSpecification(cronSpec, this);
		} catch (Exception ex) {
			throw new ServiceConfigurationError(getClass().getName() + " configuration error", ex);
		}
	}

	@Override
	/**
	 * @see MessageService
	 */
	public void processMessage(Message message) {
		if(message != null) {
			queue.add(message);
		}
	}

	@Override
	/**
	 * This method is called by Cron to persist the in-memory data to disk
	 * @see CronCallback
	 */	
	public boolean callback(CronHandler handler) {
		boolean acquired = false;	
		try {
			if(mutex.tryAcquire()) {
				acquired = true;			
				int size = queue.size();
				if(size > maxMemCache) {
					log.info("The size of in-memory messages [" + size + "] is larger than the configured threshold [" + maxMemCache + "]");
				}
				Message msg = null;
				// Peek, then poll only after logger.log succeeds, so a message leaves the queue
				// only once it has been persisted. A failed log ends this run; the message waits for
				// the next one.
				while((msg = queue.peek()) != null) {
					try {
						logger.log(msg, null);
						queue.poll();
					} catch(Exception e) {
						String s = "Error peristing message to disk: " + e.getMessage();
						LogUtil.logWithFrequency(getClass().getName() + "_persist_error", 1000, log, s, e, 4);
						return false;
					}
				}
				// Returns true only when this run drained the queue. It returns false when another
				// run holds the permit, a log fails or an error escapes.
				return true;
			} else {
				LogUtil.logWithFrequency(getClass().getName() + "_in_use", 1000, log, "Already logging data.", 2);
			}
		} catch(Exception e) {
			log.error("Error persisting data logger to disk: " + e.getMessage(), e);
			return false;
		} finally {
			if(acquired) {
				mutex.release();
			}
		}
		return false;
	}

	@Override
	/**
	 * @see XMLMarshallableLogger
	 */
	public DataLogger.DataLoggerFile<XMLMarshallable> log(XMLMarshallable data, Map<String, Object> ctx)
			throws DataLoggerException {
		// Writes straight to the logger, bypassing the queue.
		return logger.log(data, ctx);
	}

	@Override
	/**
	 * @see XMLMarshallableLogger
	 */
	public Iterator<DataLogger.DataLoggerFile<XMLMarshallable>> retrieve()
			throws DataLoggerException {
		return logger.retrieve();
	}

	@Override
	/**
	 * @see XMLMarshallableLogger
	 */
	public DataLogger.DataLoggerFile<XMLMarshallable> remove(String id)
			throws DataLoggerException {
		return logger.remove(id);
	}

	@Override
	/**
	 * @see XMLMarshallableLogger
	 */
	public void removeAll() throws DataLoggerException {
		logger.removeAll();
	}
	
}
