/*
 * Round-trips values through SimpleByteArrayEncoder_V1 and through containers from the global
 * ByteArrayEncoderManager. A map holding strings, numbers, a boolean, a date, a list, a byte array
 * and a nested container must decode with equal values, the nested container coming back as a
 * ByteArrayBackedMap. Lists and other collections keep their order, a container keeps the last
 * value put under a key, enum constants with bodies survive, and cut or altered input is refused
 * with InvalidFormatException.
 */
package com.welmevio.impl.serializable.simple;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.welmevio.impl.serializable.ByteArrayBackedMap;
import com.welmevio.serializable.ByteArrayContainer;
import com.welmevio.serializable.ByteArrayEncoderManager;

import net.dramerio.serializable.InvalidFormatException;

import org.junit.jupiter.api.Test;

/**
 * L2: values encoded by SimpleByteArrayEncoder_V1 and ByteArrayBackedMap come back equal.
 */
class SimpleByteArrayEncoderTest
{
	private final SimpleByteArrayEncoder_V1 enc = new SimpleByteArrayEncoder_V1();

	@Test
	void mapOfEverySortDecodesEqual() throws Exception
	{
		// Every container in this class is made with getNewContainer("1"), on both the writing and
		// the reading side.
		ByteArrayContainer nested = ByteArrayEncoderManager.getGlobal().getNewContainer("1");
		nested.put("inner", "value");
		nested.put("n", 7);
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("s", "text");
		// The empty string is checked inside the map and again, at the end, as a top-level value.
		map.put("empty", "");
		map.put("i", -123456);
		// A long well outside int range; assertEquals then requires a Long of the same value back.
		map.put("l", 9111111111548734572L);
		map.put("d", 2.5);
		map.put("b", true);
		map.put("date", new Date(1700000000123L));
		// A list mixing strings and an Integer; list equality needs each element's type back too.
		map.put("list", Arrays.asList("a", 1, "c"));
		map.put("bytes", new byte[] { 0, 1, (byte) 0xFF });
		map.put("nested", nested);

		Map<String, Object> back = (Map<String, Object>) enc.decode(enc.encode(map));
		// assertEquals uses equals, which for Integer, Long, Double, Boolean, Date and List is
		// false across types, so each value must decode as the same Java type.
		for (String key : new String[] { "s", "empty", "i", "l", "d", "b", "date", "list" })
			assertEquals(map.get(key), back.get(key), key);
		// Arrays have no value-based equals, so the bytes are compared element by element.
		assertArrayEquals((byte[]) map.get("bytes"), (byte[]) back.get("bytes"));
		Map<String, Object> inner = (Map<String, Object>) back.get("nested");
		assertTrue(inner instanceof ByteArrayBackedMap);
		assertEquals("value", inner.get("inner"));
		assertEquals(7, inner.get("n"));
		assertEquals("", enc.decode(enc.encode("")));
	}

	@Test
	void listAndCollectionComeBackInTheirOrder() throws Exception
	{
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < 14; i++)
			list.add("r" + i);
		assertEquals(list, enc.decode(enc.encode(list)));
		// An ArrayDeque must decode equal to the ArrayList, which needs the result to be a List in
		// iteration order.
		assertEquals(list, enc.decode(enc.encode(new ArrayDeque<Object>(list))));
	}

	@Test
	void containerRoundTripKeepsTheLatestValueOfAKey()
	{
		ByteArrayContainer c = ByteArrayEncoderManager.getGlobal().getNewContainer("1");
		c.put("k", "first");
		c.put("k", "second");
		c.put("x", 42L);
		ByteArrayContainer back = ByteArrayEncoderManager.getGlobal().getNewContainer("1");
		back.fromByteArray(c.toByteArray());
		// Size 2 because the second put under "k" replaced the first.
		assertEquals(2, back.size());
		assertEquals("second", back.get("k"));
		assertEquals(42L, back.get("x"));
	}

	/**
	 * Constants with bodies are anonymous subclasses, so their getClass() is not Op itself;
	 * decoding must still resolve to Op.MINUS.
	 */
	enum Op { PLUS { }, MINUS { } }

	@Test
	void enumConstantWithABodyDecodesEqual() throws Exception
	{
		assertEquals(Op.MINUS, enc.decode(enc.encode(Op.MINUS)));
	}

	@Test
	void truncatedOrUnknownRecordsAreRejected() throws Exception
	{
		byte[] bb = enc.encode("some text");
		// Dropping the last byte and keeping only the first 3 bytes both cut the record short.
		assertThrows(InvalidFormatException.class, () -> enc.decode(Arrays.copyOf(bb, bb.length - 1)));
		assertThrows(InvalidFormatException.class, () -> enc.decode(Arrays.copyOf(bb, 3)));
		byte[] unknown = bb.clone();
		// With byte 1 set to 99 the decoder must report an unknown type, and the message starts
		// with UNKNOWN_TYPE.
		unknown[1] = 99;
		assertTrue(assertThrows(InvalidFormatException.class, () -> enc.decode(unknown)).getMessage().startsWith("UNKNOWN_TYPE"));

		ByteArrayContainer c = ByteArrayEncoderManager.getGlobal().getNewContainer("1");
		c.put("k", "value");
		byte[] cb = c.toByteArray();
		// A container's bytes cut by 2 must be refused as well.
		assertThrows(InvalidFormatException.class,
				() -> ByteArrayEncoderManager.getGlobal().getNewContainer("1").fromByteArray(Arrays.copyOf(cb, cb.length - 2)));
	}
}
