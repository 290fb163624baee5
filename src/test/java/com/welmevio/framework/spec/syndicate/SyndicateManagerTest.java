/*
 * Checks that a feed from the global SyndicateManager keeps one entry per id: adding an entry
 * whose id already exists, here at position 0, replaces that entry's title and content instead of
 * growing the feed, and the feed records an update value.
 */
package com.welmevio.framework.spec.syndicate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

class SyndicateManagerTest
{
	@Test
	void feedKeepsItsEntriesByIdInTheShippedFeed()
	{
		SyndicateManager sm = SyndicateManager.getGlobal();
		SyndicateFeed feed = sm.createFeed("alerts", "Alerts");
		feed.addEntry(sm.createEntry("1", "disk", "disk full"));
		feed.addEntry(sm.createEntry("2", "cpu", "cpu high"));
		// Same id "1" as the first entry; the size of 2 asserted below shows it replaces rather
		// than appends.
		feed.addEntry(sm.createEntry("1", "disk", "disk ok"), 0);
		assertEquals("Alerts", feed.getTitle());
		assertEquals(2, feed.getEntries().size());
		assertNotNull(feed.getUpdate());
		SyndicateEntry e = feed.getEntries().stream().filter(x -> "1".equals(x.getId())).findFirst().get();
		assertEquals("disk" + "disk ok", e.getTitle() + e.getContent());
	}
}
