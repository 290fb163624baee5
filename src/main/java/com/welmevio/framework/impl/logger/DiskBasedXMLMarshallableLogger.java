/*
 * Stores each logged XMLMarshallable on disk in its own entry directory, grouped under one
 * directory per day inside a configured base directory. Each entry holds the data file and a
 * metadata file with the entry id, write time and caller context. onInit must run first because it
 * resolves and checks baseDir. log picks a new id and path with getIdAndPath, then writes both
 * files inside a transaction through WriteXMLTask, whose rollback deletes the entry directory.
 * retrieve and remove read entries back with getLoggerFileReal, which parses both files and
 * rebuilds the objects through the global class factory.
 */
package com.welmevio.framework.impl.logger;

import com.welmevio.framework.spec.DataLoggerException;
import com.welmevio.framework.spec.XMLMarshallableLogger;
import com.welmevio.util.ArrayIterator;
import com.welmevio.util.CompoundIteratorX;
import com.welmevio.util.spec.transaction.TransactionContextUtil;
import com.welmevio.util.spec.transaction.TransactionException;
import com.welmevio.util.spec.transaction.TransactionExecutor;
import com.welmevio.util.spec.transaction.TransactionTask;
import com.welmevio.util.transaction.SimpleTransactionSupport;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.ClassFactoryManager;
import net.dramerio.util.ClassFactoryUtil;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.DateUtil;
import net.dramerio.util.FileUtil;
import net.dramerio.util.IDGenerator;
import net.dramerio.util.InitializableBase;
import net.dramerio.util.ObjectHelper;
import net.dramerio.util.StringUtil;
import net.dramerio.util.TransformIterator;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.xmap.AbstractXMLMarshallable;
import net.dramerio.util.xmap.XMLMarshallable;
import net.dramerio.util.xmap.XMLMarshallableUtil;
import net.dramerio.util.xmap.XMapManager;

public class DiskBasedXMLMarshallableLogger extends InitializableBase implements XMLMarshallableLogger {
		
	
	private static final ClassLog log = ClassLog.getClassLog("[XMAP_FILESYSTEM]");

	
	private static final String DAY_FORMAT = "yyyyMMdd";
	private static final String DATE_FORMAT = "HHmmss.SSS";
	private static final String ENCODING = "UTF-8";
	
	private static final String DATA_NAME = "data.xml";
	private static final String METAINF_NAME = "data.xml.mi";

	private File baseDir;
	
	
	
	public DiskBasedXMLMarshallableLogger(){
	}
	
	

	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		
		// The configured directory may contain system property references, which are expanded
		// before use.
		String s = ch.getString("loggerDir");
		if (ObjectHelper.isVoid(s)){
			throw new RuntimeException(Error.INVALID_LOGGER_DIR + ":" + s);
		}
		s = StringUtil.replaceSystemProperties(s);
		
