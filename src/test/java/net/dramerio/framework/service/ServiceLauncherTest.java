/*
 * Starts the whole program once through ServiceLauncher.main and checks it from outside: services
 * running, messages over TCP and UDP port 8121 reaching the processor, a synchronous datagram
 * answered, the scheduler, and the event manager's cron timer. Standard output is copied into a
 * buffer so a message's arrival shows in the printed output, which logged polls. All tests share
 * the one started program, so stopping and restarting the scheduler in one test affects the state
 * the others see; services stop and stdout is restored after all tests.
 */
package net.dramerio.framework.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import com.welmevio.framework.spec.event.EventBase;
import com.welmevio.framework.spec.event.EventListener;
import com.welmevio.framework.spec.event.EventManager;
import com.welmevio.framework.spec.event.SystemEvent;
import com.welmevio.util.MessageUtil;

import net.dramerio.framework.message.AbstractMessage;
import net.dramerio.framework.message.Message;
import net.dramerio.framework.message.MessageManager;
import net.dramerio.framework.message.OKMessage;
import net.dramerio.framework.message.SynchMessage;
import net.dramerio.framework.service.services.SchedulerService;
import net.dramerio.framework.service.services.SchedulerServiceCallback;
import net.dramerio.framework.services.scheduler.SchedulerManager;
import net.dramerio.impl.services.IncomingUDPMessageService;
import net.dramerio.util.cron.CronManager;
import net.dramerio.util.cron.DummyCron.CronSpecification;
import net.dramerio.util.cron.DummyCron.DummyCron;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The program as ServiceLauncher starts it with the shipped META-INF/aliases.xml.
 */
class ServiceLauncherTest
{
	/**
	 * Real stdout, kept to restore it and to pass each byte on.
	 */
	private static final PrintStream stdout = System.out;
	/**
	 * Guarded by its own monitor, since writing threads and logged touch it at the same time.
	 */
	private static final ByteArrayOutputStream captured = new ByteArrayOutputStream();

	@BeforeAll
	static void start()
	{
		// Each byte goes both to the buffer and to the real stdout, so output stays visible while
		// captured.
		System.setOut(new PrintStream(new OutputStream()
		{
			public void write(int b)
			{
				synchronized (captured)
				{
					captured.write(b);
				}
				stdout.write(b);
			}
		}, true));
		// Runs once for the whole class, with no arguments.
		ServiceLauncher.main(new String[0]);
	}

	@AfterAll
	static void stop()
	{
		// Services stop before stdout is restored, so their last output is still captured.
		ServiceManager.getGlobal().stopServices();
		System.setOut(stdout);
	}

	/**
	 * Polls up to 50 times, 100 ms apart, so about 5 seconds, for the text in the captured output;
	 * returns false when it never appears.
	 */
	private static boolean logged(String text) throws InterruptedException
	{
		for (int i = 0; i < 50; i++)
		{
			synchronized (captured)
			{
				// The whole buffer is decoded as UTF-8 and scanned on each poll.
				if (captured.toString(StandardCharsets.UTF_8).contains(text))
					return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	@Test
	void startsTheShippedServicesAndStopsThem()
	{
		ServiceManager sm = ServiceManager.getGlobal();
		assertTrue(sm.servicesRunning());
		assertTrue(CronManager.getGlobal().isRunning());
		for (String name : new String[] { "Scheduler", "MessageProcessorService", "IncomingTCPMessageService", "IncomingUDPMessageService" })
			assertTrue(sm.getService(name).isRunning(), name);
		// An unknown service name gives null.
		assertNull(sm.getService("NoSuchService"));
	}

	@Test
	void framedMessageOverTcpReachesTheProcessor() throws Exception
	{
		String xml = "<m><type>error</type><ts>1</ts><message>over tcp</message></m>";
		try (Socket s = new Socket("127.0.0.1", 8121))
		{
			// Frame is the length as ten zero-padded digits, then the XML: this 62-character body
			// goes out as "0000000062" followed by it. US-ASCII keeps characters and bytes equal
			// in count.
			s.getOutputStream().write(String.format("%010d%s", xml.length(), xml).getBytes(StandardCharsets.US_ASCII));
			s.getOutputStream().flush();
			assertTrue(logged("<message>over tcp</message>"));
		}
	}

	@Test
	void datagramReachesTheProcessor() throws Exception
	{
		// The datagram carries the fields with no wrapping element, unlike the TCP frame.
		byte[] b = "<type>error</type><ts>2</ts><message>over udp</message>".getBytes(StandardCharsets.US_ASCII);
		try (DatagramSocket ds = new DatagramSocket())
		{
			ds.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), 8121));
		}
		assertTrue(logged("<message>over udp</message>"));
	}

