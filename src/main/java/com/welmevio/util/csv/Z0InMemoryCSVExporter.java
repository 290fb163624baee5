/*
 * Buffers CSV data in a fixed pool of preallocated Z0CSVRow objects and writes it out as
 * comma-separated text to a file, a RandomAccessFile, a stream, a ByteBuffer or a pull-based
 * InputStream. The call order is: addHeader sets the columns and allocates the pool, then the
 * typed addRowEntryByColumnName overloads fill the row at rowIndex, and nextRow closes that row
 * and moves on. An export or clearData call follows. Every method shares the header maps, the rows
 * array and rowIndex. Subclasses only supply fromString, which turns a header name into a
 * CSVHeader.
 */
package com.welmevio.util.csv;

import com.welmevio.util.AssertUtil;
import com.welmevio.util.MathUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.FileUtil;
import net.dramerio.util.StreamUtil;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.log.ClassLogFactory;

public abstract class Z0InMemoryCSVExporter implements CSVExporter {
	
	/**
	 * Per-entry capacity handed to each Z0CSVRow: the MathUtil result for the configured column
	 * length (default 256), cast to short. The byte[] overloads that take the header first also
	 * reject values longer than this.
	 */
	static final short ROW_LENGTH = (short) MathUtil.findNextPositivePowerOfTwo(ConfigurationHelper.getGlobal().getIntX("com.welmevio.csv.ColumnLength", "com.welmevio.csv.ColumnLength", 256));
	/**
	 * Number of rows preallocated by addHeader. It is the most rows that can be held before an
	 * export; the default is 4096.
	 */
	static final int BUFF_SIZE = MathUtil.findNextPositivePowerOfTwo(ConfigurationHelper.getGlobal().getIntX("com.welmevio.csv.BufferSize","com.welmevio.csv.BufferSize", 4096));
	
    private static ClassLog log = ClassLogFactory.getLog("[Z0_CSV]");
    private static final byte[] LINE_SEPARATOR = System.getProperty("line.separator").getBytes(StreamUtil.ASCII);

    /**
     * Header to column index. Insertion order is kept, so exports write the names in the order
     * they were given.
     */
    private Map<CSVHeader, Integer> header;
    /**
     * Reverse map from column index to header, read by CSVInputStream to emit header names by
     * position.
     */
    private Map<Integer,CSVHeader> headerIndexes;
    /**
     * Pool of reusable Z0CSVRow objects. Slots below rowIndex hold finished rows, and the slot at
     * rowIndex is the one being filled.
     */
    private Object[] rows;
    private int rowIndex = 0;

	@Override
	public boolean addHeader(Collection<CSVHeader> headers) {
		if (headers != null) {
			header = new LinkedHashMap<>();
			headerIndexes = new HashMap<>();
			int i = 0;
			for (CSVHeader h : headers) {
				header.put(h, i);
				headerIndexes.put(i++, h);
			}
			rows = new Object[BUFF_SIZE];
			for (i = 0; i < BUFF_SIZE; i++) {
				rows[i] = new Z0CSVRow((short) headers.size(), ROW_LENGTH);
			}
			rowIndex = 0;
		}
		// Returns false whether or not headers were set.
		return false;

	}
	
    @Override
    public boolean addHeader(String[] headers) {
        if (headers != null && headers.length > 0) {
            header = new LinkedHashMap<>();
            headerIndexes = new HashMap<>();
            for (int i = 0; i < headers.length; i++) {
                CSVHeader s = fromString(headers[i]);
                header.put(s,i);
                headerIndexes.put(i,s);
            }
            rows = new Object[BUFF_SIZE];
            for (int i = 0; i < BUFF_SIZE; i++) {
                rows[i] = new Z0CSVRow((short) headers.length, ROW_LENGTH);
            }
            rowIndex = 0;
        }
        return false;
    }
    
	@Override
	public boolean addRow(Object[] row) {
		return AssertUtil.notImplemented();
	}
	
	@Override
	public boolean nextRow() {
		if (rowIndex == rows.length - 1)
			return false;
		rowIndex++;
		return true;
	}

