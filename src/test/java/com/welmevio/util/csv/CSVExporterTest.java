/*
 * Builds CSV content through the in-memory, file-channel and Z0 exporters and compares the
 * exported text with the expected header and rows. Each anonymous subclass supplies fromString so
 * that header names map to enum H, which the by-column-name calls take. Exported files end their
 * lines with the platform separator, while getInputStream shows "\n" line ends.
 */
package com.welmevio.util.csv;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** L8 CSV export. */
class CSVExporterTest {

	enum H implements CSVExporter.CSVHeader { a, b }

	private static InMemoryCSVExporter newExporter() {
		return new InMemoryCSVExporter() {
			@Override
			public CSVHeader fromString(String s) {
				return H.valueOf(s);
			}
		};
	}

	@Test
	void exportsHeaderAndTypedRows(@TempDir Path dir) throws Exception {
		InMemoryCSVExporter csv = newExporter();
		csv.addHeader(new String[] {"a", "b"});
		// An empty two-column row is added first and then filled by column name; both calls report
		// success with true.
		csv.addRow(new Object[2]);
		assertTrue(csv.addRowEntryByColumnName(H.a, 5));
		assertTrue(csv.addRowEntryByColumnName(H.b, true));
		// A row shorter than the header is written with an empty trailing field, giving "x,".
		csv.addRow(new Object[] {"x"});
		// The sub directory does not exist yet, so export has to create it.
		File f = dir.resolve("sub/out.csv").toFile();
		csv.export(f);
		String nl = System.lineSeparator();
		assertEquals("a,b" + nl + "5,true" + nl + "x," + nl, Files.readString(f.toPath()));
		// getLength is expected to be 0 once the rows have been exported.
		assertEquals(0, csv.getLength());
	}

	@Test
	void loadedFileIsStreamedAndExportedWithItsRows(@TempDir Path dir) throws Exception {
		InMemoryCSVExporter csv = newExporter();
		File in = dir.resolve("in.csv").toFile();
		Files.writeString(in.toPath(), "a,b\n1,2\n");
		csv.load(in, true);
		assertEquals("a,b\n1,2\n", new String(csv.getInputStream().readAllBytes()));
		File out = dir.resolve("out.csv").toFile();
		csv.export(out);
		String nl = System.lineSeparator();
		assertEquals("a,b" + nl + "1,2" + nl, Files.readString(out.toPath()));
	}

	@Test
	void fileChannelExporterAppendsHeaderAndRowsToItsFile(@TempDir Path dir) throws Exception {
		Path p = dir.resolve("sub/out.csv");
		// The exporter is opened on the same path it later exports to; close comes after export
		// and before the file is read.
		FileChannelCSVExporter csv = new FileChannelCSVExporter(p);
		csv.addHeader(new String[] {"a", "b"});
		csv.addRow(new Object[] {"x", 1});
		csv.addRow(new Object[] {"y"});
		csv.export(p.toFile());
		csv.close();
		String nl = System.lineSeparator();
		assertEquals("a,b" + nl + "x,1" + nl + "y," + nl, Files.readString(p));
	}

	@Test
	void z0ExporterWritesNoCommaAfterTheLastHeader() throws Exception {
		Z0InMemoryCSVExporter csv = new Z0InMemoryCSVExporter() {
			@Override
			public CSVHeader fromString(String s) {
				return H.valueOf(s);
			}
		};
		csv.addHeader(new String[] {"a", "b"});
		// The two overloads take the value and the header in either order.
		csv.addRowEntryByColumnName(7, H.a);
		csv.addRowEntryByColumnName(H.b, "z");
		csv.nextRow();
		assertEquals("a,b\n7,z\n", new String(csv.getInputStream().readAllBytes()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		csv.export(out, false, true);
		String nl = System.lineSeparator();
		assertEquals("a,b" + nl + "7,z" + nl, out.toString());
	}

	@Test
	void z0ExporterTakesEntriesAfterTheBufferIsFull() {
		Z0InMemoryCSVExporter csv = new Z0InMemoryCSVExporter() {
			@Override
			public CSVHeader fromString(String s) {
				return H.valueOf(s);
			}
		};
		csv.addHeader(new String[] {"a", "b"});
		// BUFF_SIZE calls to nextRow fill the buffer; an entry after that must still be accepted.
		for (int i = 0; i < Z0InMemoryCSVExporter.BUFF_SIZE; i++) {
			csv.nextRow();
		}
		assertTrue(csv.addRowEntryByColumnName(1, H.a));
	}
}
