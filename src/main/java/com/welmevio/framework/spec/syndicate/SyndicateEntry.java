package com.welmevio.framework.spec.syndicate;

/**
 * One item of a feed. SyndicateFeed keys its entries by id.
 */
public class SyndicateEntry
{
	private String 		id;
	private String 		title;
	private String 		content;

	public SyndicateEntry()
	{
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}
}
