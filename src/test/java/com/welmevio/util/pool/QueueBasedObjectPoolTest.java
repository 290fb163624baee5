/*
 * Tests the pool with a factory that numbers items from 1 and a cap on created objects. Items are
 * borrowed until the cap throws, returned, and borrowed again; with an expiry, objects held too
 * long are recovered by the maintenance run every two seconds. The third test checks that shutting
 * one pool down leaves another pool's maintenance running.
 */
package com.welmevio.util.pool;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** L10 object pool. */
class QueueBasedObjectPoolTest {

	/**
	 * Minimal Poolable whose active flag follows activate and passivate, so the tests can see the
	 * pool's calls.
	 */
	static class Item implements Poolable<Item> {
		final int id;
		boolean active;
		Item(int id) { this.id = id; }
		public Item getPoolObject() { return this; }
		public void passivate() { active = false; }
		public void activate() { active = true; }
		public boolean isActive() { return active; }
		public long getCreation() { return 0; }
		public long getPassivation() { return 0; }
	}

	private static QueueBasedObjectPool<Item> pool(int max, int expireSeconds) {
		// Each pool has its own id counter; validation interval 2 sets the maintenance period that
		// the sleeps below are timed against.
		AtomicInteger ids = new AtomicInteger();
		return new QueueBasedObjectPool.Builder<Item>("t", () -> new Item(ids.incrementAndGet()))
				.setMaxCreated(max).setExpireTime(expireSeconds).setValidationInterval(2).build();
	}

	@Test
	void borrowReuseAndLimit() throws Exception {
		QueueBasedObjectPool<Item> p = pool(2, 0);
		Poolable<Item> a = p.borrowObject();
		assertTrue(a.isActive());
		Poolable<Item> b = p.borrowObject();
		assertNotSame(a, b);
		// Third borrow with a cap of 2 and nothing returned fails with MAX_CREATED_REACHED as its
		// only error.
		ObjectPoolException e = assertThrows(ObjectPoolException.class, p::borrowObject);
		assertEquals(java.util.Set.of(ObjectPoolException.Errors.MAX_CREATED_REACHED), e.getErrors());
		p.returnObject(a);
		assertFalse(a.isActive());
		// The returned item is handed out again instead of a new one.
		assertSame(a, p.borrowObject());
	}

	@Test
	void expiredBorrowIsRecoveredButAReturnedOneOnlyOnce() throws Exception {
		QueueBasedObjectPool<Item> p = pool(2, 1);
		Poolable<Item> kept = p.borrowObject();
		Poolable<Item> given = p.borrowObject();
		p.returnObject(given);
		Thread.sleep(4500); // past the 1 s expiry and a 2 s maintenance run
		p.returnObject(kept); // late return of the recovered object puts nothing back
		// Both objects are available again, the recovered kept and the returned given, each once;
		// a third borrow then hits the cap of 2.
		Poolable<Item> x = p.borrowObject();
		Poolable<Item> y = p.borrowObject();
		assertNotSame(x, y);
		assertTrue((x == kept || y == kept) && (x == given || y == given));
		assertThrows(ObjectPoolException.class, p::borrowObject);
	}

	@Test
	void shutdownOfOnePoolLeavesTheOthersMaintained() throws Exception {
		QueueBasedObjectPool<Item> p = pool(1, 1);
		Poolable<Item> kept = p.borrowObject();
		// A second pool, shut down at once.
		pool(1, 0).shutdown();
		Thread.sleep(4500); // past the 1 s expiry and a 2 s maintenance run
		// kept is recovered after expiry although another pool was shut down in the meantime.
		assertSame(kept, p.borrowObject());
		// A new pool still lends objects after another pool's shutdown.
		assertNotNull(pool(1, 0).borrowObject());
	}
}
