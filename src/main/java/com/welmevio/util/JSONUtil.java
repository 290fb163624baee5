package com.welmevio.util;

import java.text.CharacterIterator;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import net.dramerio.serializable.InvalidFormatException;

/**
 * Reads and writes JSON text through Jackson. Reading gives Map (objects, in their written
 * order), List (arrays), String, Long (integers; BigInteger when too big for a long), Double,
 * Boolean, or null. Malformed text throws InvalidFormatException.
 */
public class JSONUtil {

	private static final ObjectMapper mapper = new ObjectMapper()
			.enable(DeserializationFeature.USE_LONG_FOR_INTS)
			.enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
			.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

	public static Object fromJSON(String json) {
		if (json == null)
			return null;
		try {
			return mapper.readValue(json, Object.class);
		} catch (JsonProcessingException e) {
			throw new InvalidFormatException("Invalid JSON: " + e.getOriginalMessage(), e);
		}
	}

	/**
	 * Parses one JSON value from the iterator's current position to its end.
	 */
	public static Object fromJSON(CharacterIterator it) {
		StringBuilder sb = new StringBuilder();
		for (char c = it.current(); c != CharacterIterator.DONE; c = it.next())
			sb.append(c);
		return fromJSON(sb.toString());
	}

	public static String toJSON(Object obj) {
		try {
			return mapper.writeValueAsString(obj);
		} catch (JsonProcessingException e) {
			throw new InvalidFormatException("Cannot write as JSON: " + e.getOriginalMessage(), e);
		}
	}
}
