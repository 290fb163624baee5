/*
 * Round-trips byte arrays through LZ4Util's compress and uncompress, checking that repetitive text
 * shrinks and that incompressible, chunk-aligned and empty inputs all come back unchanged.
 */
package com.welmevio.util.compress;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Random;

import org.junit.jupiter.api.Test;

/** L7 LZ4 compression. */
class LZ4UtilTest {

	@Test
	void compressesAndRestoresText() throws Exception {
		byte[] text = "8 8 8 8 88 88 88 8888888888 888 8 8 8".repeat(20).getBytes();
		byte[] packed = LZ4Util.compressByteArray(text);
		assertTrue(packed.length < text.length);
		assertArrayEquals(text, LZ4Util.uncompressByteArray(packed));
	}

	@Test
	void roundTripOfLargeContent() throws Exception {
		byte[] noise = new byte[150_000]; // incompressible: many chunks, each larger once encoded
		// Seed 1 makes the noise identical on every run.
		new Random(1).nextBytes(noise);
		assertArrayEquals(noise, LZ4Util.uncompressByteArray(LZ4Util.compressByteArray(noise)));
		byte[] zeros = new byte[32678 * 4]; // an exact multiple of the chunk size
		assertArrayEquals(zeros, LZ4Util.uncompressByteArray(LZ4Util.compressByteArray(zeros)));
		// An empty array must survive the round trip as an empty array, not as null.
		assertArrayEquals(new byte[0], LZ4Util.uncompressByteArray(LZ4Util.compressByteArray(new byte[0])));
	}
}
