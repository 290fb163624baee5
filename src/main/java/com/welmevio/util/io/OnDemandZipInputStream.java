/*
 * Produces a zip archive as a stream, compressing the listed files one at a time, only when the
 * reader has used up the buffered bytes. The constructors flatten files and directories into a
 * sorted map from each file to its folder prefix. read() drains a CyclicByteArrayInOutStream, and
 * when it is empty it calls addChunk, which writes the next whole file through a ZipOutputStream
 * into that same buffer. After the last file, closing the ZipOutputStream writes the archive's
 * closing bytes as a final chunk. reset() starts a new archive over the same file list.
 */
package com.welmevio.util.io;

import com.welmevio.util.MathUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.dramerio.util.FileUtil;

/**
 * The purpose of this class is to provide the ability to be able to zip files
 * on demand without the need of creating a temporal file. Files and folders can
 * be recursively flattened, and this class will return the data one zip entry
 * at a time minimizing the size of the big buffers.
 * 
 * Internally uses a memory buffer to transfer the data from the files to the
 * buffer.
 * 
 */
public class OnDemandZipInputStream extends InputStream {
	private static final int BUFF_SIZE = MathUtil.findNextPositivePowerOfTwo(16 * 1024);
	/**
	 * The value is the entry's folder prefix, or null for a file given directly; the TreeMap
	 * orders files and keeps each file only once.
	 */
	private Map<File, String> filesAndfolders = new TreeMap<File, String>();
	private CyclicByteArrayInOutStream inOut = new CyclicByteArrayInOutStream(BUFF_SIZE);
	private ZipOutputStream zos;
	private FileInputStream inFileStream;
	private OutputStream out = inOut.getOutputStream();
	private InputStream in = inOut.getInputStream();
	private ZipEntry currentEntry = null;
	private byte buf[] = new byte[BUFF_SIZE];

	public OnDemandZipInputStream(File file) throws IOException {
		this(Collections.singletonList(file));
	}

	public OnDemandZipInputStream(File file, FileFilter filter) throws IOException {
		this(Collections.singletonList(file), filter);
	}
	
	public OnDemandZipInputStream(List<File> files) throws IOException {
		this(files, null);
	}

	public OnDemandZipInputStream(List<File> files, FileFilter filter) throws IOException {
		if (files == null) {
			throw new IllegalArgumentException();
		}
		for (File f : files) {
			if (f.isDirectory()) {
				flattenFiles(f, "", filesAndfolders, filter);
			} else {
				filesAndfolders.put(f, null);
			}
		}
		// zos writes into the output end of the buffer that read() drains.
		zos = new ZipOutputStream(out);
		iterator = filesAndfolders.keySet().iterator();
	}

	private void flattenFiles(final File f, String baseName, Map<File, String> filesAndfolders, final FileFilter filter) {
		if (f.isDirectory()) {
			// Builds the prefix from the parent's prefix: a top directory csvs gives "/csvs", and
			// its subfolder sub gives "/csvs/sub".
			final String name = baseName + "/" + f.getName();
			File[] list = f.listFiles(new FileFilter() {
				public boolean accept(File file) {
					// The filter is applied to subdirectories too, so rejecting a directory skips
					// everything under it.
					return (file.isFile() || file.isDirectory()) && file.canRead() && (filter==null || filter.accept(file));
				}
			});
			// listFiles returns null when the directory cannot be listed, and that case is treated
			// as an empty directory.
			for (File tmp : list != null ? list : new File[0]) {
				if (tmp.isDirectory()) {
					flattenFiles(tmp, name, filesAndfolders, filter);
				} else {
					filesAndfolders.put(tmp, name);
				}
			}
		} else {
			filesAndfolders.put(f, null);
		}
		System.out.println("Flattened files: "+filesAndfolders);
	}

	@Override
	public int read() throws IOException {
		if (in.available() <= 0) {
			// Everything buffered has been read, so the buffer is emptied before the next file is
			// compressed into it.
			inOut.reset();// already consumed
			boolean added = addChunk();
			if (added) {
				return in.read();
			}
			return -1;
		}
		return in.read();
	}

	int total = 0;
	/**
	 * Set once zos has been closed, so the next exhausted read returns -1 instead of closing the
	 * stream again.
	 */
	boolean closed = false;
	private Iterator<File> iterator;

	@Override
	public void reset() {
		inOut.reset();
		zos = new ZipOutputStream(out);
		iterator = filesAndfolders.keySet().iterator();
		closed = false;
	}

	private boolean addChunk() throws IOException {
		if (!iterator.hasNext()) {
			if (!closed) {
				zos.close();
				closed = true;
				return true;
			}
			return false;
		} else {
			File file = iterator.next();
			String folderName = filesAndfolders.get(file);
			System.out.println("Adding chunck. File: "+file.getName()+" Dir: "+folderName);
			if (file.length() == 0) {
				//discard since it is not going to be a valid entry
				System.out.println("Discarded chunck as it is empty");
				// Zero-length files get no entry; the recursion moves on to the next file.
				return addChunk();
			}
			// Entry names join the folder prefix and the file name, for example "/csvs/a.txt"; a
			// file given directly is named by its file name alone.
			currentEntry = new ZipEntry(folderName != null ? folderName + "/" + file.getName() : file.getName());
			zos.putNextEntry(currentEntry);
			inFileStream = new FileInputStream(file);
			try {
				int len;
				// The entire file is compressed before returning, so the buffer grows to hold one
				// file's compressed data.
				while ((len = inFileStream.read(buf)) > 0) {
					zos.write(buf, 0, len);
				}
			} finally {
				inFileStream.close();
			}
			zos.closeEntry();
			zos.flush();
		}
		return true;
	}

	public static void main(String[] ar) {
		try {
			OnDemandZipInputStream app = new OnDemandZipInputStream(new File("/home/user/var/csvs"));
			FileOutputStream fos = new FileOutputStream(new File("/home/user/var/ccccc.zip"));
			FileUtil.inputStreamToOutputStream(app, fos, false);

		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			OnDemandZipInputStream app = new OnDemandZipInputStream(new File("/home/user/var/csvs"));
			FileOutputStream fos = new FileOutputStream(new File("/home/user/tmp/ccccc.zip"));
			int index = 0;
			final int CYCLES = 1;
			int buf[] = new int[1024];
			long start = System.nanoTime();
			int read;
			for (int i = 0; i < CYCLES; i++) {
				try {
					read = 0;
					do {

						read = app.read();
						if (read>=0) {
							fos.write(read);
							buf[index++] = read;
							if (index == buf.length) {
								index = 0;
							}
						}
					} while (read>=0);
				} finally {
					fos.close();
				}
				app.reset();
			}
			long total = (System.nanoTime() - start);
			System.out.println("Iterations: " + CYCLES + " time/cycle " + total / CYCLES / 1000 + " us");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
