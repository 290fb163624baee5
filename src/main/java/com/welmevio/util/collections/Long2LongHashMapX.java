package com.welmevio.util.collections;

import org.agrona.collections.Long2LongHashMap;

/**
 * Map of primitive long keys to long values. missingValue is what get returns for an absent key,
 * so it cannot be stored as a value.
 */
public class Long2LongHashMapX extends Long2LongHashMap {

	public Long2LongHashMapX(long missingValue) {
		super(missingValue);
	}
}
