/*
 * Starts the framework's services and sends messages through the MessageProcessorService, which
 * must be a FilterMessageService routing each type onward: info messages reach the data logger, OK
 * and data-source messages the method publisher, and exception messages both. The data logger
 * writes on a cron schedule, so a helper polls its stored files until the text shows up, and each
 * found file is removed afterwards. A separate logger configured by hand checks that a message
 * which cannot be marshalled neither hangs the logger's run nor lets it succeed, on two runs in a
 * row.
 */
package com.welmevio.impl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.welmevio.framework.spec.DataLogger.DataLoggerFile;
import com.welmevio.framework.spec.XMLMarshallableLogger;

import net.dramerio.framework.message.DataSourceMessage;
import net.dramerio.framework.message.ExceptionMessage;
import net.dramerio.framework.message.InfoMessage;
import net.dramerio.framework.message.Message;
import net.dramerio.framework.message.MessageService;
import net.dramerio.framework.message.OKMessage;
import net.dramerio.framework.service.ServiceManager;
import net.dramerio.util.xmap.XMLMarshallable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J5: the shipped MessageProcessorService routes each message type to its processor.
 */
class MessageChainTest
{
	private static MessageService processor;
	private static MethodPublisherService publisher;
	private static DataLoggerMessageService dataLogger;

	@BeforeAll
	static void start()
	{
		ServiceManager sm = ServiceManager.getGlobal();
		// The global manager is shared, so services are started only when not already running;
		// stop at the end stops them either way.
		if (!sm.servicesRunning())
			sm.startServices();
		processor = (MessageService) sm.getService("MessageProcessorService");
		publisher = (MethodPublisherService) sm.getService("MethodPublisherService");
		dataLogger = (DataLoggerMessageService) sm.getService("DataLoggerMessageService");
	}

	@AfterAll
	static void stop()
	{
		ServiceManager.getGlobal().stopServices();
	}

	/** Waits for the data logger's cron flush and returns the logged file holding text. */
	private static DataLoggerFile<XMLMarshallable> loggedFile(String text) throws Exception
	{
		// Polls up to 50 times, 200 ms apart, about 10 seconds in all, then returns null so the
		// caller's assertion fails.
		for (int i = 0; i < 50; i++)
		{
			for (Iterator<DataLoggerFile<XMLMarshallable>> it = dataLogger.retrieve(); it.hasNext();)
			{
				DataLoggerFile<XMLMarshallable> f = it.next();
				// Null entries from the iterator are skipped; a file matches when the "message"
				// field of its data's map equals the text.
				if (f != null && text.equals(f.getData().toXMap().get("message")))
					return f;
			}
			Thread.sleep(200);
		}
		return null;
	}

	private static String published()
	{
		// Takes the publisher's latest message as an OKMessage and returns its msg text, which
		// holds the published message as XML.
		return ((OKMessage) publisher.retrieveMessageAsString()).getMsg();
	}

	@Test
	void eachRoutedTypeReachesItsProcessor() throws Exception
	{
		assertTrue(processor instanceof FilterMessageService);

		processor.processMessage(new InfoMessage("info to disk"));
		DataLoggerFile<XMLMarshallable> f = loggedFile("info to disk");
		assertTrue(f != null && f.getData() instanceof InfoMessage);
		// Removing the logged file keeps later lookups by text from finding it again.
		dataLogger.remove(f.getId());

		OKMessage ok = new OKMessage();
		ok.setMsg("ok to publisher");
		processor.processMessage(ok);
		assertTrue(published().contains("<msg>ok to publisher</msg>"));

		DataSourceMessage ds = new DataSourceMessage();
		ds.setStreamName("via aliases processor");
		ds.setInternal(new ByteArrayInputStream("data".getBytes(StandardCharsets.UTF_8)));
		processor.processMessage(ds);
		assertTrue(published().contains("<streamName>via aliases processor</streamName>"));

		// The exception message must appear at the publisher and in the data logger, checked in
		// turn.
		processor.processMessage(new ExceptionMessage("forked", new RuntimeException("forked")));
		assertTrue(published().contains("<message>forked</message>"));
		f = loggedFile("forked");
		assertTrue(f != null && f.getData() instanceof ExceptionMessage);
		dataLogger.remove(f.getId());
	}

	@Test
	void dataLoggerKeepsAMessageWhoseLogFailsAndEndsTheRun(@TempDir Path dir)
	{
		// A fresh logger outside the service manager, writing into the temporary directory.
		DataLoggerMessageService logger = new DataLoggerMessageService();
		Map<String, Object> loggerConf = new HashMap<String, Object>();
		loggerConf.put("class", "com.welmevio.framework.impl.logger.DiskBasedXMLMarshallableLogger");
		loggerConf.put("loggerDir", dir.toString());
		Map<String, Object> conf = new HashMap<String, Object>();
		conf.put("logger", loggerConf);
		conf.put("cronSpec", "stop");
		logger.setProperties(conf);
		// onInit comes after setProperties, so the logger is configured before it initializes.
		logger.onInit();
		// toXMap throws, so logging this message must fail.
		Message bad = new InfoMessage("bad")
		{
			public Map toXMap()
			{
				throw new IllegalStateException("cannot marshal");
			}
		};
		logger.processMessage(bad);
		// Each callback runs one log pass; a hang fails after 5 seconds and the pass must return
		// false. The second call shows the failed message is kept and fails again instead of
		// blocking the run.
		assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(5), () -> logger.callback(null)));
		assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(5), () -> logger.callback(null)));
	}
}
