/*
 * Exercises the static helpers for placeholder substitution, splitting, wildcard matching,
 * tab-separated items, number parsing, file copying and RFC 822 time-zone offsets. Each test is
 * independent, and the file tests work only inside the JUnit temporary directory.
 */
package net.dramerio.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** L17 text, date, file and object helpers. */
class HelpersTest {

	@Test
	void helpersWorkOnText(@TempDir Path dir) throws Exception {
		// The ${n} placeholder is replaced by the map value 7, which gives "a-7".
		assertEquals("a-7", StringUtil.replaceProperties("a-${n}", Map.of("n", 7)));
		assertEquals(java.util.List.of("a", "b"), StringUtil.toList("a,b", ","));
		assertTrue(Match.match("report-2024.csv", "report*.csv"));
		assertFalse(Match.match("report.txt", "report*.csv"));
		TabbedString ts = new TabbedString("x\ty\tz", "\t");
		assertEquals(3, ts.getNumberOfItems());
		assertEquals("y", ts.getItemAt(1));
		// The string "42" comes back as the integer 42.
		assertEquals(42, ObjectHelper.figureOutInteger("42", 0, false));
		assertTrue(ObjectHelper.isVoid(""));
		File src = dir.resolve("a/b.txt").toFile();
		assertTrue(FileUtil.makeSureDirectoryExists(src.getParentFile()));
		FileUtil.stringToFileWithEx(src, "text");
		// Copying the directory a to c carries its file along, so c/b.txt holds the same text.
		FileUtil.copy(src.getParentFile(), dir.resolve("c").toFile());
		assertEquals("text", Files.readString(dir.resolve("c/b.txt")));
		assertEquals("text", FileUtil.readerToString(new StringReader("text")));
		assertEquals("csv", FileUtil.getExtension("x.csv"));
	}

	@Test
	void aReadErrorDuringTheStreamCopyIsThrown() {
		// This stream fails on every read, so any copy that reads from it has to surface the
		// IOException.
		InputStream failing = new InputStream() {
			public int read() throws IOException {
				throw new IOException("read failed");
			}
		};
		assertThrows(IOException.class, () -> FileUtil.inputStreamToOutputStream(failing, new ByteArrayOutputStream()));
		// The overload with the extra boolean must also rethrow, not swallow, the read error.
		assertThrows(IOException.class, () -> FileUtil.inputStreamToOutputStream(failing, new ByteArrayOutputStream(), false));
	}

	@Test
	void trailingStarsMatchEmptyTextAndToSetTrimsOnRequest() {
		// A trailing star also matches nothing, so "abc" matches "abc*".
		assertTrue(Match.match("abc", "abc*"));
		assertTrue(Match.match("", "*"));
		assertTrue(Match.match("aXb", "a*b*"));
		assertEquals(java.util.Set.of("a", "b"), StringUtil.toSet(" a , b", ",", true));
		// With trimming off, the spaces around each item are kept. The two-argument form in the
		// next line trims, like passing true.
		assertEquals(java.util.Set.of(" a ", " b"), StringUtil.toSet(" a , b", ",", false));
		assertEquals(java.util.Set.of("a", "b"), StringUtil.toSet(" a , b", ","));
	}

	@Test
	void starInMatchPatternStaysInsideItsAlternative() {
		// The star belongs only to the a*b alternative, which needs a trailing b. The c
		// alternative does not cover the leading a, so "ac" fails.
		assertFalse(StringUtil.match("a*b|c", "ac"));
		assertTrue(StringUtil.match("a*b|c", "axb"));
	}

	@Test
	void rfc822OffsetsReadTwoDigitMinutes() {
		// For "+05:30", 5 hours and 30 minutes make 330 minutes, and 330 × 60,000 gives 19,800,000
		// milliseconds.
		assertEquals((5 * 60 + 30) * 60_000L, DateUtil.getOffsetFromRFC822("+05:30"));
		assertEquals(-(9 * 60 + 45) * 60_000L, DateUtil.getOffsetFromRFC822("-09:45"));
		// An empty offset string gives zero.
		assertEquals(0, DateUtil.getOffsetFromRFC822(""));
		// 445 minutes of offset are written back as "+0745".
		assertEquals("+0745", DateUtil.offsetToRFC822((7 * 60 + 45) * 60_000));
		assertEquals(-3_600_000L, DateUtil.getOffsetFromRFC822(DateUtil.offsetToRFC822(-3_600_000)));
	}
}