	@Override
	public boolean addRowEntryByColumnName(Object value, CSVHeader h) {
		return AssertUtil.notImplemented(); 
	}

	@Override
	public boolean addRowEntryByColumnName(Object value, String s) {
		return AssertUtil.notImplemented(); 
	}

	public boolean addRowEntryByColumnName(Object value, int rowIndex) {
		return AssertUtil.notImplemented(); 
	}

	@Override
	public boolean addRowEntryByColumnName(CSVHeader h, Object value) {
		return AssertUtil.notImplemented(); 
	}

	/**
	 * The column-number overloads check only the upper bound against the header count, then cast
	 * the column to short for Z0CSVRow.
	 */
	public boolean addRowEntryByColumnName(byte [] value, int column) {
        if (column >= this.header.size())
            return false;
		Z0CSVRow row = (Z0CSVRow) rows[rowIndex];
        row.add(value,(short) column);
        return true;
	}
	
	public boolean addRowEntryByColumnName(boolean value, int column) {
        if (column >= this.header.size())
            return false;
		Z0CSVRow row = (Z0CSVRow) rows[rowIndex];
        row.add(value,(short) column);
        return true;
	}
	
	public boolean addRowEntryByColumnName(byte value, int column) {
        if (column >= this.header.size())
            return false;
		Z0CSVRow row = (Z0CSVRow) rows[rowIndex];
        row.add(value,(short) column);
        return true;
	}
	
	public boolean addRowEntryByColumnName(short value, int column) {
        if (column >= this.header.size())
            return false;
		Z0CSVRow row = (Z0CSVRow) rows[rowIndex];
        row.add(value,(short) column);
        return true;
	}
	
	public boolean addRowEntryByColumnName(int value, int column) {
        if (column >= this.header.size())
            return false;
		Z0CSVRow row = (Z0CSVRow) rows[rowIndex];
        row.add(value,(short) column);
        return true;
	}
	
	public boolean addRowEntryByColumnName(long value, int column) {
        if (column >= this.header.size())
            return false;
		Z0CSVRow row = (Z0CSVRow) rows[rowIndex];
        row.add(value,(short) column);
        return true;
	}
	
	public boolean addRowEntryByColumnName(float value, int column) {
        if (column >= this.header.size())
            return false;
		Z0CSVRow row = (Z0CSVRow) rows[rowIndex];
        row.add(value,(short) column);
        return true;
	}
	
	public boolean addRowEntryByColumnName(double value, int column) {
        if (column >= this.header.size())
            return false;
		Z0CSVRow row = (Z0CSVRow) rows[rowIndex];
        row.add(value,(short) column);
        return true;
	}

	/**
	 * The header-keyed overloads look up the column index. An unknown header returns false and
	 * leaves the row untouched.
	 */
	public boolean addRowEntryByColumnName(byte[] value, CSVHeader h) {
        if (!header.containsKey(h))
            return false;
		Z0CSVRow row = (Z0CSVRow) rows[rowIndex];
		row.add(value, (short)header.get(h).intValue());
        return true;
	}
	public boolean addRowEntryByColumnName(boolean value, CSVHeader h) {
        if (!header.containsKey(h))
            return false;
		Z0CSVRow row = (Z0CSVRow) rows[rowIndex];
		row.add(value, (short)header.get(h).intValue());
        return true;
	}
	public boolean addRowEntryByColumnName(byte value, CSVHeader h) {
        if (!header.containsKey(h))
            return false;
		Z0CSVRow row = (Z0CSVRow) rows[rowIndex];
		row.add(value, (short)header.get(h).intValue());
        return true;
	}
	public boolean addRowEntryByColumnName(short value, CSVHeader h) {
        if (!header.containsKey(h))
            return false;
		Z0CSVRow row = (Z0CSVRow) rows[rowIndex];
		row.add(value, (short)header.get(h).intValue());
        return true;
	}
	public boolean addRowEntryByColumnName(int value, CSVHeader h) {
        if (!header.containsKey(h))
            return false;
		Z0CSVRow row = (Z0CSVRow) rows[rowIndex];
		row.add(value, (short)header.get(h).intValue());
        return true;
	}
	@Override
	public boolean addRowEntryByColumnName(long value, CSVHeader h) {
        if (!header.containsKey(h))
            return false;
		Z0CSVRow row = (Z0CSVRow) rows[rowIndex];
		row.add(value, (short)header.get(h).intValue());
        return true;
	}
	public boolean addRowEntryByColumnName(float value, CSVHeader h) {
        if (!header.containsKey(h))
            return false;
         // Delegates to the int-column float overload, which repeats the bound check against
         // header.size().
         return addRowEntryByColumnName(value, (int)header.get(h));
	}
	public boolean addRowEntryByColumnName(double value, CSVHeader h) {
        if (!header.containsKey(h))
            return false;
		Z0CSVRow row = (Z0CSVRow) rows[rowIndex];
		row.add(value, (short)header.get(h).intValue());
        return true;	
		}
	