	/** A synchronous message, registered as type "ping" in the test aliases. */
	public static class Ping extends AbstractMessage implements SynchMessage
	{
		public Ping()
		{
			super("ping");
		}
	}

	@Test
	void synchronousDatagramGetsItsReply() throws Exception
	{
		// A separate UDP service, not the launched one, whose synchronous handler always replies
		// with an OK message "pong".
		IncomingUDPMessageService udp = new IncomingUDPMessageService()
		{
			public Message processMessageSynchronous(Message message)
			{
				return MessageUtil.prepareOKMessage("pong");
			}
		};
		int port;
		// A free port is found by opening and closing a socket; the service binds to it
		// afterwards.
		try (DatagramSocket free = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
		{
			port = free.getLocalPort();
		}
		try (DatagramSocket ds = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
		{
			// The service gets only the port, then onInit before start.
			udp.setProperties(new HashMap<>(Map.of("port", "" + port)));
			udp.onInit();
			udp.start();
			// Type ping is the synchronous Ping, so the service answers with
			// processMessageSynchronous's result.
			byte[] b = "<type>ping</type><ts>3</ts>".getBytes(StandardCharsets.US_ASCII);
			ds.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), port));
			// receive waits at most 5 s, after which SocketTimeoutException fails the test.
			ds.setSoTimeout(5000);
			DatagramPacket reply = new DatagramPacket(new byte[1024], 1024);
			ds.receive(reply);
			// Only the received length of the buffer is parsed.
			OKMessage ok = (OKMessage) MessageManager.getMessageMarshalling().fromXMapByte(reply.getData(), reply.getLength());
			assertEquals("pong", ok.getMsg());
		}
		finally
		{
			// Stopped even when the reply never comes.
			udp.stop();
		}
	}

	@Test
	void schedulerRunsOneShotAndFixedRateTasks() throws Exception
	{
		SchedulerService scheduler = SchedulerManager.getGlobal();
		// SchedulerManager's global scheduler is the same object as the launched "Scheduler"
		// service.
		assertSame(ServiceManager.getGlobal().getService("Scheduler"), scheduler);
		// A one-shot task after 10 ms; the future yields the callable's result.
		assertEquals("done", scheduler.scheduleTask(() -> "done", 10, TimeUnit.MILLISECONDS).get(5, TimeUnit.SECONDS));
		CountDownLatch three = new CountDownLatch(3);
		// Initial delay 0 and period 20 ms; the latch reaches zero after three callbacks.
		ScheduledFuture<?> f = scheduler.scheduleTaskAtFixedRate(new SchedulerServiceCallback()
		{
			public String getName()
			{
				return "repeat";
			}

			public boolean callback()
			{
				three.countDown();
				return true;
			}
		}, 0, 20, TimeUnit.MILLISECONDS);
		assertTrue(three.await(5, TimeUnit.SECONDS));
		f.cancel(false);
		// After cancel the future must not be done without also being cancelled.
		assertFalse(f.isDone() && !f.isCancelled());
	}

	@Test
	void schedulerRunsOneShotAfterStopAndStart() throws Exception
	{
		SchedulerService scheduler = SchedulerManager.getGlobal();
		// Stop and start on the shared scheduler; a one-shot task must still complete afterwards.
		scheduler.stop();
		scheduler.start();
		assertEquals("again", scheduler.scheduleTask(() -> "again", 10, TimeUnit.MILLISECONDS).get(5, TimeUnit.SECONDS));
	}

	@Test
	void startRegistersTheEventManagerTimerWithTheCron() throws Exception
	{
		// the cron's specification list, read before anything here touches EventManager
		var f = DummyCron.class.getDeclaredField("cr_");
		// The field and the getSpecs method are private, so reflection opens them.
		f.setAccessible(true);
		Object list = f.get(CronManager.getGlobal());
		var m = list.getClass().getDeclaredMethod("getSpecs");
		m.setAccessible(true);
		// Takes the first specification whose object is an EventManager; orElseThrow fails the
		// test when none was registered at start.
		CronSpecification spec = ((List<CronSpecification>) m.invoke(list)).stream().filter(s -> s.getObject() instanceof EventManager).findFirst().orElseThrow();
		CountDownLatch called = new CountDownLatch(1);
		EventManager.getGlobal().getEventManagement().addListener(new EventListener()
		{
			public void notify(EventBase event)
			{
				called.countDown();
			}

			public void shutdown()
			{
			}
		}, SystemEvent.SystemEventType.SYSTEM_1MINUTE_TIMER);
		((EventManager) spec.getObject()).callback(spec);
		// Calling the cron callback by hand must deliver a SYSTEM_1MINUTE_TIMER event within 5 s
		// instead of waiting for the timer.
		assertTrue(called.await(5, TimeUnit.SECONDS));
	}
}
