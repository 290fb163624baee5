package net.dramerio.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class FileUtil {

	private FileUtil() {
		// es lo mismo que un INTERFACE, no inicializelo
	}

	public static final String SEPARATOR = System.getProperty("file.separator");

	/**
	 * Mueve una carpeta hacia otra. Tiene una caracteristica especial, si se
	 * fija <tt>"overrides"</tt> en <tt>false</tt>, entonces no copiara
	 * archivos repetidos. en vez de eso modificara el nombre
	 */
	public static boolean move(File src, File dest, boolean overrides, FilenameFilter filter) throws IOException {
		if (overrides) {
			copy(src, dest, filter);
			deleteFile(src, filter);
			return true;
		}
		if (dest.isFile() && dest.exists()) {
			String name = dest.getName();
			name = addVersion(name);
			// Retries with a bumped name until no existing file is in the way, so an existing
			// destination file is never overwritten on this path.
			return move(src, new File(FileUtil.parent(dest), name), overrides, filter);
		} else {
			copy(src, dest, filter);
			deleteFile(src);
			return true;
		}
	}

	// busca la version del nombre y la incrementa
	private static String addVersion(String name) {
		String newName = null;
		if (name != null) {
			int suffixIndex = name.lastIndexOf('.');
			if (suffixIndex == -1) {
				newName = name + ".1";
			} else {
				// obtengo la extension
				String suffix = StringUtil.getLastPart(name, ".");

				// ahora busco la segunda versión desde atras.
				// obtengo la version
				int versionIndex = StringUtil.getOcurrence(name, ".", 2, true);

				// busco el numero de version y me aseguro sea un int
				int v = -1;
				if (versionIndex != -1) {
					String version = name.substring(versionIndex + 1, suffixIndex);

					try {
						v = Integer.parseInt(version);
					} catch (NumberFormatException nfe) {
						// no es un entero
					}
				}

				if (v > 0) {
					// es un numero valido
					newName = name.substring(0, versionIndex) + "." + (v + 1) + "." + suffix;
				} else {
					newName = name.substring(0, suffixIndex) + ".1." + suffix;
				}
			}
		}
		return newName;
	}

	public static void move(File src, File dest) throws IOException {
		move(src, dest, true, null);
	}

	public static void copy(File src, File dest) throws IOException {
		copy(src, dest, null);
	}

	/**
	 * Copia un archivo o un arbol completo de carpetas hacia el destino. El
	 * filtro solo se aplica al primer nivel de la carpeta fuente.
	 */
	public static void copy(File src, File dest, FilenameFilter filter) throws IOException {
		FileInputStream source = null;
		FileOutputStream destination = null;

		// chequo que src sea legal
		if (!src.exists())
			throw new IOException("source not found: " + src);
		if (!src.canRead())
			throw new IOException("source is unreadable: " + src);

		// chequo que pasa con el destino
		if (src.isFile()) {
			if (!dest.exists()) {
				// el destino no existe
				// tengo que copiar ese nombre que destino que recibi
				// pero me aseguro que el folder exista, sino lo creo

				// el nombre del padre (solo nombre)
				File parentdir = parent(dest);

				// si no existe el padre, lo creo (simple)
				if (!parentdir.exists()) {
					// mkdir creates one level only; a missing grandparent leaves the later
					// FileOutputStream to fail.
					parentdir.mkdir();
				}
			} else if (dest.isDirectory()) {
				// Copying a file onto an existing directory puts it inside under the source's own
				// name.
				dest = new File(dest + File.separator + src.getName());
			}
		} else if (src.isDirectory()) {
			if (dest.isFile()) {
				throw new IOException("cannot copy directory " + src + " to file " + dest);
			}
			if (!dest.exists()) {
				makeSureDirectoryExists(dest);
			}
		}

		if (src.isFile()) {
			// deberia ser verificado por 'SRC'
			try {
				source = new FileInputStream(src);
				destination = new FileOutputStream(dest);

				byte[] buffer = new byte[1024];

				int bytes_read;
				while ((bytes_read = source.read(buffer)) != -1)
					destination.write(buffer, 0, bytes_read);

			} finally {
				if (source != null)
					try {
						source.close();
					} catch (IOException e) {
						;
					}
				if (destination != null)
					try {
						destination.close();
					} catch (IOException e) {
						;
					}
			}
		} else if (src.isDirectory()) {
			// debe copiar un arbol completo
			String[] files = null;
			if (filter != null) {
				files = src.list(filter);
			} else {
				files = src.list();
			}
			String targetfile;
			String target;
			String targetdest;

			int fl = files.length;
			for (int i = 0; i < fl; i++) {
				targetfile = files[i];
				target = src + File.separator + targetfile;
				targetdest = dest + File.separator + targetfile;

				if (new File(target).isDirectory()) {
					// si es un directorio, debo copiar todo en forma recursiva
					File targetdestFile = new File(targetdest);
					// la creo a la carpeta en caso de que no exista
					FileUtil.makeSureDirectoryExists(targetdestFile);
					// The recursive call passes no filter, so the filter only narrows the first
					// level of the source.
					copy(new File(target), targetdestFile);
				} else {
					// debe copiar el nombre
					try {
						source = new FileInputStream(target);
						destination = new FileOutputStream(targetdest);

						byte[] buffer = new byte[1024];

						int bytes_read;
						while ((bytes_read = source.read(buffer)) != -1)
							destination.write(buffer, 0, bytes_read);

					} finally {
						if (source != null)
							try {
								source.close();
							} catch (IOException e) {
								;
							}
						if (destination != null)
							try {
								destination.close();
							} catch (IOException e) {
								;
							}
					}

				}
			}
		}
	}

	/**
	 * Expects depth of at least 1; each level above 1 recurses once more. A path with no parent
	 * resolves to the root if absolute, else to user.dir, so the result is never null.
	 */
	public static File parent(File f, int depth) {
		if (depth == 1) {
			String dirname = f.getParent();

			if (dirname == null) {
				if (f.isAbsolute()) {
					return new File(File.separator);
				} else {
					return new File(System.getProperty("user.dir"));
				}
			} else {
				return new File(dirname);
			}
		} else {
			return parent(parent(f, 1), depth - 1);
		}
	}

	public static final File parent(File f) {
		return parent(f, 1);
	}

	public static void deleteFile(File src) throws IOException {
		deleteFile(src, null);
	}

	/**
	 * acepta filtro
	 */
	public static void deleteFile(File src, FilenameFilter filter) throws IOException {

		if (src.isDirectory()) {
			File[] files = null;
			if (filter != null) {
				files = src.listFiles(filter);
			} else {
				files = src.listFiles();
			}
			int l = files.length;
			for (int i = 0; i < l; i++) {
				// Children are deleted without the filter, so it only picks which first-level
				// entries are removed.
				FileUtil.deleteFile(files[i]);
			}

			// destruye
			src.delete();
		} else {
			// destruye
			src.delete();
		}
	}

	/**
	 * Lee el archivo que recibe como parametro y devuelve los datos contenidos
	 * como un String
	 */
	public static final String fileToString(File f) {
		FileReader fr = null;
		try {
			fr = new FileReader(f);
			return readerToString(fr);
		} catch (Exception exx) {
			exx.printStackTrace();
			return null;
		}
	}

	/**
	 * Lee el archivo que recibe como parametro y devuelve los datos contenidos
	 * como un String pero permite IOExceptions
	 */
	public static final String fileToStringWithEx(final File f) throws IOException {
		FileReader fr = null;
		try {
			fr = new FileReader(f);
			return readerToString(fr);
		} finally {
			if (fr != null) {
				try {
					fr.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

	}

	/**
	 * Lee un Reader de caracteres.
	 * 
	 * @param fr
	 * @return
	 * @throws IOException
	 */
	public static final String readerToString(final Reader fr) throws IOException {
		if (fr == null) {
			return null;
		}
		try {

			// Reads in chunks of 131072 chars (128 K).
			char[] buff = new char[131072];
			int count;
			StringBuffer sb = new StringBuffer();

			do {
				count = fr.read(buff);
				if (count != -1) {
					sb.append(buff, 0, count);
				}
			} while (count != -1);
			return sb.toString();
		} catch (IOException exx) {
			throw exx;
		} catch (Exception exx) {
			exx.printStackTrace();
			return null;
		} finally {
			try {
				if (fr != null) {
					// The reader passed in is always closed here, including on error.
					fr.close();
				}
			} catch (Exception exx) {
				exx.printStackTrace();
			}
		}
	}

	/**
	 * Lee un inputstream de caracteres.
	 * 
	 * @param is
	 * @return
	 * @throws IOException
	 */
	public static final String inputStreamToString(final InputStream is) throws IOException {
		InputStreamReader fr = null;
		try {

			fr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(fr);
			return readerToString(br);
		} catch (IOException exx) {
			throw exx;
		} catch (Exception exx) {
			exx.printStackTrace();
			return null;
		}
	}

	public static final byte[] inputStreamToByteArray(final InputStream is) throws IOException {

		ByteArrayOutputStream buffer = null;
		try {
			buffer = new ByteArrayOutputStream();

			int nRead;
			byte[] data = new byte[16384];

			while ((nRead = is.read(data, 0, data.length)) != -1) {
				buffer.write(data, 0, nRead);
			}

			buffer.flush();
			return buffer.toByteArray();
		} catch (Exception exx) {
			exx.printStackTrace();
			return null;
		} finally {
			if (buffer != null) {
				buffer.close();
			}
			// Closes the caller's stream even on success; read errors are printed and give null.
			is.close();
		}
	}

	public static final void inputStreamToOutputStream(final InputStream is, final OutputStream os) throws IOException {

		inputStreamToOutputStream(is, os, true);
	}

	public static final void inputStreamToOutputStream(final InputStream is, final OutputStream os,
			boolean createBuffered) throws IOException {

		if (createBuffered) {
			BufferedInputStream br = null;
			BufferedOutputStream or = null;

			try {
				br = new BufferedInputStream(is);
				or = new BufferedOutputStream(os);

				int length = 256;
				byte[] buf = new byte[length];

				int read;
				while ((read = br.read(buf, 0, length)) != -1) {
					os.write(buf, 0, read);
				}

				or.flush();

			} catch (Exception exx) {
				throw exx;
			} finally {

				try {

					if (or != null) {
						// Closing the buffered wrapper also closes os. The input stream is never
						// closed in either branch; copy errors are thrown, close errors printed.
						or.close();
					}
				} catch (Exception exx) {
					exx.printStackTrace();
				}
			}
		} else {
			try {

				int length = 256;
				byte[] buf = new byte[length];

				int read;
				while ((read = is.read(buf, 0, length)) != -1) {
					os.write(buf, 0, read);
				}

				os.flush();

			} catch (Exception exx) {
				throw exx;
			} finally {

				try {

					if (os != null) {
						os.close();
					}
				} catch (Exception exx) {
					exx.printStackTrace();
				}
			}

		}
	}

	/**
	 * Escribe un string a un archivo, lo recibe como parametro
	 */
	public static final boolean stringToFile(File f, String str) {
		try (FileWriter fw = new FileWriter(f)) {
			// Uses the platform default charset; returns false instead of throwing.
			fw.write(str);
			fw.close();

			return true;
		} catch (Exception exx) {
			exx.printStackTrace();
			return false;
		}
	}

	/**
	 * Escribe un string a un archivo, lo recibe como parametro pero permite que
	 * se arroje una exception
	 */
	public static final void stringToFileWithEx(File f, String str) throws IOException {

		try (FileWriter fw = new FileWriter(f)) {
			fw.write(str);
			fw.close();
		}
	}

	/**
	 * Verifica que exista un directorio, sino lo crea
	 */
	public static boolean makeSureDirectoryExists(File dir) {
		if (dir == null) {
			return false;
		}
		if (!dir.exists()) {
			// Creates each missing ancestor from the top down; false as soon as one mkdir fails.
			if (makeSureDirectoryExists(parent(dir))) {
				return dir.mkdir();
			}
			return false;
		}
		return true;
	}

	/**
	 * Copia el contenido de un archivo dentro de un OutputStream. No lo lee por
	 * completo, solo lo copia directamente al outputstream.
	 */
	public static void copyFileToStream(File f, OutputStream os) throws IOException {
		try (FileInputStream fis = new FileInputStream(f)) {
		int read = 0;
		byte[] buffer = new byte[1024];
		while ((read = fis.read(buffer)) != -1) {
			os.write(buffer, 0, read);
		}
		// os is left open; the caller owns it.
		fis.close();
		}
	}

	/**
	 * Copia el contenido de un input stream a un archivo
	 */
	public static final void copyInputStreamToFile(final InputStream is, File f) throws IOException {
		try (FileOutputStream fos = new FileOutputStream(f)) {
		byte[] buf = new byte[1024 * 32];
		int len;
		do {
			len = is.read(buf);
			if (len != -1) {
				fos.write(buf, 0, len);
			}
		} while (len != -1);
		// The input stream is left open; copies in 32 KB chunks.
		fos.close();
		}
	}

	public static String getExtension(File file) {
		String filename = file.getName();

		// Splits at the first dot, so "Backup.TAR.gz" gives "tar.gz" and ".bashrc" gives "bashrc".
		int lastDot = filename.indexOf('.');
		if (lastDot == -1) {
			return "";
		} else {
			return filename.substring(lastDot + 1).toLowerCase();
		}
	}

	public static String getExtension(String filename) {
		int lastDot = filename.indexOf('.');
		if (lastDot == -1) {
			return "";
		} else {
			return filename.substring(lastDot + 1).toLowerCase();
		}
	}

	public static String removeExtension(File file) {
		String filename = file.getName();

		return removeExtension(filename);

	}

	public static String removeExtension(String filename) {
		// Also splits at the first dot: "a.b.c" gives "a" and ".bashrc" gives an empty string.
		int lastDot = filename.indexOf('.');
		if (lastDot == -1) {
			return filename;
		} else {
			return filename.substring(0, lastDot);
		}

	}

	/**
	 * dado un archivo base y un nombre de url, genera el file en funcion de esa
	 * url (realiza las divisiones en tokens necesarias). Si la url empieza con
	 * barra, esa barra se quita antes de dividirla.
	 */
	public static final File fileFromBaseAndUrl(File base, String file) {

		if (file.startsWith("/")) {
			file = file.substring(1);
		}

		TabbedString ts = new TabbedString(file, "/");

		int ni = ts.getNumberOfItems();

		for (int i = 0; i < ni; i++) {
			base = new File(base, ts.getItemAt(i));
		}

		return base;
	}

	public static final File createTempFileFromName(String name) throws IOException {
		File f = null;
		if (name == null) {
			f = File.createTempFile("fileutiltmpfile", ".tmp");
		} else {
			// la ideá es crear un archivo con un prefijo del nombre,
			// pero con el sufijo. ese será el temp.

			int idx = name.lastIndexOf(".");
			if (idx == -1) {
				// el prefijo de createTempFile debe tener al menos 3 caracteres
				if (name.length() < 3) {
					while (name.length() < 3) {
						name = name + "_";
					}

				}
				// no tiene extension
				f = File.createTempFile(name, ".tmp");
			} else {
				String suffix = name.substring(idx);
				// "report.pdf" becomes prefix "report." and suffix ".pdf", so the temp name keeps
				// the extension.
				name = name.substring(0, idx) + ".";
				while (name.length() < 3) {
					name = name + "_";
				}
				f = File.createTempFile(name, suffix);
			}
		}

		if (f != null) {
			// Removed only on normal JVM exit.
			f.deleteOnExit();
		}

		return f;
	}

	/**
	 * Crea un archivo temporal que conserva el nombre recibido, dentro de una
	 * carpeta temporal propia.
	 * 
	 * NOTA: es IMPORTANTE recordar llamar a deleteTempFileCreatedWithPreserve
	 * para el clean up de la carpeta que se crea para preservar el nombre del
	 * archivo.
	 * 
	 * Debe ser usado para archivos efimeros.
	 */
	public static final File createTempFilePreserveName(String name) throws IOException {
		File tempFolder = new File(rootTmpFolder, getTmpFolderName());
		// The folder is registered for delete-on-exit before the file, and the JVM deletes in
		// reverse order of registration, so at exit the file goes first and the folder is then
		// empty enough to be removed.
		tempFolder.deleteOnExit();
		tempFolder.mkdir();

		File f = new TempFile(tempFolder, name);
		f.deleteOnExit();

		return f;
	}

	static class TempFile extends File {

		/**
		 * clase para denotar que el archivo es temporal y puede ser borrado con
		 * 'deleteTempFileCreatedWithPreserve'
		 */
		private TempFile(File folder, String name) {
			super(folder, name);
		}
	}

	public static final File createTempFolder() {
		File result = new File(rootTmpFolder, getTmpFolderName());
		// Delete-on-exit only succeeds if the folder is empty by then.
		result.mkdirs();
		result.deleteOnExit();
		return result;
	}

	public static final File createTempFolder(String name) {
		File result = new File(rootTmpFolder, name);
		// An existing folder of that name is reused, contents included.
		if (result.exists()) {
			result.deleteOnExit();
			return result;
		}

		result.mkdirs();
		result.deleteOnExit();
		return result;
	}

	private static final File rootTmpFolder = new File(System.getProperty("java.io.tmpdir"));
	private static final Object tmpFileLock = new Object();
	private static int tmpfoldercounter = -1;
	private static final String tmpfolderprefix = "tmpfolder" + System.currentTimeMillis();

	private static final String getTmpFolderName() {
		synchronized (tmpFileLock) {
			if (tmpfoldercounter == -1) {
				Random r = new Random();
				// The first call picks a random start from 0 to 65535; later calls increment under
				// the lock, so names are unique within this JVM, e.g. "tmpfolder" plus load time
				// plus "4242".
				tmpfoldercounter = (r.nextInt()) & 65535;
			}
			return tmpfolderprefix + (++tmpfoldercounter);
		}
	}

	/**
	 * borra un archivo creado con 'createTempFilePreserveName' e intenta borrar
	 * su carpeta, si no se borra por que tiene contenido ignora y mantiene esa
	 * carpeta
	 */
	public static final boolean deleteTempFileCreatedWithPreserve(File f) {
		boolean isTempFile = true;
		if (f instanceof TempFile == false) {
			isTempFile = false;
			System.out.println(
					"FileUtil. Attempt to delete non TempFile with deleteTempFileCreatedWithPreserve: " + f.getAbsolutePath());
		}
		File parent = f.getParentFile();

		// A non-TempFile is still deleted, but its folder is always kept.
		boolean result = f.delete();
		if (result && isTempFile) {
			// File.delete fails on a non-empty folder, so a folder with other content stays.
			parent.delete();
		}
		return result;
	}

	// Size constants
	/** Constant indicating number of bytes in a kilobyte */
	public static final long KILO = 1024;
	/**
	 * 1048576 bytes; MEGA_50 is 52428800.
	 */
	public static final long MEGA = KILO * KILO;
	public static final long MEGA_50 = MEGA * 50;
	public static final long MEGA_100 = MEGA * 100;
	public static final long MEGA_500 = MEGA * 500;

	/**
	 * data un archivo padre y un match, te devuelve todos los archivos/carpetas
	 * que cumplan el match La cantidad maxima de niveles es es maxlevel, (-1
	 * por todos) notese que no peudes asegurar que no sean iguales, busca por
	 * match, no por equals
	 */
	public static List<File> findChilds(File file, String match, int maxlevel) {
		List<File> l = new ArrayList<File>();
		FileUtil.findChilds(file, match, maxlevel, l);
		return l;
	}

	private static void findChilds(File file, String match, int maxlevel, List<File> files) {
		String fname = file.getName();

		// A file matching both by name and by path is still added once.
		if (Match.match(fname, match) || Match.match(file.getAbsolutePath(), match)) {
			files.add(file);
		}

		// -1 means no depth limit; 0 checks only the file itself, 1 adds its direct children.
		if (maxlevel == -1 || maxlevel > 0) {

			if (file.isDirectory()) {
				File[] ff = file.listFiles();
				int ffl = ff.length;
				for (int i = 0; i < ffl; i++) {
					FileUtil.findChilds(ff[i], match, maxlevel != -1 ? maxlevel - 1 : maxlevel, files);
				}
			}
		}
	}

	// borra recursivamente el contenido de 'dir' y, si onlyContents es false, tambien 'dir'
	public static boolean deleteDir(File dir, boolean onlyContents) {

		if (!dir.exists()) {
			return true;
		}

		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]), false);
				// Stops at the first failure, leaving the remaining entries in place.
				if (!success) {
					return false;
				}
			}
		}

		// The directory is now empty so delete it
		return onlyContents ? true : dir.delete();
	}

	public static boolean deleteDir(File dir) {
		return deleteDir(dir, false);
	}

	public static File getCurrentDirectory() {
		try {
			File f = new File(".");
			// "." resolves against user.dir.
			return f.getCanonicalFile();
		} catch (Exception exx) {
			throw new RuntimeException("PROBLEMCANONICALPATH");
		}
	}

	/**
	 * @param file
	 * @return - the number of lines if LineNumberReader doesn't skip beyond
	 *         lastRecord.
	 */
	public static int getTotalOfLines(final File file) {

		FileReader fileRead = null;
		LineNumberReader lineRead = null;

		try {
			RandomAccessFile randFile = new RandomAccessFile(file, "r");
			long lastRec = randFile.length();
			randFile.close();

			fileRead = new FileReader(file);
			lineRead = new LineNumberReader(fileRead);

			// LineNumberReader counts line terminators, so "a\nb" gives 1 and a last line with no
			// terminator is not counted. Skipping the byte length always reaches the end, since a
			// file never holds more chars than bytes.
			lineRead.skip(lastRec);
			int countRec = lineRead.getLineNumber();

			return countRec;
		} catch (IOException e1) {
			throw new RuntimeException("PROBLEM_CANNOT_COUNT_LINE");
		} finally {
			try {
				if (fileRead != null) {
					fileRead.close();
				}
				if (lineRead != null) {
					lineRead.close();
				}
			} catch (IOException e) {
				// ignore
			}
		}
	}

	public static class SuffixFileFilter implements FilenameFilter {

		private String suffix;

		public SuffixFileFilter(String suffix) {
			this.suffix = suffix;
		}

		@Override
		public boolean accept(File dir, String name) {
			String name2 = StringUtil.getLastPart(name, ".");
			// Exact, case-sensitive comparison.
			return suffix.equals(name2);
		}
	}

	/**
	 * seguramente no sirva para todos los sistemas operativos; duplica cada
	 * barra invertida del path.
	 */
	public static String scapeRegex(String path) {
		StringBuffer sb = new StringBuffer(path);
		StringBuffer ret = new StringBuffer("");
		char ch;
		for (int i = 0; i < sb.length(); i++) {
			ch = sb.charAt(i);
			ret.append(ch);
			// "C:\dir" becomes "C:\\dir".
			if (ch == '\\') {
				ret.append('\\');
			}
		}
		return ret.toString();
	}

	/**
	 * removes the suffix as foo.brs.code will become foo
	 * 
	 * @param fileName
	 * @return
	 */
	public static String removeSuffix(String fileName) {
		if (fileName != null) {
			int index = StringUtil.getOcurrence(fileName, ".", 1, true);
			if (index != -1) {
				fileName = fileName.substring(0, index);
			}
		}
		return fileName;
	}

	public static boolean isEmpty(File parent) {
		if (parent != null) {
			if (parent.isDirectory()) {
				return parent.listFiles().length == 0;
			} else {
				return parent.exists();
			}
		}
		// A null argument counts as empty.
		return true;
	}

	/**
	 * Gets the total size of all the files in the directory.
	 * 
	 * @return the total size of all files in bytes, as a long
	 */
	public static long getFolderSize(final File dir) {
		if (dir == null) {
			// A plain file gives its own length; a directory sums all files below it.
			throw new IllegalArgumentException();
		}

		if (dir != null && dir.isFile()) {
			return dir.length();
		}

		long size = 0;

		for (File file : dir.listFiles()) {
			if (file.isFile())
				size += file.length();
			else if (file.isDirectory())
				size += getFolderSize(file);
		}

		return size;
	}

	public static List<String> fileToList(File f) throws IOException {
		List<String> l = new ArrayList<String>();
		BufferedReader r = new BufferedReader(new FileReader(f));

		try {
			String line = null;

			// Lines come without terminators, decoded with the default charset.
			while ((line = r.readLine()) != null) {
				l.add(line);
			}
		} finally {
			if (r != null) {
				try {
					r.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return l;
	}

	/**
	 * Computes the hash of a file using the algorithm given as a parameter. All
	 * algorithms accepted by <code>MessageDigest.getInstance()</code> are
	 * accepted by this function. The returned hash is a byte array of the hash
	 * of the input file.
	 *
	 * @param filePath
	 *            Input file.
	 * @param hash
	 *            Algorithm to use.
	 * @return Returns a byte array of the hash of the file.
	 * @exception IOException
	 *                An exception is risen if the input file cannot be found or
	 *                opened.
	 * @exception NoSuchAlgorithmException
	 *                An exception is risen of the algorithm chosen in the first
	 *                parameter of the function is not known.
	 */
	public static byte[] hashFile(Path filePath, String hash) throws NoSuchAlgorithmException, IOException {
		MessageDigest md = MessageDigest.getInstance(hash);
		try (FileChannel fc = FileChannel.open(filePath)) {
		long meg = 1024l * 1024;
		long len, size;
		len = fc.size();
		long pos = 0;

		while (pos < len) {
			size = Math.min(meg, len - pos);
			// Maps one 1 MB window at a time, keeping each mapping far below the per-map size
			// limit; an empty file gives the digest of no input.
			MappedByteBuffer mbb = fc.map(FileChannel.MapMode.READ_ONLY, pos, size);
			md.update(mbb);
			pos += size;
		}
		}

		return md.digest();
	}

	/**
	 * 
	 * This functions just call the hashFile function giving "MD5" as the
	 * algorithm parameter, falling back to MD5Util if the JRE lacks MD5.
	 *
	 * @param filePath
	 *            Input file.
	 * @return Returns a byte array of the hash of the file.
	 * @exception java.io.IOException
	 *                An exception is risen if the input file cannot be found or
	 *                opened.
	 */
	public static byte[] MD5File(Path filePath) throws IOException {
		try {

			return hashFile(filePath, "MD5");

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// Used only when the JRE offers no MD5 algorithm.
			return MD5Util.hashFile(filePath);
		}
	}

	/**
	 * 
	 * Computes the MD5 sum with a custom implementation instead of the
	 * implementation of the jre.
	 *
	 *
	 * @param filePath
	 *            Input file.
	 * @return Returns a byte array of the hash of the file.
	 * @exception java.io.IOException
	 *                An exception is risen if the input file cannot be found or
	 *                opened.
	 */
	public static byte[] MD5FileWithoutDependencies(Path filePath) throws IOException {
		return MD5Util.hashFile(filePath);
	}

	public static void main(String[] args) {

		try {
			System.out.println(HexStringX.printHex(hashFile(new File("/home/jdoe/kernel.indra.tgz").toPath(), "MD5")));
			System.out.println(HexStringX.printHex(MD5Util.hashFile(new File("/home/jdoe/kernel.indra.tgz").toPath())));
			System.out.println(HexStringX.printHex(hashFile(new File("/home/jdoe/devices.csv").toPath(), "MD5")));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean maybeUnixPipe(String fileName) throws IOException {
		return maybeUnixPipe(new File(fileName));
	}

	public static boolean maybeUnixPipe(File file) throws IOException {
		if (file == null)
			return false;
		// isOther is true for entries that are not regular files, directories or links, such as
		// pipes or devices; platforms without the unix view throw UnsupportedOperationException.
		return (Boolean) Files.getAttribute(file.toPath(), "unix:isOther");
	}

	/**
	 * find the the first line having the search data in it.
	 * 
	 * @param file
	 * @param searchQuery
	 * @throws IOException
	 */
	public static String findInFile(File file, String searchQuery) throws IOException {
		if (ObjectHelper.isVoid(searchQuery)) {
			return null;
		}
		// The query is trimmed but each line is compared as read, with the default charset.
		searchQuery = searchQuery.trim();

		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			String line;
			while ((line = br.readLine()) != null) {
				if (line.contains(searchQuery)) {
					return line;
				}
			}
			return null;
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (Exception e) {
				System.err.println("Exception while closing bufferedreader " + e.toString());
			}
		}
	}

	public static boolean isFileCanRead(File f) {
		if (f != null)
			return f.isFile() && f.canRead();
		return false;
	}
}