    @Override
    public boolean addRowEntryByColumnName(CSVHeader h, byte[] value) {
        // Unlike the other byte[] overloads, this one refuses values longer than ROW_LENGTH and
        // returns false for them.
        if (!header.containsKey(h) || value.length > ROW_LENGTH)
            return false;
        Z0CSVRow row = (Z0CSVRow) rows[rowIndex];
        row.add(value, (short)header.get(h).intValue());
        return true;
    }

    @Override
    public boolean addRowEntryByColumnName(CSVHeader h, byte[] value, int offset, int length) {
        // Only length is compared with ROW_LENGTH. Offset is passed straight to the row.
        if (!header.containsKey(h) || length > ROW_LENGTH)
            return false;
        Z0CSVRow row = (Z0CSVRow) rows[rowIndex];
        row.add(value, offset, length, (short)header.get(h).intValue());
        return true;
    }

	@Override
	public boolean addRowEntryByColumnName(CSVHeader h, boolean value) {
        if (!header.containsKey(h))
            return false;
		Z0CSVRow row = (Z0CSVRow) rows[rowIndex];
		row.add(value, (short)header.get(h).intValue());
        return true;
	}

	@Override
	public boolean addRowEntryByColumnName(CSVHeader h, byte value) {
        if (!header.containsKey(h))
            return false;
		Z0CSVRow row = (Z0CSVRow) rows[rowIndex];
		row.add(value, (short)header.get(h).intValue());
        return true;
	}

	@Override
	public boolean addRowEntryByColumnName(CSVHeader h, short value) {
        if (!header.containsKey(h))
            return false;
		Z0CSVRow row = (Z0CSVRow) rows[rowIndex];
		row.add(value, (short)header.get(h).intValue());
        return true;
	}

	@Override
	public boolean addRowEntryByColumnName(CSVHeader h, int value) {
        if (!header.containsKey(h))
            return false;
		Z0CSVRow row = (Z0CSVRow) rows[rowIndex];
		row.add(value, (short)header.get(h).intValue());
        return true;
	}

	@Override
	public boolean addRowEntryByColumnName(CSVHeader h, long value) {
        if (!header.containsKey(h))
            return false;
		Z0CSVRow row = (Z0CSVRow) rows[rowIndex];
		row.add(value, (short)header.get(h).intValue());
        return true;
	}

	@Override
	public boolean addRowEntryByColumnName(CSVHeader h, float value) {
        if (!header.containsKey(h))
            return false;
		return addRowEntryByColumnName(value, (int)header.get(h));    	
	}
	
	@Override
	public boolean addRowEntryByColumnName(CSVHeader h, double value) {
        if (!header.containsKey(h))
            return false;
		Z0CSVRow row = (Z0CSVRow) rows[rowIndex];
		row.add(value, (short)header.get(h).intValue());
        return true;
	}

