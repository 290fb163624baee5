package net.dramerio.util;

import java.util.Set;

/**
 * A read view of a set whose elements pass through transform on every read.
 */
public abstract class TransformSet<T> extends TransformCollection<T> implements Set<T>
{
	public TransformSet(Set original)
	{
		super(original);
	}
}
