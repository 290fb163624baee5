package net.dramerio.util;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

/**
 * A read view of a map whose keys and values pass through transformKey and transformValue on
 * every read.
 */
public abstract class TransformMap extends AbstractMap
{
	private Map original;

	public TransformMap(Map original)
	{
		this.original = original;
	}

	@Override
	public Set entrySet()
	{
		return new TransformSet(original.entrySet())
		{
			@Override
			public Object transform(Object item)
			{
				Map.Entry me = (Map.Entry) item;
				return new AbstractMap.SimpleImmutableEntry(transformKey(me.getKey()), transformValue(me.getValue()));
			}
		};
	}

	public abstract Object transformKey(Object key);

	public abstract Object transformValue(Object value);
}
