package com.welmevio.util.log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import net.dramerio.util.FileUtil;

/**
 * Input stream that copy the content of a log file and all its rotation files.<br/>
 * It does not handle properly multithreaded access to the inputstream.
 */
public class LogrotateInputStream extends InputStream {

	private File source;
	private String sourceName;
	private boolean inited;
	private File[] childrenFiles;
	private InputStream currentInputStream;
	private int currentChildren;
	private int lastRead;
		
	/**
	 * Rejects a null, non-regular or unreadable file up front; nothing is opened until the first
	 * read.
	 */
	public LogrotateInputStream(File source) {
		if( source != null && source.isFile() && source.canRead() ) {
			this.source = source;
		} else {
			throw new IllegalArgumentException("LOGROTATE_INVALID_FILE");
		}
	}
	
	/**
	 * Read and return the next byte available, or -1 if no more bytes are available.
	 */
	public int read() throws IOException {
		
		// The directory is listed on the first read, not at construction, so only rotation files
		// present at that point are included.
		if( !inited ) {
			init();
			inited = true;
		}
		
		// A lastRead of -1 marks the current stream as exhausted; this moves to the next rotation
		// file before reading.
		updateInputStream();
		if( currentInputStream != null && lastRead != -1 ) {
			lastRead = currentInputStream.read();
			// The end of one file moves on to the next one, so -1 comes only after the last file.
			return lastRead == -1 ? read() : lastRead;
		} else {
			return -1;
		}
	}
	
	private void updateInputStream() throws IOException {
		// Rotation files are taken in the order listFiles returns them, with no sorting.
		if( lastRead == -1 && childrenFiles != null && currentChildren < childrenFiles.length ) {
			if( currentInputStream != null ) currentInputStream.close();
			currentInputStream = new GZIPInputStream(new FileInputStream(childrenFiles[currentChildren++]));
			// Reset to 0 so that read() uses the newly opened stream instead of returning -1.
			lastRead = 0;
		}
	}
	
	private void init() throws FileNotFoundException {
		File baseDir = source.getParentFile();
		currentInputStream = new BufferedInputStream( new FileInputStream(source) );
		// A bare relative name has no parent, so only the source file itself is read.
		if( baseDir != null ) {
			sourceName = source.getName();
			childrenFiles = baseDir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					// For source "app.log" this accepts names such as "app.log.1.gz"; every match
					// is read as gzip.
					if( name.startsWith(sourceName) && name.endsWith("gz") )
						return true;
					else
						return false;
				}
			});
		}
	}

	/**
	 * Close the input stream.
	 */
	public void close() throws IOException {
		// Only the stream currently open is closed here.
		if( currentInputStream != null ) {
			currentInputStream.close();
		}
		super.close();
	}
	
	/**
	 * Reset all the state and files.
	 */
	public synchronized void reset() throws IOException {
		if( currentInputStream != null ) currentInputStream.close();
		inited = false;
		childrenFiles = null;
		currentChildren = 0;
		lastRead = 0;
	}

	public static void main(String[] args) {
		try {
			File f = new File("/home/user/var/csvs/sample-100-tags.csv");
			File f2 = new File("/home/user/var/csvs/TEST2.csv");
			File f3 = new File("/home/user/var/csvs/TEST3.csv");
			File f4 = new File("/home/user/var/csvs/TEST4.csv");
			InputStream is = new LogrotateInputStream(f);
			FileUtil.copyInputStreamToFile(is, f2);
			is.reset();
			FileUtil.copyInputStreamToFile(is, f3);
			FileUtil.copyInputStreamToFile(is, f4);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
