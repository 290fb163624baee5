/*
 * Tests cron specifications in three ways: parsing and matching the five fields (minute, hour,
 * day, month, weekday) against fixed calendar times, rejecting bad fields, and adding and removing
 * handlers. One test uses the global cron and needs real firings within a time limit. The other
 * uses a separate DummyCron whose internal list is inspected.
 */
package net.dramerio.util.cron;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.dramerio.util.cron.DummyCron.CronException;
import net.dramerio.util.cron.DummyCron.CronSpecification;
import net.dramerio.util.cron.DummyCron.DummyCron;

import org.junit.jupiter.api.Test;

class CronTest
{
	/**
	 * The month is given from 1 to 12 and reduced by one, because GregorianCalendar counts months
	 * from zero.
	 */
	private static Calendar at(int year, int month, int day, int hour, int minute)
	{
		return new GregorianCalendar(year, month - 1, day, hour, minute);
	}

	@Test
	void fiveFieldSpecMatchesItsMinutes() throws Exception
	{
		// 15:05 to 15:07 on weekdays of December
		CronSpecification spec = new CronSpecification("5-7 15 * 12 1-5", null);
		assertTrue(spec.match(at(2026, 12, 17, 15, 6)));   // Thursday
		assertFalse(spec.match(at(2026, 12, 17, 15, 8)));
		assertFalse(spec.match(at(2026, 12, 17, 3, 6)));   // 3 AM, not 15
		// The weekday field 1-5 rejects a Saturday, even though minute, hour and month all match.
		assertFalse(spec.match(at(2026, 12, 19, 15, 6)));  // Saturday
		assertFalse(spec.match(at(2026, 11, 17, 15, 6)));
		assertTrue(new CronSpecification("0,30 * * * *", null).match(at(2026, 1, 4, 0, 30)));
	}

	@Test
	void badSpecsAreRejected()
	{
		// Each of the values 60 and 61 lies outside the minute range 0 to 59, and "x" is not a
		// number, so each spec is refused.
		assertThrows(CronException.class, () -> new CronSpecification("5-60 * * * *", null));
		assertThrows(CronException.class, () -> new CronSpecification("61 * * * *", null));
		assertThrows(CronException.class, () -> new CronSpecification("x * * * *", null));
	}

	@Test
	void atSpecFiresRepeatedlyOnTheGlobalCron() throws Exception
	{
		Cron cron = CronManager.getGlobal();
		CountDownLatch twice = new CountDownLatch(2);
		// Returning true from the callback counts one firing. The latch reaches zero only after
		// two firings.
		CronHandler h = cron.addSpecification("@20", handler -> {
			twice.countDown();
			return true;
		});
		try
		{
			assertTrue(twice.await(5, TimeUnit.SECONDS));
		}
		finally
		{
			// Removing the spec in finally keeps the handler off the global cron even when the
			// wait times out.
			cron.removeSpecification(h);
		}
	}

	@Test
	void removingASpecDropsEveryEqualCopy() throws Exception
	{
		DummyCron cron = new DummyCron();
		CronCallback cb = handler -> true;
		CronHandler first = cron.addSpecification("0 * * * *", cb);
		cron.addSpecification("0 * * * *", cb);
		cron.removeSpecification(first);
		// The spec list is reached by reflection. An empty list shows that one removal dropped
		// both copies added with the same spec and callback.
		var f = DummyCron.class.getDeclaredField("cr_");
		f.setAccessible(true);
		Object list = f.get(cron);
		var m = list.getClass().getDeclaredMethod("getSpecs");
		m.setAccessible(true);
		assertTrue(((List<?>) m.invoke(list)).isEmpty());
	}
}