	@Override
	public boolean addRowEntryByColumnName(CSVHeader h, String value) {
        if (!header.containsKey(h))
            return false;
		Z0CSVRow row = (Z0CSVRow) rows[rowIndex];
		// String.getBytes() without arguments encodes in the platform default charset, while
		// header names are written as ASCII.
		row.add(value.getBytes(), (short)header.get(h).intValue());
        return true;
	}
	
	@Override
    public void export(File f) throws IOException {
        // Overwrites the file and writes the header line.
        export(f,false,true);
    }

    @Override
    public void export(File f, boolean append, boolean includeHeader) throws IOException {
        if (f == null)
            throw new IllegalArgumentException();
        long now = System.currentTimeMillis();
        File real = f.getAbsoluteFile();
        // Parent directories are created first, so a path whose parents cannot be made fails
        // before any file is opened.
        boolean usable = FileUtil.makeSureDirectoryExists(real.getParentFile());
        if (!usable) {
            throw new IOException("CSV file: " + real.getAbsolutePath() + " cannot be used. Parent directories cannot be created.");
        }
        // Open real file for writing
        OutputStream os = new BufferedOutputStream(new FileOutputStream(real, append));
        try {
        if (header != null && includeHeader) {
            int size = header.size();
            int counter = 0;
            for (CSVHeader h : header.keySet()) {
            	os.write(h.toString().getBytes(StreamUtil.ASCII));
                // Puts a comma after every name except the last: with 3 headers, counter is 0 and
                // then 1 when a comma is written, and 2 for the last name, where none is written.
                if (counter++ < size - 1)
                    os.write(',');
            }
            os.write(LINE_SEPARATOR);
        }
        if (rowIndex > 0) {
        	for (int i = 0; i < rowIndex; i++) {
        		Z0CSVRow row = (Z0CSVRow) rows[i];
        		row.export(os, (byte)',');
        		os.write(LINE_SEPARATOR);
        		// Each row is cleared as soon as it is written, so the pool is ready to be reused
        		// once rowIndex is reset below.
        		row.clear();
        	}
        }
        os.flush();
        } finally {
        // The stream is closed even if a write fails. In that case the rowIndex reset is skipped,
        // because the exception leaves the method first.
        os.close();
        }
        // Guarded by the debug check but logged at info level. The row count is read before
        // rowIndex is reset.
        if(log.isDebugEnabled()) log.info("Exported " + (rows == null ? 0 : rowIndex) + " rows in " + (System.currentTimeMillis() - now) + " ms."); 
        // Reset row pointer
        rowIndex = 0;
    }

    @Override
    public void export(RandomAccessFile f, boolean append, boolean includeHeader) throws IOException {
        if (f == null)
            throw new IllegalArgumentException();
        // Appending moves the file pointer forward by the current length, cast to int, so output
        // starts after the existing content.
        if(append)
        	f.skipBytes((int)f.length());
        long now = System.currentTimeMillis();
        if (header != null && includeHeader) {
            int size = header.size();
            int counter = 0;
            for (CSVHeader h : header.keySet()) {
            	f.write(h.toString().getBytes(StreamUtil.ASCII));
                if (counter++ < size - 1)
                    f.write(',');
            }
            f.write(LINE_SEPARATOR);
        }
        if (rowIndex > 0) {
        	for (int i = 0; i < rowIndex; i++) {
        		Z0CSVRow row = (Z0CSVRow) rows[i];
        		row.export(f, (byte)',');
        		f.write(LINE_SEPARATOR);
        	}
        }
        if(log.isDebugEnabled()) log.info("Exported " + (rows == null ? 0 : rowIndex) + " rows in " + (System.currentTimeMillis() - now) + " ms."); 
    }
    
