/*
 * Holds a feed's id, title and entries, with entries kept in a time-limited cache keyed by entry
 * id. onInit uses the cache given in configuration or creates a new one. The cache is null until
 * onInit runs, so getEntries and addEntry need initialization first. Changing the id, the title or
 * the entries records the time in update.
 */
package com.welmevio.framework.spec.syndicate;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import net.dramerio.util.CacheUtil;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.InitializableBase;
import net.dramerio.util.ObjectCache;
import net.dramerio.util.cache.ObjectCacheManager;

public class SyndicateFeed
	extends InitializableBase
{
	/**
	 * Evaluates to 600000, and TTL_MAX to 1200000. Both values are passed unchanged to the cache.
	 */
	public final static long 	TTL_DEFAULT = 10 * 60 * 1000L;
	public final static long 	TTL_MAX = 2 * TTL_DEFAULT;

	private String 		id;
	private String 		title;
	private Date   		update;

	private ObjectCache<String, SyndicateEntry> cache = null;

	@Override
	@SuppressWarnings({ "unchecked", "deprecation" })
	public void onInit()
	{
		super.onInit();

		final ConfigurationHelper ch = getConfigurationHelper();

		// use the configured cache, if any.
		cache = (ObjectCache<String, SyndicateEntry>) ch.getObject("cache");

		// if no cache => use default
		if (cache == null)
			cache = (ObjectCache<String, SyndicateEntry>) ObjectCacheManager.getNew("SYNDICATE_FEED", "SYNDICATE_FEED");
	}

	public Collection<SyndicateEntry> getEntries()
	{
		Collection<SyndicateEntry> col;
		
		// Locks the cache itself, matching addEntry. The cast requires getValidValues to return a
		// Set, and callers get a read-only view.
		synchronized (cache)
		{
			col = CacheUtil.getValidValues(cache);
			col = Collections.unmodifiableSet((Set<SyndicateEntry>)col);
		}
		return col;
	}

	public void addEntry(SyndicateEntry entry)
	{
		addEntry(entry, TTL_DEFAULT);
	}

	public void addEntry(SyndicateEntry entry, long ttl)
	{
		if (ttl < 1l)
			ttl = TTL_MAX;  // non-positive ttl falls back to the maximum

		synchronized (cache)
		{
			cache.put(entry.getId(), entry, ttl);
		}

		// Set after the put, so update marks the last successful addition.
		update = new Date();
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
		update = new Date();
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public void setTitle(String title)
	{
		this.title = title;
		update = new Date();
	}

	public Date getUpdate()
	{
		return update;
	}
}
