/*
 * Estimates a percentile of a stream of float measures with a PSquare estimator, after skipping a
 * set number of leading measures. hit either uses up one skip or feeds the estimator and counts
 * the measure in total. clear resets total and the estimator but does not restore the skip count.
 */
package com.welmevio.util;

import com.welmevio.util.math.PSquare;

public final class P2Percentile
{
	long total = 0;
	PSquare psquare;
	private int discardFirstEntries;
	
	private P2Percentile(final float percentile, int discardFirstEntries)
	{
		psquare = new PSquare(percentile);
		this.discardFirstEntries = discardFirstEntries;
	}
	
	
	public static P2Percentile getP2Percentile(final float percentil)
	{
		return getP2Percentile(percentil, 0);
	}
	
	public static P2Percentile getP2Percentile(final float percentil, int discardFirstEntries)
	{
	    return new P2Percentile(percentil, discardFirstEntries);
	}

  public void clear()
  {
    total = 0;
    psquare.clear();
  }

  

	public void hit(float measure)
  {
	  if (discardFirstEntries <= 0) {
	    psquare.accept(measure);
	    total++;  
	  } else {
	    discardFirstEntries--;
	  }
  }
	
  public long getTotal() {
    return total;
  }	
	
	public float getPercentilValue()
	{
	  return (float)psquare.getPValue();
	}

  public static void main(String[] args)
{
}

}