    @Override
    public void export(OutputStream os, boolean append, boolean includeHeader) throws IOException {
        if (os == null)
            throw new IllegalArgumentException();
        long now = System.currentTimeMillis();
        if (header != null && includeHeader) {
            int size = header.size();
            int counter = 0;
            for (CSVHeader h : header.keySet()) {
            	os.write(h.toString().getBytes(StreamUtil.ASCII));
                if (counter++ < size - 1)
                    os.write(',');
            }
            os.write(LINE_SEPARATOR);
        }
        if (rowIndex > 0) {
        	for (int i = 0; i < rowIndex; i++) {
        		Z0CSVRow row = (Z0CSVRow) rows[i];
        		row.export(os, (byte)',');
        		os.write(LINE_SEPARATOR);
        	}
        }
        os.flush();
        if(log.isDebugEnabled()) log.info("Exported " + (rows == null ? 0 : rowIndex) + " rows in " + (System.currentTimeMillis() - now) + " ms."); 
    }
    
    @Override
    public void export(ByteBuffer buffer, boolean append, boolean includeHeader) throws IOException {
        if (buffer == null)
            throw new IllegalArgumentException();
        long now = System.currentTimeMillis();
        if (header != null && includeHeader) {
            int size = header.size();
            int counter = 0;
            for (CSVHeader h : header.keySet()) {
            	buffer.put(h.toString().getBytes(StreamUtil.ASCII));
                if (counter++ < size - 1)
                	buffer.put((byte)',');
            }
            buffer.put(LINE_SEPARATOR);
        }
        if (rowIndex > 0) {
        	for (int i = 0; i < rowIndex; i++) {
        		Z0CSVRow row = (Z0CSVRow) rows[i];
        		row.export(buffer, (byte)',');
        		buffer.put(LINE_SEPARATOR);
        	}
        }
        if(log.isDebugEnabled()) log.info("Exported " + (rows == null ? 0 : rowIndex) + " rows in " + (System.currentTimeMillis() - now) + " ms."); 
    }

    @Override
    public void load(File f, boolean hasHeader) throws IOException  {
        AssertUtil.notImplemented();
    }
    
    @Override
    public void clearData() {
    	for (int i = 0; i < rowIndex; i++) {
    		Z0CSVRow row = (Z0CSVRow) rows[i];
    		row.clear();
    	}
    	rowIndex = 0;
    }

    @Override
    public boolean hasHeader() {
        return header != null && header.size() > 0;
    }
    
    @Override
    public Set<CSVHeader> getHeader() {
        // Returns a live view of the header map, so it needs addHeader to have run first.
        return header.keySet();
    }

    @Override
    public List<Object[]> getRows() {
        return (List<Object[]>) AssertUtil.notImplemented();
    }

    @Override
    public InputStream getInputStream() {
        // Each call returns a new stream that starts at the header line. It reads the buffer in
        // place, so rows added or cleared while it is being read change what it returns.
        return new CSVInputStream();
    }

    @Override
    public int getLength() {
        // Counts finished rows only, which is the same range that export writes.
        return rowIndex;
    }
    
    /**
     * Wraps a plain string. It keeps Object's equals and hashCode, so two instances with the same
     * text are different keys in the header map.
     */
    public static class Z0CSVHeader implements CSVHeader {
    	
    	String header;
    	
    	Z0CSVHeader(String header) {
    		this.header = header;
    	}
    	
    	@Override
    	public String toString() {
    		return header;
    	}
    }

    /**
     * Turns the buffered header and rows into a byte stream one read() at a time. It always ends
     * lines with '\n', whereas export uses the system line separator. Header bytes come first,
     * then each finished row, and -1 is returned once both are used up.
     */
    public class CSVInputStream extends InputStream {

        /**
         * headerEntry and headerEntryOffset track the position within the header names. The three
         * data fields track the row, the entry within that row, and the byte within that entry.
         */
        private int headerEntry = 0;
        private int headerEntryOffset = 0;
        private int dataRow = 0;
        private int dataEntry = 0;
        private int dataEntryOffset = 0;

