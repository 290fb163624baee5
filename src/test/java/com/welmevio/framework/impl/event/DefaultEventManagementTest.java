/*
 * Tests event management both through the global EventManager and on private instances built with
 * setProperties and onInit. Each test queues SystemEvents synchronously or asynchronously and
 * checks delivery: a configured dummy action printing to standard output, a listener filtered by
 * an EqualsX condition, many producers against a small queue, a wake-up race in the dispatcher
 * thread, and listener churn during synchronous dispatch. Asynchronous results are polled with
 * waitFor rather than awaited.
 */
package com.welmevio.framework.impl.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welmevio.framework.impl.aliasescond.EqualsX;
import com.welmevio.framework.spec.event.EventBase;
import com.welmevio.framework.spec.event.EventListener;
import com.welmevio.framework.spec.event.EventManagement;
import com.welmevio.framework.spec.event.EventManager;
import com.welmevio.framework.spec.event.SystemEvent;
import com.welmevio.util.EventUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

class DefaultEventManagementTest
{
	@Test
	void queuedSystemErrorRunsItsMappedDummyAction() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Standard output is swapped for an autoflushing buffer so the action's printout can be
		// matched; the finally puts it back even if waiting fails.
		System.setOut(new PrintStream(buf, true));
		try {
			EventBase e = EventUtil.createEvent(SystemEvent.class, SystemEvent.SystemEventType.SYSTEM_ERROR);
			EventManager.getGlobal().getEventManagement().queueEvent(e, EventUtil.RUNTIME_ASYNCH);
			// The event is handled on another thread, so the test polls for up to about five
			// seconds before asserting.
			waitFor(() -> buf.toString().contains("Executing dummy actuator action! Param1: SYSTEM_ERROR"));
		} finally {
			System.setOut(out);
		}
		assertTrue(buf.toString().contains("Executing dummy actuator action! Param1: SYSTEM_ERROR. Param2: event received"));
	}

	@Test
	void listenerWhoseConditionDoesNotMatchGetsNothing() throws Exception
	{
		EventManagement em = EventManager.getGlobal().getEventManagement();
		List<String> got = new CopyOnWriteArrayList<>();
		EqualsX c = new EqualsX();
		// The condition passes only events whose contextId equals "wanted".
		c.fromXMap(Map.of("key", "contextId", "value", "wanted"));
		em.addListener(new EventListener()
		{
			public void notify(EventBase event)
			{
				got.add(event.getContextId());
			}

			public void shutdown()
			{
			}
		}, SystemEvent.SystemEventType.SYSTEM_HW_OTHER_ERROR, c);
		// The non-matching event is queued first, so if got ends up holding only "wanted", "other"
		// was dropped by the condition.
		for (String ctx : new String[] { "other", "wanted" }) {
			EventBaseSupport e = (EventBaseSupport) EventUtil.createEvent(SystemEvent.class, SystemEvent.SystemEventType.SYSTEM_HW_OTHER_ERROR);
			e.setContextId(ctx);
			em.queueEvent(e, EventUtil.RUNTIME_ASYNCH);
		}
		waitFor(() -> !got.isEmpty());
		assertEquals(List.of("wanted"), got);
	}

	@Test
	void producersEvictingFromAFullQueueWhileTheDispatcherDrainsItDoNotHang() throws Exception
	{
		DefaultEventManagement em = new DefaultEventManagement();
		// A queue of 256 fed by four producers of 20000 events each overflows many times, so
		// producers must push out entries while the dispatcher drains.
		em.setProperties(new HashMap<>(Map.of("maxQueueSize", "256", "writePeriod", "0", "cronSpec", "")));
		em.onInit();
		EventBase e = EventUtil.createEvent(SystemEvent.class, SystemEvent.SystemEventType.SYSTEM_10MINUTE_TIMER);
		Thread[] producers = new Thread[4];
		for (int k = 0; k < producers.length; k++) {
			producers[k] = new Thread(() -> {
				for (int i = 0; i < 20000; i++)
					em.queueEvent(e, EventUtil.RUNTIME_ALWAYS_ASYNCH);
			});
			// Daemon producers cannot keep the JVM running if one of them does hang.
			producers[k].setDaemon(true);
			producers[k].start();
		}
		for (Thread t : producers) {
			// Each producer gets ten seconds; one still alive after that counts as hung.
			t.join(10000);
			assertFalse(t.isAlive());
		}
		em.shutdown();
	}

	@Test
	void eventQueuedBetweenTheDispatchersEmptyCheckAndItsWaitIsStillDispatched() throws Exception
	{
		DefaultEventManagement em = new DefaultEventManagement();
		em.setProperties(new HashMap<>(Map.of("cronSpec", "")));
		em.onInit();
		// Reflection reaches the private queue and dispatcher thread so the test can hold the
		// queue's monitor itself.
		Field qf = DefaultEventManagement.class.getDeclaredField("asynchQueue");
		Field df = DefaultEventManagement.class.getDeclaredField("dispatcher");
		qf.setAccessible(true);
		df.setAccessible(true);
		Queue<?> q = (Queue<?>) qf.get(em);
		EventBase e = EventUtil.createEvent(SystemEvent.class, SystemEvent.SystemEventType.SYSTEM_10MINUTE_TIMER);
		em.queueEvent(e, EventUtil.RUNTIME_ALWAYS_ASYNCH);
		Thread dispatcher = (Thread) df.get(em);
		// Once the first event is drained, the dispatcher goes back to the queue.
		waitFor(q::isEmpty);
		synchronized (q) {
			// The dispatcher found the queue empty and now waits for this monitor
			waitFor(() -> dispatcher.getState() == Thread.State.BLOCKED);
			em.queueEvent(e, EventUtil.RUNTIME_ALWAYS_ASYNCH);
		}
		waitFor(q::isEmpty);
		// After up to five seconds the second event must be gone too.
		assertTrue(q.isEmpty());
		em.shutdown();
	}

	@Test
	void eventsDispatchedWhileAnotherListenerIsAddedAndRemovedAreAllDelivered() throws Exception
	{
		EventManagement em = EventManager.getGlobal().getEventManagement();
		class Counter implements EventListener
		{
			final AtomicInteger got = new AtomicInteger();

			public void notify(EventBase event)
			{
				got.incrementAndGet();
			}

			public void shutdown()
			{
			}
		}
		Counter counter = new Counter(), other = new Counter();
		// Only counter listens to the 5-minute event; other is added for a different type and
		// removed in a loop on a second thread.
		em.addListener(counter, SystemEvent.SystemEventType.SYSTEM_5MINUTE_TIMER);
		AtomicBoolean stop = new AtomicBoolean();
		Thread churn = new Thread(() -> {
			while (!stop.get()) {
				em.addListener(other, SystemEvent.SystemEventType.SYSTEM_30MINUTE_TIMER);
				em.removeListener(other);
			}
		});
		churn.start();
		EventBase e = EventUtil.createEvent(SystemEvent.class, SystemEvent.SystemEventType.SYSTEM_5MINUTE_TIMER);
		// The count is read right after the loop with no waiting, so RUNTIME_SYNCH delivery must
		// finish inside queueEvent, and all 100000 events must arrive despite the listener changes
		// running alongside.
		for (int i = 0; i < 100000; i++)
			em.queueEvent(e, EventUtil.RUNTIME_SYNCH);
		stop.set(true);
		churn.join();
		// Removing counter keeps later tests on the global manager from feeding it.
		em.removeListener(counter);
		assertEquals(100000, counter.got.get());
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// Polls every 50 ms for at most 100 rounds, about five seconds, and returns quietly on
		// timeout so the caller's assertion reports the failure.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
			Thread.sleep(50);
	}
}
