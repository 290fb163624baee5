/*
 * Turns a feed into a string representation.
 */
package com.welmevio.framework.spec.syndicate;

public interface SyndicateFormatter
{
	public String serialize(SyndicateFeed feed);
}
