/*
 * Joins an OutputStream and an InputStream over one growable CyclicArrayByte, so bytes written to
 * one end are read back from the other. Both ends share readIndex: writes raise it, reads lower
 * it, and readIndex + 1 is always the number of unread bytes. Writers grow the buffer before it
 * would overflow, and reset empties it and restarts the count.
 */
package com.welmevio.util.io;

import com.welmevio.util.CyclicArrayByte;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class CyclicByteArrayInOutStream {
	CyclicArrayByte buffer;
	private InputStream in;
	private OutputStream out;
	/**
	 * After n bytes are written with none read, this holds n - 1.
	 */
	int readIndex = -1;// points to the last position not yet consumed

	CyclicByteArrayInOutStream(int size) {
		buffer = new CyclicArrayByte(size);
		in = new In();
		out = new Out();
	}

	public void reset() {
		buffer.clear();
		readIndex = -1;
	}

	public InputStream getInputStream() {
		return in;
	}

	public OutputStream getOutputStream() {
		return out;
	}

	private class In extends InputStream {
		@Override
		public int read() throws IOException {
			// An empty stream throws rather than returning -1, so end of data is never signalled
			// by -1.
			if (readIndex < 0) {
				throw new IOException("NO_DATA_AVAILABLE");
			}
			int b = buffer.get(-readIndex) & 0xff;
			readIndex--;
			return b;
		}

		@Override
		public int read(byte b[], int off, int len) throws IOException {
			if (readIndex < 0) {
				throw new IOException("NO_DATA_AVAILABLE");
			}
			// Copies at most the unread count: with readIndex 4 and len 10, five bytes are copied
			// and 5 is returned.
			int total = Math.min(len, readIndex + 1);
			for (int i = 0; i < total; i++) {
				b[off + i] = buffer.get(-readIndex);
				readIndex--;
			}
			return total;
		}

		@Override
		public int available() throws IOException {
			return readIndex+1;
		}
	}

	private class Out extends OutputStream {
		@Override
		public void write(int b) throws IOException {
			// Expands once the buffer is full: with size 64, writing a 65th unread byte triggers
			// expand().
			if (buffer.getMaxSize() == readIndex + 1) {
				buffer.expand();
			}
			buffer.add((byte) b);
			readIndex++;
		}

		@Override
		public void write(byte b[], int off, int len) throws IOException {
			 // Expands as many times as needed for the whole block to fit before any byte is
			 // added.
			 while (readIndex+1+len>buffer.getMaxSize()) {
				 buffer.expand();
			}
			 for (int i = 0; i < len; i++) {
				buffer.add(b[off+i]);
				readIndex++;
			}
		}
	}

	public static void main(String[] ar) {
		try {
			int size = 64;
			CyclicByteArrayInOutStream cc = new CyclicByteArrayInOutStream(size);
			InputStream is = cc.getInputStream();
			OutputStream os = cc.getOutputStream();
			byte[] buff = new byte[size-1];
			byte[] buff2 = new byte[size];
			Arrays.fill(buff, (byte)1);
			Arrays.fill(buff2, (byte)1);
			os.write(buff);
			os.write(buff);
			os.write(1);
			try {
				is.read();
			} catch (Exception e) {
				e.printStackTrace();
			}
			for (int i = 0; i < size; i++) {
				os.write(i);
			}
			for (int i = 0; i < size; i++) {
				System.out.println(is.read());
			}
			for (int i = 0; i < size; i++) {
				os.write(i);
			}
			os.write(80);
			System.out.println("end");
			System.out.println(is.read());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
