/*
 * Tests the default XMap parser, which turns XML into maps and lists and writes maps back to XML.
 * The tests cover a round trip through a string, UTF-8 through a stream, skipping null list
 * entries, entity unescaping and refusing malformed XML. A single parser from XMapManager serves
 * every test.
 */
package net.dramerio.util.xmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class XMapParserTest
{
	private final XMapParser parser = XMapManager.getDefaultParser();

	@Test
	void documentParsesToMapAndDumpsBack() throws Exception
	{
		// The single id comes back as a string, and the two repeated item elements become a List
		// of maps.
		Map m = parser.loadFromString("<order><id>7</id><item><name>tea</name></item><item><name>milk</name></item></order>", true);
		assertEquals("7", m.get("id"));
		List items = (List) m.get("item");
		assertEquals("milk", ((Map) items.get(1)).get("name"));
		// Dumping the map under the order root and parsing it again must give an equal map.
		Map again = parser.loadFromString(parser.mapToString("order", m, true), true);
		assertEquals(m, again);
	}

	@Test
	void nonAsciiTextSurvivesTheStreamInUtf8() throws Exception
	{
		Map m = parser.loadFromString("<a><city>Zürich</city></a>", true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Writing in UTF-8 keeps the ü intact for the byte check and for parsing it back.
		parser.mapToStream("a", m, out, "UTF-8", true);
		assertTrue(out.toString(StandardCharsets.UTF_8).contains("<city>Zürich</city>"));
		assertEquals("Zürich", parser.loadFromInputStream(new ByteArrayInputStream(out.toByteArray()), true).get("city"));
	}

	@Test
	void nullListElementsAreSkippedInTheDump() throws Exception
	{
		String xml = parser.mapToString("r", Map.of("l", Arrays.asList("x", null)), true);
		// With the null skipped, only one l element is written, and it reads back as the plain
		// string "x", not as a list.
		assertEquals("x", parser.loadFromString(xml, true).get("l"));
	}

	@Test
	void unescapeTurnsEachEntityIntoItsCharacterOnce()
	{
		assertEquals("<a> & \"b\" 'c'", XMapUtil.unescape("&lt;a&gt; &amp; &quot;b&quot; &apos;c&apos;"));
		// "&amp;lt;" becomes "&lt;" and not "<", because each entity is replaced once and the
		// result is not scanned again.
		assertEquals("&lt;", XMapUtil.unescape("&amp;lt;"));
	}

	@Test
	void malformedXmlIsRefused()
	{
		// The b element is closed by the end tag of a, so the parse fails.
		assertThrows(XMapParseException.class, () -> parser.loadFromString("<a><b>x</a>", true));
	}
}
