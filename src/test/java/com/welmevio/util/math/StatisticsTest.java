/*
 * Feeds the numbers 1 to 101 into several accumulators and checks the results against
 * hand-computed values, then checks median filtering, rounding and two MathUtil helpers.
 */
package com.welmevio.util.math;

import static org.junit.jupiter.api.Assertions.*;

import com.welmevio.util.DataSet;
import com.welmevio.util.MathUtil;
import com.welmevio.util.P2Percentile;
import com.welmevio.util.ThroughputX;

import org.junit.jupiter.api.Test;

/** L5 statistics. */
class StatisticsTest {

	@Test
	void statisticsOfASeries() {
		ThroughputX t = ThroughputX.getThroughput(2000);
		t.hit(10);
		assertEquals(10, t.getTotal());
		// 10 hits against 2000 give 5.0, the total divided by 2000/1000.
		assertEquals(5.0, t.getThroughput(), 0.001);
		P2Percentile p = P2Percentile.getP2Percentile(0.5f, 2);
		MeasureStats ms = MeasureStats.getStats();
		DataSet ds = new DataSet();
		SimpleLinearRegression r = new SimpleLinearRegression();
		for (int i = 1; i <= 101; i++) {
			p.hit(i);
			ms.addMeasure(i);
			ds.addSample(i);
			r.addData(i, 2 * i + 1);
		}
		// After 101 hits the percentile reports a total of 99 and a median within 1 of 52.
		assertEquals(99, p.getTotal());
		assertEquals(52, p.getPercentilValue(), 1.0);
		assertEquals(1, ms.getMin());
		assertEquals(101, ms.getMax());
		// The mean of 1 to 101 is 51 and its range 100; points on y = 2x + 1 give slope 2 and
		// intercept 1.
		assertEquals(51, ms.getAvg(), 1e-9);
		assertEquals(51, ds.getMean(), 1e-9);
		assertEquals(100, ds.getDynamicRange(), 1e-9);
		assertEquals(2, r.getSlope(), 1e-9);
		assertEquals(1, r.getInterceptor(), 1e-9);
		MedianFilter f = new MedianFilter(3);
		// Trace with window 3: the first sample yields NaN, and once 1, 100 and 3 are in, the
		// median is 3.
		assertTrue(Double.isNaN(f.realTimeFilter(1)));
		f.realTimeFilter(100);
		assertEquals(3, f.realTimeFilter(3));
		// The inner windows (1, 90, 2) and (90, 2, 3) give 2 and 3, and the ends keep 1 and 3; an
		// input shorter than the window comes back as it was.
		assertArrayEquals(new double[] {1, 2, 3, 3}, f.filter(new double[] {1, 90, 2, 3}));
		assertArrayEquals(new double[] {1, 2}, new MedianFilter(5).filter(new double[] {1, 2}));
		assertEquals(6, MathUtil.gcd(12, 18));
		assertEquals(1024, MathUtil.findNextPositivePowerOfTwo(1000));
	}

	@Test
	void roundTwoDecimalsRoundsNegativeValuesToTheNearest() {
		// -2.347 must round to -2.35, not -2.34.
		assertEquals(-2.35, MathUtil.roundTwoDecimals(-2.347), 0);
	}

	@Test
	void medianFilterRejectsEvenWindows() {
		assertThrows(IllegalArgumentException.class, () -> new MedianFilter(4));
	}
}
