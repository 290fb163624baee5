/*
 * Calls Target's methods by name through ThreadedExecutorUtil.execute and checks the result
 * object: a return value on success, an error flag holding a TimeoutException when the call
 * outlasts its limit, and null when there is no target.
 */
package com.welmevio.util.concurrent;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

/** L18 reflective call with a timeout. */
class ThreadedExecutorUtilTest {

	public static class Target {
		public String echo(String s) { return s + s; }
		/**
		 * Takes Long, not long, matching the boxed 5000L passed in the argument array.
		 */
		public String slow(Long ms) throws InterruptedException { Thread.sleep(ms); return "late"; }
	}

	@Test
	void callsReturnOrTimeOut() {
		ThreadedExecutor.ExecutionResult ok = ThreadedExecutorUtil.execute(new Target(), "echo", new Object[] {"ab"}, 2000);
		assertFalse(ok.getError());
		assertEquals("abab", ok.getRetValue());
		// slow sleeps 5000 ms against a 100 ms limit, so the result must carry a TimeoutException.
		ThreadedExecutor.ExecutionResult late = ThreadedExecutorUtil.execute(new Target(), "slow", new Object[] {5000L}, 100);
		assertTrue(late.getError());
		assertInstanceOf(TimeoutException.class, late.getThrowable());
		assertNull(ThreadedExecutorUtil.execute(null, "echo", new Object[] {"x"}, 100));
	}
}