		baseDir = new File(s);
		// A missing directory is created first, so a bad configuration only fails at init when the
		// path is not a writable directory.
		FileUtil.makeSureDirectoryExists(baseDir);
		if (!(baseDir.isDirectory())){
			throw new RuntimeException(Error.INVALID_LOGGER_DIR + ": " + s);
		}
		if (!(baseDir.canWrite())){
			throw new RuntimeException(Error.CANNOT_WRITE_TO_LOGGER_DIR + ": " + s);
		}
		
	}
	
	/**
	 * Null data writes nothing and returns null. The result is the entry read back from disk, so
	 * it holds the stored id and metadata context.
	 */
	public DataLoggerFile<XMLMarshallable> log (XMLMarshallable data, final Map<String, Object> ctx) throws DataLoggerException {
	
		if (data == null){
			return null;
		}
		
		data.addHiddenAttribute("___RESET_HIDDEN_ATTS___214358348756__");
		
		Object[] idAndPath = getIdAndPath ();
		final String id = (String)idAndPath[0];
		final File realPath = (File)idAndPath[1];
		
		try {
			// start() runs run() and returns its value. The task is registered in the current
			// transaction context and performed by commit. If commit fails, rollback deletes the
			// entry directory and false is returned.
			boolean committed = (Boolean)new TransactionExecutor(){
				protected Object run(Object param) {
					TransactionContextUtil.addTask(new WriteXMLTask(id, realPath, data, ctx));
					SimpleTransactionSupport sts = new SimpleTransactionSupport();
					try {
						sts.commit();
						return true;
					} catch (TransactionException e) {
						log.error("", e);
						try {
							sts.rollback();
						} catch (TransactionException e2) {
							log.error("", e2);							
						}
						return false;
					}
				}
			}.start();
			
			if (!committed){
				throw new DataLoggerException(Error.FAILED_TO_LOG_DATA.toString());
			}
		} catch (Exception e){
			// Everything thrown inside the try, including the failed-commit exception above,
			// reaches the caller wrapped in a DataLoggerException.
			throw new DataLoggerException(e);
		}
		// The parent of the data file is the entry directory that holds both data.xml and
		// data.xml.mi.
		return getLoggerFileReal(realPath.getParentFile());		
	}
	
	/**
	 * The directory is baseDir/<day>/<generated id>, and the returned id joins them as
	 * "<day>_<generated id>". If a data file already exists there, it recurses with a freshly
	 * generated id. The result is a two-element array of the id String and the data File.
	 */
	private Object[] getIdAndPath (){
		File f = null;
		String id = IDGenerator.generateNewId(System.currentTimeMillis() + "");
		
		try {
			String day = DateUtil.toNiceDateString(new Date(), DAY_FORMAT);
			File containingFolder = new File(baseDir, day + System.getProperty("file.separator") + id);				
			FileUtil.makeSureDirectoryExists(containingFolder);
			id = day + "_" + id;			
			f = new File(containingFolder, DATA_NAME);
			if (f.exists()){
				throw new DataLoggerException(Error.LOG_FILE_EXISTS);
			}
		} catch (DataLoggerException e){
			if (Error.LOG_FILE_EXISTS.equals(e.getLoggerError())){
				return getIdAndPath();
			}
		}
		
		return new Object[]{id, f};		
	}

	/**
	 * This reverses getIdAndPath: the part before the first underscore is the day folder and the
	 * rest is the entry folder. yyyyMMdd contains no underscore, so the first underscore is the
	 * separator.
	 */
	private File getDataPathFromId(String id)throws DataLoggerException{
		String day = StringUtil.getFirstPart(id, "_");
		id = StringUtil.truncateFirstPart(id, "_");		
		File containingFolder = new File(baseDir, day + System.getProperty("file.separator") + id);
		return new File(containingFolder, DATA_NAME);		
	}
	
	/**
	 * This walks two levels lazily. Each child of baseDir is taken as a day directory, and each of
	 * its children as an entry directory; CompoundIteratorX flattens them. An entry that fails to
	 * load yields null instead of ending the iteration.
	 */
	public Iterator<DataLoggerFile<XMLMarshallable>> retrieve ()  throws DataLoggerException {

		File[] dayDirs = baseDir.listFiles();		
		Iterator<File> fileIterator = new CompoundIteratorX<File>(new TransformIterator(new ArrayIterator<File>(dayDirs)){
			public Iterator<File> transform (Object obj){
				File f = (File)obj;				
				return new ArrayIterator<File>(f.listFiles());
			}
		});
	

		return new TransformIterator(fileIterator){
			
			public Object transform (Object obj){
				File f = (File)obj;
				try {
					return getLoggerFileReal(f);
				} catch (DataLoggerException e) {
					e.printStackTrace();
					return null;
				}
			}			
			// This deletes the entry directory behind the last returned item, then removes its day
			// directory once that day has no entries left.
			public void remove(){
				System.out.println("removing..." + originalItem);
				File f = (File)originalItem;
				FileUtil.deleteDir(f);
				if (FileUtil.isEmpty(FileUtil.parent(f))){
					FileUtil.deleteDir(FileUtil.parent(f));
				}
			}
		};
	}
	
	private boolean isDataDir (File dataDir){
		return true;
	}

	private boolean isDayDir (File dayDir){
		return true;
	}
	

	/**
	 * f is an entry directory. The metadata map becomes the context, and DummyXMLFile reads the
	 * entry id from it.
	 */
	private DataLoggerFile<XMLMarshallable> getLoggerFileReal (File f) throws DataLoggerException{
		
		XMLMarshallable data=getFileReal(new File(f, DATA_NAME));
		XMLMarshallable ctx=getFileReal(new File(f, METAINF_NAME));

		return new DummyXMLFile(data, ctx!= null?ctx.toXMap():null);
	}
	
	/**
	 * The XML is parsed into a map, the class factory creates an object from that map, and
	 * fromXMap fills it in. A null map or a non-XMLMarshallable object gives a specific error; any
	 * other failure is wrapped.
	 */
	private XMLMarshallable getFileReal (File f) throws DataLoggerException {
		
		try {
			String s = FileUtil.fileToString(f);
			Map m = XMapManager.getDefaultParser().loadFromString(s, true);
			if (m == null){
				throw new DataLoggerException(Error.INVALID_FILE.toString());
			}
			Object obj = ClassFactoryUtil.getObject(ClassFactoryManager.getGlobal(), m);
			if (!(obj instanceof XMLMarshallable)){
				throw new DataLoggerException(Error.INVALID_FILE_CONTENT.toString());
			}
			((XMLMarshallable)obj).fromXMap(m);
			
			return (XMLMarshallable)obj;
			
		} catch (DataLoggerException e){
			throw e;
			
		} catch (Exception e){
			throw new DataLoggerException(e);
		}		
	}
	

	/**
	 * This transaction step writes the data file and then its metadata. The metadata name is the
	 * data path plus ".mi", which equals METAINF_NAME because the path ends in data.xml. Rollback
	 * deletes the whole entry directory, so a half-written entry is not left behind.
	 */
	private static class WriteXMLTask implements TransactionTask {
		private File path;
		private XMLMarshallable content;
		private Map<String, Object> ctx;
		private String id;
		
		public WriteXMLTask(String id, File path, XMLMarshallable content, Map<String, Object> ctx){
			this.id=id;
			this.path=path;
			this.content=content;
			this.ctx=ctx;
		}
		
		public String getName() {
			return getClass().getName();
		}

		public void execute() throws Exception {
			writeFile(path, content);
			Date date = new Date();
			DummyMetaInfo mi=new DummyMetaInfo(id, date, ctx);
			writeFile(new File(path.getAbsolutePath()+".mi"), mi);
		}
		
		public void rollback() throws Exception {
			FileUtil.deleteDir(FileUtil.parent(path));
		}

		
		/**
		 * An exclusive file lock is held while the UTF-8 serialized map, under the root name
		 * "xmap", is written. The finally block releases the lock before closing the channel.
		 */
		private void writeFile(File f, XMLMarshallable c) throws Exception{
			FileChannel channel = new RandomAccessFile(f,"rw").getChannel();			
			FileLock lock = null;
			try {
				lock = channel.lock();
				
				Map m = c.toXMap();
				byte[] bb = XMapManager.getDefaultParser().mapToBinary("xmap", m, ENCODING, true); 
	
				ByteBuffer src = ByteBuffer.wrap(bb);
				channel.write(src);
						
				
			} finally {
				if (lock != null){ lock.release(); }
				if (channel != null){ channel.close(); }
			}

		}

	}
	/**
	 * obj is the logged data and ctx is the metadata map. The id therefore comes from that map's
	 * "id" key, which DummyMetaInfo.toXMap writes.
	 */
	public static class DummyXMLFile implements DataLoggerFile<XMLMarshallable>{

		
		private XMLMarshallable obj;
		private String id;
		private Map<String, Object> ctx;
		public DummyXMLFile(XMLMarshallable obj, Map<String, Object> ctx){
			this.id=(String)ctx.get("id");
			this.obj=obj;
			this.ctx=ctx;
		}
		
		public XMLMarshallable getData(){
			return obj;
		}
		
		public Map getCtx(){
			return ctx;
		}

		public String getId() {
			return id;
		}

		
	}
	/**
	 * The metadata record stored as data.xml.mi. fromXMap reads back the same "id", "date" and
	 * "ctx" keys that toXMap writes.
	 */
	public static class DummyMetaInfo extends AbstractXMLMarshallable{
		private String id;
		private Date date;
		private Map<String, Object> ctx;
		public DummyMetaInfo(){
			
		}
		
		public DummyMetaInfo(String id, Date date, Map<String, Object>ctx){
			this.id=id;
			this.date=date;
			this.ctx=ctx;
		}
		

		public Map toXMap() {
			Map m = super.toXMap();
			XMLMarshallableUtil.setString(m, "id", id);
			XMLMarshallableUtil.setDate(m, "date", date);
			m.put("ctx", ctx);
			return m;
		}

		public void fromXMap(Map m) throws InvalidFormatException {
			super.fromXMap(m);
			date=XMLMarshallableUtil.getDate(m, "date");
			id=XMLMarshallableUtil.getString(m, "id");
			ctx=(Map)m.get("ctx");
		}

	
	}
	


	/**
	 * The id is mapped to its entry directory, which must exist and be a directory. The entry is
	 * read before it is deleted so it can be returned.
	 */
	public DataLoggerFile<XMLMarshallable> remove(String id)
			throws DataLoggerException {
		File f = getDataPathFromId(id);
		if (f != null){
			f = f.getParentFile();
		}
		if(!f.exists()){
			throw new DataLoggerException(Error.LOG_FILE_DOESNT_EXIST);
		}
		if(!f.isDirectory()){
			throw new DataLoggerException(Error.LOG_FILE_ISNT_A_DIRECTORY);
		}
		
		DataLoggerFile<XMLMarshallable> tmp=getLoggerFileReal(f);
		
		FileUtil.deleteDir(f);
		
		return tmp;
	}

	public void removeAll() throws DataLoggerException {
		FileUtil.deleteDir(baseDir, true);
	}
}
