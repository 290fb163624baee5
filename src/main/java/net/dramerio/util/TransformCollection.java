package net.dramerio.util;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

/**
 * A read view of a collection whose elements pass through transform on every read.
 */
public abstract class TransformCollection<T> extends AbstractCollection<T>
{
	private Collection original;

	public TransformCollection(Collection original)
	{
		this.original = original;
	}

	@Override
	public Iterator<T> iterator()
	{
		return new TransformIterator(original.iterator())
		{
			@Override
			public Object transform(Object item)
			{
				return TransformCollection.this.transform(item);
			}
		};
	}

	@Override
	public int size()
	{
		return original.size();
	}

	public abstract T transform(Object item);
}
