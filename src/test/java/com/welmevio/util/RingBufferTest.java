/*
 * Checks the fixed-size buffers, the time-limited queue, the timestamp-keyed map and the compound
 * iterators. The tests cover which entries survive once capacity or lifetime runs out, how entries
 * are indexed, and how iteration and removal move from one inner iterator to the next.
 */
package com.welmevio.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

/** L4 ring buffers and queues. */
class RingBufferTest {

	@Test
	void buffersKeepTheNewestEntries() {
		CyclicArray<Integer> a = new CyclicArray<>(4);
		CyclicBuffer<Integer> b = new CyclicBuffer<>(3);
		for (int i = 1; i <= 5; i++) {
			a.add(i);
			b.add(i);
		}
		// With capacity 4, five adds leave 2..5; index 0 is the newest, and negative indexes go
		// back in time.
		assertEquals(5, a.get(0));
		assertEquals(2, a.get(-3));
		// Index -4 would be a fifth entry, beyond the capacity.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> a.get(-4));
		// The buffer of 3 holds 3, 4 and 5, and poll takes the oldest.
		assertEquals(3, b.poll());
		assertEquals(2, b.size());
		HistoryTree<String> h = new HistoryTree<>(8);
		h.add("a", 1000L);
		h.add("b", 2000L);
		h.add("c", 3000L);
		// 2500 falls between b's 2000 and c's 3000 and gives b.
		assertEquals("b", h.get(2500L));
		// The range 900..3100 covers all three timestamps.
		assertEquals(3, h.get(900L, 3100L).size());
		LimitedTsMap<String> m = new LimitedTsMap<>(2, false);
		m.put(1L, "x");
		m.put(2L, "y");
		m.put(3L, "z");
		assertEquals(2, m.size());
		// With two entries kept, key 1 is dropped; the first entry is the one with the highest
		// key, 3.
		assertEquals("z", m.firstEntry().getValue());
		assertNull(m.get(1L));
		CompoundIterator ci = new CompoundIterator();
		ci.addIterator(List.of(1).iterator());
		ci.addIterator(List.of(2).iterator());
		assertEquals(List.of(1, 2), toList(ci));
	}

	@Test
	void timeLimitedQueueDropsExpiredItems() throws Exception {
		// Lifetime 30 and at most 2 items, so a third add is refused.
		TimeLimitedQueue<String> q = new TimeLimitedQueue<>(30, 2);
		q.add("old");
		q.add("older");
		assertFalse(q.add("full"));
		Thread.sleep(50);
		// Added after the first two expired, with its own lifetime of 10 000.
		q.add("new", 10_000);
		assertEquals("new", q.poll());
		assertNull(q.poll());
	}

	@Test
	void timeLimitedQueueDropsAnyNumberOfExpiredHeads() throws Exception {
		// With a lifetime of 1, every item has expired after the 20 ms sleep.
		TimeLimitedQueue<Integer> q = new TimeLimitedQueue<>(1);
		for (int i = 0; i < 100_000; i++) {
			q.add(i);
		}
		Thread.sleep(20);
		// All 100 000 expired heads are dropped in one call, leaving nothing.
		assertNull(q.poll());
		for (int i = 0; i < 100_000; i++) {
			q.add(i);
		}
		Thread.sleep(20);
		java.io.PrintStream out = System.out; // peek prints each item it drops
		System.setOut(new java.io.PrintStream(java.io.OutputStream.nullOutputStream()));
		try {
			assertNull(q.peek());
		} finally {
			System.setOut(out);
		}
	}

	@Test
	void entriesSurviveExpandWaitAndUpdate() throws Exception {
		CyclicArrayByte a = new CyclicArrayByte(4);
		for (int i = 1; i <= 5; i++) {
			a.add((byte) i);
		}
		// expand keeps the entries, which come back newest first.
		a.expand();
		assertArrayEquals(new byte[] {5, 4, 3, 2}, a.get(0, 4));
		TimeLimitedQueue<String> q = new TimeLimitedQueue<>(30);
		q.add("f", 10_000);
		Thread.sleep(60);
		// The item's own lifetime wins over the queue's 30, so it is still there after 60 ms.
		assertEquals("f", q.poll());
		LimitedTsMap<String> m = new LimitedTsMap<>(3, false);
		m.put(30L, "a");
		m.put(40L, "b");
		m.put(50L, "c");
		// Putting an existing key replaces its value and evicts nothing, so key 30 stays.
		m.put(50L, "d");
		assertEquals(java.util.Set.of(30L, 40L, 50L), m.keySet());
	}

	@Test
	void compoundIteratorXSkipsAnyRunOfEmptyIterators() {
		Iterator<Integer> empty = Collections.emptyIterator();
		List<Iterator<Integer>> its = Arrays.asList(List.of(1).iterator(), Collections.<Integer>emptyIterator(),
				Collections.<Integer>emptyIterator(), empty, List.of(2, 3).iterator());
		// Three empty inner iterators in a row are passed over.
		assertEquals(List.of(1, 2, 3), toList(new CompoundIteratorX<>(its.iterator())));
	}

	@Test
	void compoundIteratorsRemoveTheLastElementOfAnInnerIterator() {
		List<Integer> a = new java.util.ArrayList<>(List.of(1));
		List<Integer> b = new java.util.ArrayList<>(List.of(2));
		CompoundIterator ci = new CompoundIterator();
		ci.addIterator(a.iterator());
		ci.addIterator(b.iterator());
		assertEquals(1, ci.next());
		// remove acts on a, the iterator that gave 1, even though a is now exhausted.
		ci.remove();
		assertEquals(List.of(), a);
		assertEquals(List.of(2), b);
		// This variant takes its inner iterators from an iterator.
		CompoundIteratorX<Integer> cx = new CompoundIteratorX<>(List.of(b.iterator(), a.iterator()).iterator());
		assertEquals(2, cx.next());
		cx.remove();
		assertEquals(List.of(), b);
	}

	private static List<Object> toList(Iterator<?> it) {
		List<Object> l = new java.util.ArrayList<>();
		it.forEachRemaining(l::add);
		return l;
	}
}
