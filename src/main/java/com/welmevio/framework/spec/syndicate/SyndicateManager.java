/*
 * Creates feeds and entries and hands out formatters and posters by id. onInit reads poster and
 * formatter definitions from configuration into maps keyed by their "id" value. getFormatterForId
 * and getPosterForId build an instance from that definition through the ClassFactoryManager on
 * first request and cache it. An id with no definition yields null.
 */
package com.welmevio.framework.spec.syndicate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dramerio.util.ClassFactoryManager;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.InitializableBase;

public class SyndicateManager
	extends InitializableBase
{
	/**
	 * Obtained from the factory when the class loads, so "SYNDICATE_MANAGER" must be resolvable by
	 * then.
	 */
	private static SyndicateManager _global = (SyndicateManager) ClassFactoryManager.getGlobal().getInstance("SYNDICATE_MANAGER");
	
	public static SyndicateManager getGlobal()
	{
		return _global;
	}
	
	private Map<String, SyndicatePoster> posters = new HashMap<String, SyndicatePoster>();
	/**
	 * Raw configuration maps per poster id, kept until the first getPosterForId for that id builds
	 * the instance.
	 */
	private Map<String, Map> postersClasses = new HashMap<String, Map>();
	private Map<String, SyndicateFormatter> formatters = new HashMap<String, SyndicateFormatter>();
	private Map<String, Map> formattersClasses = new HashMap<String, Map>();
	
	@SuppressWarnings("unchecked")
	@Override
	public void onInit()
	{
		super.onInit();
		
		final ConfigurationHelper ch = getConfigurationHelper();
		List<Map> l;
		
		// 1. Create Posters list.
		l = (List<Map>) ch.getList(new String[] {"posters", "xposters", "yposters", "zposters"}, new String[] {"poster", "xposter", "yposter", "zposter"});
		// A later definition with the same id replaces an earlier one, and a definition lacking
		// "id" is stored under the null key.
		if (l != null)
			for (Map m : l)
				postersClasses.put((String)m.get("id"), m);
		
		// 2. Create Formatteres list.
		l = (List<Map>) ch.getList(new String[] {"formatters", "xformatters", "yformatters", "zformatters"}, new String[] {"formatter", "xformatter", "yformatter", "zformatter"});
		if (l != null)
			for (Map m : l)
				formattersClasses.put((String)m.get("id"), m);
	}
	
	public SyndicateFeed createFeed(String id, String title)
	{
		SyndicateFeed 	feed;
		
		// Built by the factory rather than directly, and setId and setTitle each also stamp the
		// feed's update time.
		feed = (SyndicateFeed) ClassFactoryManager.getGlobal().getInstance("SYNDICATE_FEED");
		feed.setId(id);
		feed.setTitle(title);
		
		return feed;
	}

	public SyndicateEntry createEntry(String id, String title, String content)
	{
		SyndicateEntry	entry;
		
		entry = new SyndicateEntry();
		entry.setId(id);
		entry.setTitle(title);
		entry.setContent(content);

		return entry;
	}

	/**
	 * Synchronized so concurrent first requests for one id build and cache a single formatter.
	 * Later calls return the cached instance.
	 */
	@SuppressWarnings("unchecked")
	public synchronized SyndicateFormatter getFormatterForId(String formatterId)
	{
		SyndicateFormatter sf = formatters.get(formatterId);
		
		// create formatter if not full instantiated yet.
		if ((sf == null) && formattersClasses.containsKey(formatterId))
		{
			sf = (SyndicateFormatter)ClassFactoryManager.getGlobal().getInstance(formattersClasses.get(formatterId));
			
			formatters.put(formatterId, sf);
		}
		
		return sf;
	}
	
	@SuppressWarnings("unchecked")
	public synchronized SyndicatePoster getPosterForId(String posterId)
	{
		SyndicatePoster sp = posters.get(posterId);
		
		// create poster if not full instantiated yet.
		if ((sp == null) && postersClasses.containsKey(posterId))
		{
			sp = (SyndicatePoster) ClassFactoryManager.getGlobal().getInstance(postersClasses.get(posterId));
			
			posters.put(posterId, sp);
		}
		
		return sp;
	}
}
