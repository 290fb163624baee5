/*
 * Drives the stream helpers over temp files and in-memory data. LogrotateInputStream reads a log
 * and then its gzipped rotation, and OnDemandZipInputStream zips a directory.
 * ResetBufferedOutputStream recreates a deleted file, SizeLimitedInputStream caps reads and skips,
 * and CyclicByteArrayInOutStream grows beyond its initial size. Each result is read back through
 * the standard library and compared as bytes or text.
 */
package com.welmevio.util.io;

import static org.junit.jupiter.api.Assertions.*;

import com.welmevio.util.log.LogrotateInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** L9 streams. */
class StreamsTest {

	@Test
	void streamsReadAndWriteThrough(@TempDir Path dir) throws Exception {
		Path logs = Files.createDirectory(dir.resolve("logs"));
		Files.writeString(logs.resolve("app.log"), "now;");
		try (OutputStream gz = new GZIPOutputStream(new FileOutputStream(logs.resolve("app.log.1.gz").toFile()))) {
			gz.write("before;".getBytes());
		}
		// The current app.log is read first and the decompressed app.log.1.gz after it, giving
		// "now;before;".
		try (InputStream in = new LogrotateInputStream(logs.resolve("app.log").toFile())) {
			assertEquals("now;before;", new String(in.readAllBytes()));
		}
		Files.writeString(logs.resolve("empty.txt"), "");
		TreeMap<String, String> zipped = new TreeMap<>();
		// The directory is zipped on the fly; entry names begin with the directory's own name, and
		// the test expects two entries from the three files in it.
		try (ZipInputStream zin = new ZipInputStream(new OnDemandZipInputStream(logs.toFile()))) {
			for (ZipEntry e; (e = zin.getNextEntry()) != null;) {
				zipped.put(e.getName(), new String(zin.readAllBytes()));
			}
		}
		assertEquals("now;", zipped.get("/logs/app.log"));
		assertEquals(2, zipped.size());
		File f = dir.resolve("out.txt").toFile();
		ResetBufferedOutputStream rb = new ResetBufferedOutputStream(f);
		// With reset on, deleting the file between flushes makes the next write start a fresh file
		// that holds only "b".
		rb.resetOnFileSize0(true);
		rb.write('a');
		rb.flush();
		assertTrue(f.delete());
		rb.write('b');
		rb.flush();
		rb.close();
		assertEquals("b", Files.readString(f.toPath()));
	}

	@Test
	void sizeLimitedStreamCountsSkippedBytes() throws Exception {
		InputStream in = new SizeLimitedInputStream(new ByteArrayInputStream("0123456789".getBytes()), 6);
		// Trace with limit 6: skip 2 uses 2 and read '2' uses a third, so skip(10) stops at the 3
		// left and the next read ends the stream.
		assertEquals(2, in.skip(2));
		assertEquals('2', in.read());
		assertEquals(3, in.skip(10));
		assertEquals(-1, in.read());
	}

	@Test
	void streamsReadToTheEndInAnyChunkSize(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("app.log"), "now;");
		try (OutputStream gz = new GZIPOutputStream(new FileOutputStream(dir.resolve("app.log.1.gz").toFile()))) {
			gz.write("before;".getBytes());
		}
		StringBuilder sb = new StringBuilder();
		try (InputStream in = new LogrotateInputStream(dir.resolve("app.log").toFile())) {
			// Reading byte by byte must cross from the plain file into the gzipped one without
			// losing a byte.
			for (int c; (c = in.read()) != -1;) {
				sb.append((char) c);
			}
		}
		assertEquals("now;before;", sb.toString());
		// This stream returns at most 3 bytes per read, so readAllBytes needs several partial
		// reads and the limit of 12 must hold across them.
		InputStream threeAtATime = new ByteArrayInputStream("0123456789abcdef".getBytes()) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 3));
			}
		};
		assertEquals("0123456789ab", new String(new SizeLimitedInputStream(threeAtATime, 12).readAllBytes()));
	}

	@Test
	void cyclicBufferGrowsPastItsSize() throws Exception {
		CyclicByteArrayInOutStream c = new CyclicByteArrayInOutStream(8);
		byte[] data = new byte[100];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		// Writes of 60 and 40 bytes exceed the initial size of 8, so the buffer must grow; one
		// read then returns all 100 bytes in order.
		c.getOutputStream().write(data, 0, 60);
		c.getOutputStream().write(data, 60, 40);
		byte[] back = new byte[100];
		assertEquals(100, c.getInputStream().read(back, 0, 100));
		assertArrayEquals(data, back);
		// With every byte consumed, a further read is expected to throw IOException rather than
		// return -1.
		assertThrows(java.io.IOException.class, () -> c.getInputStream().read());
	}
}
