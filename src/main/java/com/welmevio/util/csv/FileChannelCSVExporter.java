package com.welmevio.util.csv;

import com.welmevio.util.AssertUtil;
import com.welmevio.util.ByteBufferUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import net.dramerio.util.FileUtil;
import net.dramerio.util.ObjectHelper;
import net.dramerio.util.StringUtil;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.log.ClassLogFactory;

/**
 * Exports a set of data reading from memory and writing using FileChannels into a CSV file
 */
public class FileChannelCSVExporter implements CSVExporter {

	/**
	 * Logging.
	 */
	private static ClassLog log = ClassLogFactory
			.getLog("[CSV]");
	
	/**
	 * This is 100,000,000 bytes of direct memory per exporter. One export must fit the header, and
	 * separately all rows, within it, or put throws BufferOverflowException.
	 */
	private static final int BUFFER_SIZE = 100000000;
	
	/**
	 * A line object with the header
	 */
	public String[] header;
	
	/**
	 * A list of lines containing the data in CSV format
	 */
	public List<Object[]> rows = new ArrayList<Object[]>();
	
	/**
	 * The number of columns written per line
	 */
	public int length; 
	
	/*
	 * A Java NIO buffer for the writing
	 */
	private ByteBuffer buf = ByteBuffer.allocateDirect(BUFFER_SIZE);
	
	/*
	 * The FileChannel used to write into the file using Java NIO FileChannels
	 */
	private FileChannel fileChannel;
	
