/*
 * Keeps CSV headers and rows in memory and writes them out as comma-separated UTF-8 text;
 * subclasses turn a column name into a CSVHeader through fromString. header maps each CSVHeader to
 * its column index in insertion order, and headerIndexes maps an index back to its header; both
 * maps are replaced together. Callers add a row with addRow and may then set cells of that last
 * row by column. export(File) writes headers and rows to a file and then empties the row list,
 * load fills the list from a file, and getInputStream streams the same content byte by byte.
 */
package com.welmevio.util.csv;

import com.welmevio.util.AssertUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dramerio.util.FileUtil;
import net.dramerio.util.ObjectHelper;
import net.dramerio.util.StringUtil;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.log.ClassLogFactory;

public abstract class InMemoryCSVExporter implements CSVExporter {

	//--------------------------------------------------------- Fields

	private static ClassLog log = ClassLogFactory.getLog("[CSV]") ;

	/*
	 * The CSV Header columns names
	 */
	private Map<CSVHeader, Integer> header ;

	/*
	 * Access to each CSV header by its index
	 */
	private Map<Integer, CSVHeader> headerIndexes ;

	/*
	 * The CSV rows
	 */
	private List<Object[]> rows = new ArrayList<Object[]>() ;

	/*
	 * Includes the nulls at the end of a row.
	 */
	private int length ;

	//--------------------------------------------------------- Interface CSV
	
	 // inherit from Javadoc.
	@Override
	public boolean addHeader(Collection<CSVHeader> headers) {
		// Replaces any earlier headers, with indexes following the collection's iteration order. A
		// duplicate keeps its first position in header but takes the later index: [a, b, a] gives
		// header {a=2, b=1} of size 2, while headerIndexes holds 0, 1 and 2. A null collection
		// changes nothing, and the result is false either way.
		if (headers!=null) {
			header = new LinkedHashMap<CSVHeader, Integer>() ;
			headerIndexes = new HashMap<Integer, CSVHeader>() ;
			
			int i = 0 ;
			for (CSVHeader h : headers) {
				header.put(h, i) ;
				headerIndexes.put(i++, h) ;
			}
		}
		return false ;
	}

	 // inherit from Javadoc.
	@Override
	public boolean addHeader(String[] headers) {
		// Works like the collection overload, converting each name with fromString; a null or
		// empty array leaves the headers as they were.
		if (headers!=null && headers.length>0) {
			header = new LinkedHashMap<CSVHeader, Integer>() ;
			headerIndexes = new HashMap<Integer, CSVHeader>() ;
			for(int i = 0; i< headers.length ; i++){
				CSVHeader s = fromString(headers[i]);
				header.put(s, i) ;
				headerIndexes.put(i, s) ;
			}
		}
		return false ;
	}

	 // inherit from Javadoc.
	@Override
	public boolean addRow(Object[] row) {
		if (row!=null) {
			// The array itself is stored, so later writes by the caller or by
			// addRowEntryByColumnName show up in the export.
			rows.add(row) ;
			// length is fixed by the first row added while it is 0: the header count if headers
			// exist, otherwise that row's size. With 3 headers and a first row of 5 values, export
			// writes 3 columns of every row. clearData and load leave it unchanged.
			if (length==0) {
				length = header!=null?header.size():row.length ;
			}
			return true ;
		}
		return false ;
	}

	 // inherit from Javadoc.
	@Override
	public boolean addRowEntryByColumnName(Object value, CSVHeader h) {
		// Sets one cell of the last row added, at the header's index. Headers must already be set,
		// because header is dereferenced, and the last row must be long enough for that index,
		// otherwise the array write throws.
		if (rows.size()==0) {
			return false ;
		}

		if (!header.containsKey(h)) {
			return false ;
		}

		Object[] lastRow = rows.get(rows.size()-1) ;

		lastRow[header.get(h)] = value ;

		return true ;
	}	

	 // inherit from Javadoc.
	@Override
	public boolean addRowEntryByColumnName(Object value, String s) {
		// This only matches when the CSVHeader that fromString returns equals the stored header
		// under equals and hashCode.
		return addRowEntryByColumnName(value, fromString(s)) ;
	}

	 // inherit from Javadoc.
	@Override
	public boolean addRowEntryByColumnName(long value, CSVHeader h) {
		return addRowEntryByColumnName(new Long(value), h) ;
	}

	 // inherit from Javadoc.
	@Override
	public boolean addRowEntryByColumnName(CSVHeader h, boolean value) {
		return addRowEntryByColumnName(h, new Boolean(value)) ;
	}

	 // inherit from Javadoc.
	@Override
	public boolean addRowEntryByColumnName(CSVHeader h, byte value) {
		return addRowEntryByColumnName(h, new Byte(value)) ;
	}

	 // inherit from Javadoc.
	@Override
	public boolean addRowEntryByColumnName(CSVHeader h, short value) {
		return addRowEntryByColumnName(h, new Short(value)) ;
	}

