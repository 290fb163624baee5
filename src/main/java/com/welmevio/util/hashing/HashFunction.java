/*
 * Functional interface that maps any object to an int hash.
 */
package com.welmevio.util.hashing;

@FunctionalInterface
public interface HashFunction 
{
	int hash(Object x);
}