	/**
	 * Constructor. Creates a new CSVExporter for the specified path
	 * 
	 * @param csvPath
	 * 			The path of the csv file
	 * @throws IOException
	 * 			If the parent directories cannot be created or the file cannot be opened
	 */
	public FileChannelCSVExporter(Path csvPath) throws IOException {
		File real = csvPath.toFile().getAbsoluteFile();
		boolean usable = FileUtil.makeSureDirectoryExists(real.getParentFile());
		if (!usable ) {
			throw new IOException("CSV file: " + real.getAbsolutePath() + " cannot be used. " +
					"Parent directories cannot be created.");
		}
		// The file is created if missing, and every write goes to its end, whatever the append
		// argument of export says.
		fileChannel = FileChannel.open(csvPath, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	/**
	 * Defines the header line of the csv file. The header line cannot be null in the file
	 * 
	 * @param header
	 * 			The head line
	 * @return
	 * 			True if the header was successfully added, false otherwise
	 */
	public boolean addHeader(String[] header) {
		if (header != null) {
			this.header = header;
			if (length == 0) {
				length = header.length;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Adds a row of the data set. 
	 * For the moment the records added are copied also in memory.
	 * 
	 * @param row
	 * 			The row to add in the CSV file
	 * @return
	 * 			True if the row was successfully added, false otherwise
	 */
	public boolean addRow(Object[] row) {
		if (row != null) {
			rows.add(row);
			if (length == 0) {
				// The column count is fixed by the first header or row added and is not changed
				// later.
				length = header != null? header.length : row.length;
			}
			return true;
		} else {
			return false;
		}
	}

	private int getIndexByName(String headerName) {
		if (header != null) {
			for (int i = 0; i < header.length; i++) {
				// Matching ignores case. The result is -1 when there is no header or no match.
				if (header[i].equalsIgnoreCase(headerName)) {
					return i;
				}
			}
		}
		return -1;
	}

	public void export(File f) throws IOException {
		export(f, false,true);
	}

	/**
	 * Exports as a CSV file the data collected in memory or added with the methods addRow(Object[] row) and addHeader(String[] header).  
	 * The data is written to the file channel opened at construction.
	 * 
	 * @param f
	 * 			Not used; the data goes to the path given at construction
	 * @param append
	 * 			Not used; the channel always appends
	 * @param includeHeader
	 * 			Whether the header should be written or not
	 */
	public void export(File f, boolean append, boolean includeHeader) throws IOException {
		long now = System.currentTimeMillis();
		
		buf.clear();
		
		// Header cells fill the first length positions, separated by commas and followed by the
		// platform line separator.
		if (header != null && includeHeader) {
			for (int i = 0; i < length; i++) {
				if (header.length > i) {
					Object obj = header[i];
					if (obj != null) {
						ByteBufferUtil.addInBuffer(buf, obj, true);
					}
				}
				if (i < length-1) {
					buf.put((byte) ',');
				}
			}
			buf.put(System.getProperty("line.separator").getBytes());
			
			buf.flip();
			// FileChannel.write may write only part of the buffer, so it is called until the
			// buffer drains.
			while (buf.hasRemaining()) {
			    fileChannel.write(buf);
			}
		}
		
		if (rows != null && rows.size() > 0) {
			// The header bytes are already written, so the buffer is reset before the rows fill
			// it.
			buf.clear();
			for (Object[] row : rows) {
				// Every line gets exactly length fields. With length 3, row {"a"} becomes "a,,",
				// cells beyond length are dropped, and null cells are written empty.
				for (int i = 0; i < length; i++) {
					if (row.length > i) {
						Object obj = row[i];
						if (obj != null) {
							ByteBufferUtil.addInBuffer(buf, obj, true);
						}
					}

					if (i < length-1) {
						buf.put((byte) ',');
					}
				}
				buf.put(System.getProperty("line.separator").getBytes());
			}

			buf.flip();
			while (buf.hasRemaining()) {
			    fileChannel.write(buf);
			}
			buf.clear();
		}
		
		// Flushes file content to the device; false skips metadata such as the modification time.
		fileChannel.force(false);
		
		if (log.isDebugEnabled()) {
			log.info("Exported " + (rows == null? 0 : rows.size()) + " rows in " + 
					(System.currentTimeMillis() - now) + " ms.");
		}
	}

	/**
	 * Closes the file channel that every export appends to, once the exporter is done with.
	 */
	public void close() throws IOException {
		fileChannel.close();
	}

	/**
	 * Reads a CSV file adding all its rows in memory 
	 * 
	 * @param f
	 * 			The file to read
	 * @param hasHeader
	 * 			Whether the file content has a header or not
	 */
	public void load(File f, boolean hasHeader) throws IOException {
		//First validations
		if(f.isDirectory()){
			throw new IOException("CSV file is a directory: " + f.getAbsolutePath());
		}
		if(!f.exists()){
			throw new IOException("CSV file does not exists: " + f.getAbsolutePath());
		}
		if(!f.canRead()){
			throw new IOException("CSV file cannot be read: " + f.getAbsolutePath());
		}
		//starting reading
		BufferedReader br = new BufferedReader(new FileReader(f));
		String line = null;
		boolean firstLine = true;
		// Earlier rows are dropped, but the header is kept when hasHeader is false.
		rows.clear();
		try {
			// Blank lines are skipped. With hasHeader, the first non-blank line becomes the header
			// and the rest become rows.
			while ((line = br.readLine()) != null) {
				if (ObjectHelper.isVoid(line)) {
					//is blank line
					continue;
				}
				if (hasHeader && firstLine) {
					header = StringUtil.toArray(line, ",");
					if (length == 0 && header != null) {
						length = header.length;
					}
					firstLine = false;
				} else {
					addRow(StringUtil.toArray(line, ","));
				}
			}
		} finally {
			if (br != null) {
				br.close();
			}
		}
	}
	
	/**
	 * Deletes the data in memory of this exporter.
	 */
	public void clearData() {
		if (rows != null) {
			rows.clear();
		}
	}
	
	public boolean hasHeader() {
		return header != null && header.length > 0;
	}
	
	/**
	 * Returns a stream over the header and rows in CSV form
	 */
	public InputStream getInputStream() {
		return new CSVInputStream();
	}
	
	/**
	 * Streams the header and the rows held in memory as CSV text
	 */
	private class CSVInputStream extends InputStream {
		
		private int headerEntry = 0;
		private int headerEntryOffset = 0;
		private int dataRow = 0;
		private int dataEntry = 0;
		private int dataEntryOffset = 0;

		public int read() throws IOException {
			int ret = -1;
			
			// The header streams first with fields joined by ',' and ended by '\n' on every
			// platform, so {"a","b"} yields "a,b\n". Each row then follows in the same form.
			if (header != null && headerEntry < header.length) {
				byte[] content = header[headerEntry].getBytes();
				// An empty field reaches this branch at once, so its separator follows
				// immediately.
				if (headerEntryOffset >= content.length) {
					headerEntryOffset = 0;
					headerEntry++;
					if (headerEntry < header.length) {
						return ',';
					} else if (headerEntry == header.length) {
						return '\n';
					} else {
						return read();
					}
				}
				ret = content[headerEntryOffset] & 0xFF;
				headerEntryOffset++;
			} else if (dataRow < rows.size()) {
				Object[] row = rows.get(dataRow);
				// A row with no cells produces no output, not even a line break.
				if (dataEntry >= row.length) {
					dataEntry = 0;
					dataEntryOffset = 0;
					dataRow++;
					return read();
				}
				// Null cells stream as empty fields.
				byte[] content = (row[dataEntry] != null? row[dataEntry].toString() :"").getBytes();
				if (dataEntryOffset >= content.length) {
					dataEntryOffset = 0;
					dataEntry++;
					if (dataEntry < row.length) {
						return ',';
					} else if (dataEntry == row.length) {
						return '\n';
					}else {
						return read();
					}
				}
				ret = content[dataEntryOffset] & 0xFF;
				dataEntryOffset++;
			}
			
			return ret;
		}
		
	}

	@Override
	public int getLength() {
		return rows != null? rows.size() : 0;
	}

	@Override
	public boolean addHeader(Collection<CSVHeader> headers) {
		return false;
	}

	@Override
	public boolean addRowEntryByColumnName(Object value, CSVHeader h) {
		return false;
	}

	@Override
	public boolean addRowEntryByColumnName(Object value, String s) {
		return addRowEntryByColumnName(value, this.fromString(s));
	}

	@Override
	public Set<CSVHeader> getHeader() {
		return null;
	}

	@Override
	public List<Object[]> getRows() {
		return null;
	}

	@Override
	public CSVHeader fromString(String s) {
		return null;
	}

	@Override
	public boolean addRowEntryByColumnName(long value, CSVHeader h) {
		return addRowEntryByColumnName((Object) value, h);
	}

	@Override
	public boolean addRowEntryByColumnName(CSVHeader h, Object value) {
		return addRowEntryByColumnName(value, h);
	}

	@Override
	public boolean addRowEntryByColumnName(CSVHeader h, byte[] value) {
		return AssertUtil.notImplemented();
	}

	@Override
	public boolean addRowEntryByColumnName(CSVHeader h, byte[] value, int offset, int length) {
		return AssertUtil.notImplemented();
	}

	@Override
	public boolean addRowEntryByColumnName(CSVHeader h, boolean b) {
		return addRowEntryByColumnName(h, (Object) b);
	}

	@Override
	public boolean addRowEntryByColumnName(CSVHeader h, byte b) {
		return addRowEntryByColumnName(h, (Object) b);
	}

	@Override
	public boolean addRowEntryByColumnName(CSVHeader h, short i) {
		return addRowEntryByColumnName(h, (Object) i);
	}

	@Override
	public boolean addRowEntryByColumnName(CSVHeader h, int i) {
		return addRowEntryByColumnName(h, (Object) i);
	}

	@Override
	public boolean addRowEntryByColumnName(CSVHeader h, long lng) {
		return addRowEntryByColumnName(h, (Object) lng);
	}

	@Override
	public boolean addRowEntryByColumnName(CSVHeader h, float f) {
		return addRowEntryByColumnName(h, (Object) f);
	}

	@Override
	public boolean addRowEntryByColumnName(CSVHeader h, double d) {
		return addRowEntryByColumnName(h, (Object) d);
	}

	@Override
	public boolean addRowEntryByColumnName(CSVHeader h, String s) {
		return addRowEntryByColumnName(h, (Object) s);
	}

	@Override
	public boolean nextRow() {
		return AssertUtil.notImplemented();
	}

	@Override
	public void export(RandomAccessFile rd, boolean append, boolean includeHeader) throws IOException {
		throw new RuntimeException("NOT_IMPLEMENTED");
	}

	@Override
	public void export(OutputStream os, boolean append, boolean includeHeader) throws IOException {
		AssertUtil.notImplemented();
	}

	@Override
	public void export(ByteBuffer bb, boolean append, boolean includeHeader) throws IOException {
		throw new RuntimeException("NOT_IMPLEMENTED");
	}
	
}
