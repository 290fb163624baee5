/*
 * Publishes a feed; implementations are looked up by id.
 */
package com.welmevio.framework.spec.syndicate;

public interface SyndicatePoster
{
	public void post(SyndicateFeed feed);
}
