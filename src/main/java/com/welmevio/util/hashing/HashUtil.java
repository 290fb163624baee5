package com.welmevio.util.hashing;

/**
 * 64-bit hashes for the open addressing tables, which index by the low bits (hash &amp; mask), so
 * every result goes through a final mix that spreads the high bits into the low ones.
 */
public final class HashUtil
{
	private static final long FNV_OFFSET = 0xcbf29ce484222325L;
	private static final long FNV_PRIME = 0x100000001b3L;
	private static final long LONG_PHI = 0x9E3779B97F4A7C15L;

	private HashUtil()
	{
	}

	/**
	 * byte[] keys hash by content, the same as hash(array, 0, array.length); any other object by
	 * its hashCode. null hashes to 0.
	 */
	public static long hash(Object o)
	{
		if (o == null)
			return 0;
		if (o instanceof byte[])
		{
			byte[] array = (byte[]) o;
			return hash(array, 0, array.length);
		}
		return mix(o.hashCode());
	}

	/**
	 * Hash of the bytes array[offset] .. array[offset+length-1]. It depends only on those bytes,
	 * so equal regions of different arrays (see SubByte.equals) hash alike.
	 */
	public static long hash(byte[] array, int offset, int length)
	{
		long h = FNV_OFFSET;
		for (int i = offset, end = offset + length; i < end; i++)
		{
			h ^= (array[i] & 0xff);
			h *= FNV_PRIME;
		}
		return mix(h);
	}

	/**
	 * Combines two longs into one 64-bit hash. For a fixed first value, distinct second values
	 * never give the same result.
	 */
	public static long hash64(long a, long b)
	{
		return mix(mix(a * LONG_PHI) ^ b);
	}

	/*
	 * Final mixer of MurmurHash3 (fmix64): a bijection on 64 bits.
	 */
	private static long mix(long h)
	{
		h ^= h >>> 33;
		h *= 0xff51afd7ed558ccdL;
		h ^= h >>> 33;
		h *= 0xc4ceb9fe1a85ec53L;
		h ^= h >>> 33;
		return h;
	}
}
