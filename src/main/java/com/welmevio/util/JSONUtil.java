package com.welmevio.util;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dramerio.serializable.InvalidFormatException;

/**
 * Reads and writes JSON text. Reading gives Map (objects, in their written order), List (arrays),
 * String, Long (integers, BigDecimal when too big for a long), Double (numbers with a fraction or
 * exponent), Boolean, or null. Malformed text throws InvalidFormatException.
 */
public class JSONUtil {

	public static Object fromJSON(String json) {
		if (json == null)
			return null;
		return fromJSON(new StringCharacterIterator(json));
	}

	/**
	 * Parses one JSON value from the iterator's current position to its end.
	 */
	public static Object fromJSON(CharacterIterator it) {
		Parser p = new Parser(it);
		p.skipSpaces();
		Object obj = p.readValue();
		p.skipSpaces();
		if (p.c != CharacterIterator.DONE)
			throw p.error("Unexpected character after value");
		return obj;
	}

	public static String toJSON(Object obj) {
		StringBuilder sb = new StringBuilder();
		write(sb, obj);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object obj) {
		if (obj == null) {
			sb.append("null");
		} else if (obj instanceof Number || obj instanceof Boolean) {
			sb.append(obj.toString());
		} else if (obj instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Object o : ((Map) obj).entrySet()) {
				Map.Entry e = (Map.Entry) o;
				if (!first)
					sb.append(',');
				first = false;
				writeString(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (obj instanceof Iterable) {
			sb.append('[');
			boolean first = true;
			for (Object o : (Iterable) obj) {
				if (!first)
					sb.append(',');
				first = false;
				write(sb, o);
			}
			sb.append(']');
		} else if (obj.getClass().isArray()) {
			sb.append('[');
			int length = Array.getLength(obj);
			for (int i = 0; i < length; i++) {
				if (i > 0)
					sb.append(',');
				write(sb, Array.get(obj, i));
			}
			sb.append(']');
		} else {
			// Strings, characters, enums and any other object are written as their text.
			writeString(sb, obj.toString());
		}
	}

	private static void writeString(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '\b':
				sb.append("\\b");
				break;
			case '\f':
				sb.append("\\f");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			default:
				if (ch < 0x20)
					sb.append(String.format("\\u%04x", (int) ch));
				else
					sb.append(ch);
			}
		}
		sb.append('"');
	}

	private static class Parser {
		private final CharacterIterator it;
		char c;

		Parser(CharacterIterator it) {
			this.it = it;
			this.c = it.current();
		}

		private char next() {
			c = it.next();
			return c;
		}

		InvalidFormatException error(String msg) {
			return new InvalidFormatException(msg + " at index " + it.getIndex());
		}

		void skipSpaces() {
			while (c == ' ' || c == '\t' || c == '\n' || c == '\r')
				next();
		}

		Object readValue() {
			switch (c) {
			case '{':
				return readObject();
			case '[':
				return readArray();
			case '"':
				return readString();
			case 't':
				readWord("true");
				return Boolean.TRUE;
			case 'f':
				readWord("false");
				return Boolean.FALSE;
			case 'n':
				readWord("null");
				return null;
			default:
				if (c == '-' || (c >= '0' && c <= '9'))
					return readNumber();
				throw error(c == CharacterIterator.DONE ? "Unexpected end of text" : "Unexpected character '" + c + "'");
			}
		}

		private Map<String, Object> readObject() {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			next();
			skipSpaces();
			if (c == '}') {
				next();
				return m;
			}
			while (true) {
				if (c != '"')
					throw error("Expected a key");
				String key = readString();
				skipSpaces();
				if (c != ':')
					throw error("Expected ':'");
				next();
				skipSpaces();
				m.put(key, readValue());
				skipSpaces();
				if (c == ',') {
					next();
					skipSpaces();
				} else if (c == '}') {
					next();
					return m;
				} else
					throw error("Expected ',' or '}'");
			}
		}

		private List<Object> readArray() {
			List<Object> l = new ArrayList<Object>();
			next();
			skipSpaces();
			if (c == ']') {
				next();
				return l;
			}
			while (true) {
				l.add(readValue());
				skipSpaces();
				if (c == ',') {
					next();
					skipSpaces();
				} else if (c == ']') {
					next();
					return l;
				} else
					throw error("Expected ',' or ']'");
			}
		}

		private String readString() {
			StringBuilder sb = new StringBuilder();
			next();
			while (c != '"') {
				if (c == CharacterIterator.DONE)
					throw error("Unterminated string");
				if (c == '\\') {
					next();
					switch (c) {
					case '"':
					case '\\':
					case '/':
						sb.append(c);
						break;
					case 'b':
						sb.append('\b');
						break;
					case 'f':
						sb.append('\f');
						break;
					case 'n':
						sb.append('\n');
						break;
					case 'r':
						sb.append('\r');
						break;
					case 't':
						sb.append('\t');
						break;
					case 'u':
						int v = 0;
						for (int i = 0; i < 4; i++) {
							int d = Character.digit(next(), 16);
							if (d < 0)
								throw error("Invalid unicode escape");
							v = (v << 4) + d;
						}
						sb.append((char) v);
						break;
					default:
						throw error("Invalid escape");
					}
				} else {
					sb.append(c);
				}
				next();
			}
			next();
			return sb.toString();
		}

		private void readWord(String word) {
			for (int i = 0; i < word.length(); i++) {
				if (c != word.charAt(i))
					throw error("Expected " + word);
				next();
			}
		}

		private Number readNumber() {
			StringBuilder sb = new StringBuilder();
			boolean decimal = false;
			while (c == '-' || c == '+' || c == '.' || c == 'e' || c == 'E' || (c >= '0' && c <= '9')) {
				if (c == '.' || c == 'e' || c == 'E')
					decimal = true;
				sb.append(c);
				next();
			}
			String s = sb.toString();
			try {
				if (decimal)
					return Double.valueOf(s);
				try {
					return Long.valueOf(s);
				} catch (NumberFormatException e) {
					return new BigDecimal(s);
				}
			} catch (NumberFormatException e) {
				throw error("Invalid number " + s);
			}
		}
	}
}