        @Override
        public int read() throws IOException {
            int ret = -1;
            // Header line first
            if (header != null && headerEntry < header.size()) {
            	byte[] content = getHeader(headerEntry).getBytes(StreamUtil.ASCII);
                // Once an entry's bytes run out, the next call emits a separator. For headers "a"
                // and "bc", the calls return 'a', ',', 'b', 'c' and then '\n', and after that
                // headerEntry equals the size and reading moves on to the data rows.
                if (headerEntryOffset >= content.length) {
                    headerEntryOffset = 0;
                    headerEntry++;
                    if (headerEntry < header.size())
                        return (int) ',';
                    else if (headerEntry == header.size())
                        return (int) '\n';
                    else
                        return read();
                }
                // Masking with 0xFF maps signed bytes to 0..255, so a byte of -1 is never mistaken
                // for end of stream.
                ret = content[headerEntryOffset] & 0xFF;
                headerEntryOffset++;
                // Then the data rows
            } else if (dataRow < rowIndex) {
            		Z0CSVRow row = (Z0CSVRow) rows[dataRow];
            		// After a row's final '\n', dataEntry has reached row.entries, so this branch
            		// moves to the next row and reads again. A row with zero entries is skipped
            		// without emitting a newline.
            		if (dataEntry >= row.entries) {
            			dataEntry = 0;
            			dataEntryOffset = 0;
            			dataRow++;
            			return read();
            		}
                	byte[] byteContent = row.line[dataEntry];
                    // row.indexes holds the number of bytes used in each entry's slot of row.line.
                    // Bytes after that count are never read.
                    if (dataEntryOffset >= row.indexes[dataEntry]) {
                        dataEntryOffset = 0;
                        dataEntry++;
                        if (dataEntry < row.entries) 
                            return (int) ',';
                        else if (dataEntry == row.entries)
                            return (int) '\n';
                        else
                            return read();
                    }
                    ret = byteContent[dataEntryOffset] & 0xFF;
                    dataEntryOffset++;
            }
            return ret;
        }
        
        private String getHeader(int headerEntry) {
        	// Looks the name up by position in headerIndexes, because the LinkedHashMap can only
        	// be walked in order.
        	return headerIndexes.get(headerEntry).toString();
        }
    }
    
	/**
	 * The constant names match the header strings in main, so the fromString implementation there
	 * can resolve them with valueOf.
	 */
	enum Header implements CSVHeader {
		hbyte, hshort, hint, hlong, hdouble, hboolean, htext;
	}
	
	/**
	 * Demo loop: fills 100 rows per batch, appends them to a shared stream without a header,
	 * clears the buffer, and pauses 100 ms before the next batch.
	 */
	public static void main(String[] args) {
		try {
			Random random = new Random();
			byte[] text = new byte[] {'t','e','x','t'};
			String[] header = new String[] {"hbyte", "hshort", "hint", "hlong", "hdouble", "hboolean", "htext"};
			File f = new File("/home/user/tmp/test.csv");
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f, true));
			Z0InMemoryCSVExporter exporter = new Z0InMemoryCSVExporter() {
				@Override
				public CSVHeader fromString(String s) {
					return Header.valueOf(s);
				}
			};
			exporter.addHeader(header);
			for (int i = 0; i < 1_000_000; i++) {
				for (int l = 0; l < 100; l++) {
					exporter.addRowEntryByColumnName((byte) l, Header.hbyte);
					exporter.addRowEntryByColumnName((short) l, Header.hshort);
					exporter.addRowEntryByColumnName(l, Header.hint);
					exporter.addRowEntryByColumnName((long) l, Header.hlong);
					exporter.addRowEntryByColumnName(l % 2 == 0, Header.hboolean);
					exporter.addRowEntryByColumnName(l + random.nextDouble(), Header.hdouble);
					exporter.addRowEntryByColumnName(text, Header.htext);
					exporter.nextRow();
				}
				// If the file has been removed while running, the old stream is closed and a new
				// appending stream is opened, so later batches go to a fresh file.
				if (!f.exists()) {
					bos.close();
					f = new File("/home/user/tmp/test.csv");
					bos = new BufferedOutputStream(new FileOutputStream(f, true));
				}
				// This OutputStream variant keeps rowIndex, so the clearData call that follows is
				// what frees the 100 slots for the next batch.
				exporter.export(bos, true, false);
				exporter.clearData();
				Thread.sleep(100);
			}
			bos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
}
