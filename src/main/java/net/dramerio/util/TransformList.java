package net.dramerio.util;

import java.util.AbstractList;
import java.util.List;

/**
 * A read view of a list whose elements pass through transform on every read.
 */
public abstract class TransformList<T> extends AbstractList<T>
{
	private List original;

	public TransformList(List original)
	{
		this.original = original;
	}

	@Override
	public T get(int index)
	{
		return transform(original.get(index));
	}

	@Override
	public int size()
	{
		return original.size();
	}

	public abstract T transform(Object item);
}