	 // inherit from Javadoc.
	@Override
	public boolean addRowEntryByColumnName(CSVHeader h, int value) {
		return addRowEntryByColumnName(h, new Integer(value)) ;
	}

	 // inherit from Javadoc.
	@Override
	public boolean addRowEntryByColumnName(CSVHeader h, long value) {
		return addRowEntryByColumnName(h, new Long(value)) ;
	}

	 // inherit from Javadoc.
	@Override
	public boolean addRowEntryByColumnName(CSVHeader h, float value) {
		return addRowEntryByColumnName(h, new Float(value)) ;
	}

	 // inherit from Javadoc.
	@Override
	public boolean addRowEntryByColumnName(CSVHeader h, double value) {
		return addRowEntryByColumnName(h, new Double(value)) ;
	}

	 // inherit from Javadoc.
	@Override
	public boolean addRowEntryByColumnName(CSVHeader h, String value) {
		// The cast selects the (CSVHeader, Object) overload, which swaps the arguments into the
		// core method; without it this call would resolve to itself.
		return addRowEntryByColumnName(h, (Object)value) ;
	}

	@Override
	public void export(File f) throws IOException {
		export(f, false, true) ;
	}

	@Override
	public void export(File f, boolean append, boolean includeHeader) throws IOException {
		if (f==null) {
			throw new IllegalArgumentException() ;
		}

		long now = System.currentTimeMillis() ;
		File real = f.getAbsoluteFile() ;
		boolean usable = FileUtil.makeSureDirectoryExists(real.getParentFile()) ;
		if (!usable) {
			throw new IOException("CSV file: " + real.getAbsolutePath() + " cannot be used. Parent directories cannot be created.") ;
		}

		BufferedWriter bos = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(real, append), "UTF-8")) ;
		try {

		// Header names are written in map order, joined by commas, each using its toString as it
		// is.
		if (this.header!=null && includeHeader) {
			int size = header.size() ;
			int counter = 0 ;
			for (CSVHeader h : header.keySet()) {
				bos.write(h.toString()) ;
				if (counter++<size-1) { // no "," after the last header
					bos.write(',') ;
				}
			}

			bos.write(System.getProperty("line.separator")) ;
		}

		if (rows!=null && rows.size()>0) {
			for (Object[] row : rows) {
				// Every row is cut or padded to length. With length 3, the row {x, null} becomes
				// "x,," and a row of five values loses its last two.
				for (int i = 0; i<length; i++) {
					if (row.length>i) {
						Object obj = row[i] ;
						if (obj != null) {
							bos.write(obj.toString()) ;
						}
					}

					if (i<length-1) { // if is the latest object, not include the ","
						bos.write(',') ;
					}
				}

				bos.write(System.getProperty("line.separator")) ;
			}
		}

		bos.flush() ;
		} finally {
			bos.close() ;
		}
		if (log.isDebugEnabled()) {
			log.info("Exported " + (rows==null?0:rows.size()) + " rows in " + (System.currentTimeMillis()-now) + " ms.") ;
		}

		// Rows are emptied only after a successful write, while headers and length stay, so new
		// rows can be added and appended later. If writing throws, the rows are kept.
		rows.clear() ;
	}

	@Override
	public void export(RandomAccessFile f, boolean append, boolean includeHeader) throws IOException {
		throw new RuntimeException("NOT_IMPLEMENTED") ;
	}


	@Override
	public void export(ByteBuffer buffer, boolean append, boolean includeHeader) throws IOException {
		throw new RuntimeException("NOT_IMPLEMENTED") ;
	}

	@Override
	public void load(File f, boolean hasHeader) throws IOException {
		if (f.isDirectory()) {
			throw new IOException("CSV file is a directory: " + f.getAbsolutePath()) ;
		}

		if (!f.exists()) {
			throw new IOException("CSV file does not exists: " + f.getAbsolutePath()) ;
		}

		if (!f.canRead()) {
			throw new IOException("CSV file cannot be read: " + f.getAbsolutePath()) ;
		}

		// Reads UTF-8, the same charset that export writes.
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
		String line = null;
		boolean firstLine = true ;

		// Earlier rows are dropped, but length keeps any earlier value, and that value still sets
		// how many columns export writes.
		rows.clear() ;

		try {
			while ((line = br.readLine()) != null) {
				// ignore empty lines or null values.
				if (ObjectHelper.isVoid(line)) {
					continue ;
				}

				if (hasHeader && firstLine) {
					// Replaces the header map and headerIndexes. length is not changed here.
					header = parseHeader(line) ;
					firstLine = false ;
				} else {
					// Each data line is split only on commas, with no quote handling, so each
					// row's size follows its line.
					addRow(StringUtil.toArray(line, ",")) ;
				}
			}
		} finally {
			if (br!=null) {
				br.close() ;
			}
		}
	}

	/**
	 * @param line CSV header line
	 * @return
	 */
	private Map<CSVHeader, Integer> parseHeader(String line) {
		List<String> l = StringUtil.toList(line, ",") ;
		Map<CSVHeader, Integer> m = new LinkedHashMap<CSVHeader, Integer>() ;
		Map<Integer, CSVHeader> idx = new HashMap<Integer, CSVHeader>() ;
		int i = 0 ;
		for (String s : l) {
			CSVHeader h = fromString(s) ;
			m.put(h, i) ;
			idx.put(i++, h) ;
		}
		// headerIndexes is set here as a side effect, while the header map is returned for the
		// caller to assign.
		headerIndexes = idx ;
		return m ;
	}

	// inherit from Javadoc.
	@Override
	public void clearData() {
		if (rows!=null) {
			rows.clear() ;
		}
	}

	// inherit from Javadoc.
	@Override
	public boolean hasHeader() {
		return header!=null && header.size()>0 ;
	}

	// inherit from Javadoc.
	@Override
	public Set<CSVHeader> getHeader() {
		// Throws NullPointerException when no headers are set, so check hasHeader first. The key
		// set is a live view of the header map.
		return header.keySet() ;
	}

	// inherit from Javadoc.
	@Override
	public List<Object[]> getRows() {
		return rows ;
	}

	// inherit from Javadoc.
	@Override
	public InputStream getInputStream() {
		// Each call returns a new stream that starts at the header and reads the current header
		// and row lists as it advances.
		return new CSVInputStream() ;
	}

	//--------------------------------------------------------- Inner Classes

	/**
	 * Custom input stream
	 *
	 */
	public class CSVInputStream extends InputStream {
		private int headerEntry = 0 ;
		private int headerEntryOffset = 0 ;

		private int dataRow = 0 ;
		private int dataEntry = 0 ;
		private int dataEntryOffset = 0 ;

		@Override
		public int read() throws IOException {
			int ret = -1 ;

			// Emits the header line first, then each row, one UTF-8 byte per call. Returns -1 once
			// everything has been read.
			if (header!=null && headerEntry<header.size()) {
				byte[] content = getHeader(headerEntry).getBytes("UTF-8") ;

				// After an entry's last byte comes a comma, or a newline after the final entry:
				// headers "ab" and "c" read as a, b, ',', c, '\n'. An empty name gives no bytes
				// but still its separator.
				if (headerEntryOffset>=content.length) {
					headerEntryOffset = 0 ;
					headerEntry++ ;

					if (headerEntry<header.size()) {
						return ',' ;
					} else if (headerEntry == header.size()) {
						return '\n' ;
					}

					return read() ;
				} else {
					ret = content[headerEntryOffset] & 0xFF ;
					headerEntryOffset++ ;
				}

			} else if (dataRow<rows.size()) {
				Object[] row = rows.get(dataRow) ;

				// Rows are streamed to their own size, not to the length field used by export. A
				// row of size zero produces nothing, not even a newline.
				if (dataEntry>=row.length) {
					dataEntry = 0 ;
					dataEntryOffset = 0 ;
					dataRow++ ;
					return read() ;
				}

				// A null cell contributes no bytes, only its separator.
				byte[] content = (row[dataEntry]!=null?row[dataEntry].toString():"").getBytes("UTF-8") ;
				if (dataEntryOffset>=content.length) {
					dataEntryOffset = 0 ;
					dataEntry++ ;

					if (dataEntry<row.length) {
						return ',' ;
					} else if (dataEntry == row.length) {
						return '\n' ;
					}

					return read() ;
				} else {
					ret = content[dataEntryOffset] & 0xFF ;
					dataEntryOffset++ ;
				}
			}

			return ret ;
		}

		/**
		 * @param headerEntry
		 * @return
		 */
		private String getHeader(int headerEntry) {
			return headerIndexes.get(headerEntry).toString() ;
		}


	}

// inherit from Javadoc.
	@Override
	public int getLength() {
		// Counts rows, not the column width kept in the length field.
		return rows!=null?rows.size():0 ;
	}


	@Override
	public boolean addRowEntryByColumnName(CSVHeader h, Object obj) {
		return addRowEntryByColumnName(obj, h) ;
	}

	@Override
	public boolean addRowEntryByColumnName(CSVHeader h, byte[] obj) {
		return AssertUtil.notImplemented() ;
	}

	@Override
	public boolean addRowEntryByColumnName(CSVHeader h, byte[] obj, int offset, int length) {
		return AssertUtil.notImplemented() ;
	}

	@Override
	public boolean nextRow() {
		return AssertUtil.notImplemented() ;
	}

	@Override
	public void export(OutputStream os, boolean append, boolean includeHeader)
			throws IOException {
		AssertUtil.notImplemented() ;
	}
}
