package com.welmevio.util.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Buffered stream whose destination can be swapped. The file constructors open in append mode.
 */
public class ResetBufferedOutputStream extends BufferedOutputStream {
	private boolean checkForFileSize0;
	private File file = null;

	public ResetBufferedOutputStream(OutputStream out) {
		super(out);
	}

	public ResetBufferedOutputStream(OutputStream out, int bufferSize) {
		super(out, bufferSize);
	}

	public ResetBufferedOutputStream(File file) throws FileNotFoundException {
		super(new FileOutputStream(file, true));
		this.file = file;
	}

	public ResetBufferedOutputStream(File file, int bufferSize) throws FileNotFoundException {
		super(new FileOutputStream(file, true), bufferSize);
		this.file = file;
	}

	/**
	 * This will reset the provided output stream to the buffer.
	 * 
	 * @param out
	 *            New output stream to point to
	 * @param clearBuffer
	 *            If we want to clear the underlying buffer or not
	 */
	public void reset(OutputStream out, boolean clearBuffer) {
		if (clearBuffer) {
			// Pending buffered bytes are dropped, not written.
			count = 0;
		}
		// The previous stream is not closed here.
		this.out = out;
	}

	public void resetOnFileSize0(boolean b) {
		checkForFileSize0 = b;
	}

	public synchronized void flush() throws IOException {
		if (file != null && checkForFileSize0) {
			// A length of 0 (truncated, or deleted, which also reports 0) reopens the path in
			// append mode, so the buffered bytes land in the file now at that path.
			if (file.length() == 0) {
				OutputStream previous = out;
				reset(new FileOutputStream(file, true), false);
				previous.close();
			}
			// Same write-and-clear as BufferedOutputStream.flush, aimed at the possibly replaced
			// stream.
			if (count > 0) {
				out.write(buf, 0, count);
				count = 0;
			}
			out.flush();
		} else {
			super.flush();
		}
	}
}
