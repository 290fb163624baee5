/*
 * Exercises the byte, bit, hex, hash, CRC and MD5 helpers on small inputs with known results.
 */
package com.welmevio.util;

import static org.junit.jupiter.api.Assertions.*;

import com.welmevio.util.hashing.HashUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.BitSet;

import net.dramerio.util.HexStringX;
import net.dramerio.util.MD5Util;

import org.junit.jupiter.api.Test;

/** L6 bytes, bits, hex, CRC and MD5. */
class BytesTest {

	@Test
	void bytesBitsAndDigests() throws Exception {
		byte[] b = new byte[8];
		// The int is written big-endian, so bytes 2..5 become 01 02 03 04; that is why the pattern
		// {1,2} is found at index 2.
		ByteUtil.setInt(b, 0x01020304, 2);
		assertEquals(0x01020304, ByteUtil.getInt(b, 2));
		assertEquals(2, ByteUtil.getIndexOf(b, new byte[] {1, 2}));
		ByteArrayInputStream in = new ByteArrayInputStream(new byte[] {1, 2, 3});
		// Reads two bytes starting at offset 0 of the stream.
		assertArrayEquals(new byte[] {1, 2}, ByteUtil.inputStreamToByteArray(in, 0, 2));
		assertEquals(3, in.read()); // the byte after the two asked for is left in the stream
		BitSet bs = BitUtil.fromInt(5);
		// Bit 0 is the lowest bit: 5 is 101 in binary.
		assertTrue(bs.get(0) && !bs.get(1) && bs.get(2));
		// Only the lowest 4 bits are flipped, so 0011 becomes 1100.
		assertEquals(BitUtil.fromInt(0b1100), BitUtil.invert(BitUtil.fromInt(0b0011), 4));
		SubByte sb = new SubByte(new byte[] {9, 0x1a, 0x2b, 9}, 1, 2);
		assertEquals("1a2b", sb.toHexString().toLowerCase());
		// Hashing a range gives the same value as hashing a copy of that range.
		assertEquals(HashUtil.hash(new byte[] {0x1a, 0x2b}), HashUtil.hash(new byte[] {9, 0x1a, 0x2b}, 1, 2));
		// The MD5 of "abc", as lowercase hex.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Util.getMD5FromString("abc"));
	}

	@Test
	void applyMaskKeepsTheBitsInRange() {
		// Bits 2 to 5, both included, survive, so 0xff becomes 0x3c.
		assertArrayEquals(new byte[] {0x3c}, BitUtil.applyMask(new byte[] {(byte) 0xff}, 2, 5));
		// Bit numbers run on into the next byte: the range 2..13 keeps bits 2-7 of the first byte
		// (0xfc) and bits 0-5 of the second (0x3f).
		assertArrayEquals(new byte[] {(byte) 0xfc, 0x3f}, BitUtil.applyMask(new byte[] {(byte) 0xff, (byte) 0xff}, 2, 13));
	}

	@Test
	void crcValues() throws Exception {
		// This is the standard CRC-32 check value, and an empty string gives 0.
		assertEquals(0xCBF43926L, CRCUtil.calulateCRC("123456789"));
		assertEquals(0L, CRCUtil.calulateCRC(""));
		byte[] big = new byte[1000]; // more than one 128-byte read
		java.util.zip.CRC32 c = new java.util.zip.CRC32();
		c.update(big);
		assertTrue(CRCUtil.verifyCRC(new ByteArrayInputStream(big), c.getValue()));
		// The expected value is off by one from the true CRC, so verification fails.
		assertFalse(CRCUtil.verifyCRC("123456789", 0xCBF43927L));
	}

	@Test
	void hexRoundTrips() throws Exception {
		byte[] all = new byte[256];
		for (int i = 0; i < 256; i++) {
			all[i] = (byte) i;
		}
		String hex = HexStringX.printHex(all);
		// The hex is lowercase, two digits per byte, with no separator: bytes 0 and 1 at the
		// start, 127 and 128 at characters 254..257, and 255 at the end.
		assertEquals("00017f80ff", hex.substring(0, 4) + hex.substring(254, 258) + hex.substring(510));
		assertArrayEquals(all, HexStringX.getArrayFromHexString(hex));
		// A 0x prefix and uppercase digits are accepted.
		assertArrayEquals(all, HexStringX.getArrayFromHexString("0x" + hex.toUpperCase()));
		// The flag puts a space between bytes.
		assertEquals("17 2d", HexStringX.printHex(new byte[] {0x17, 0x2d}, 0, 2, true));
		assertArrayEquals(new byte[] {(byte) 0xca, (byte) 0xfe}, BitUtil.hexStringToByteArray("cafe"));
		assertEquals("abc", new String(HexStringX.getArrayFromHexString(HexStringX.printHex("abc".getBytes(StandardCharsets.US_ASCII)))));
	}
}
