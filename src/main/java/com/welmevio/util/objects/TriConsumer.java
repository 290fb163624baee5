package com.welmevio.util.objects;

/**
 * Operation on three arguments that returns nothing, the three-argument form of
 * java.util.function.BiConsumer.
 */
@FunctionalInterface
public interface TriConsumer<A, B, C>
{
	void accept(A a, B b, C c);
}
