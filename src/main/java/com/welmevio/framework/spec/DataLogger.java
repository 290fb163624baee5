package com.welmevio.framework.spec;

import java.util.Iterator;
import java.util.Map;

/**
 *
 * Logs data in an external source (file, permanent storage, DB, etc) so it can be retrieved later for further processing (when server is down).  
 * These are meant to be used for critical information, such as transactional data or time critical operations in which manual retry capabilities are needed.<br />
 * <br />
 * The data is stored and can be retrieved at startup each time. Then, the logged object can be removed if the logged operation was successful.<br />
 * <br />
 * It is important to notice that, in this interface, it fosters the use of <code>Object</code>s whenever the implementations are going to be persistent in hard drive. In this way the implementations can be as portable as possible allowing for any Serial Format to be used (Binary, XML, Whatever).<br />
 *
 * @param <T> The type of the data to be logged. 
 */
@SuppressWarnings("unchecked")
public interface DataLogger<T> {
	/**
	 * Logs the data in the logger for later use.
	 * @param data The data to be logged.
	 * @param ctx Context for the data itself. This context will be recovered at startup time.
	 * @return The DataLoggerFile that contains the identifier of the log operation. This is used to <code>remove</code> the logged object (once) after it was successfully processed.
	 * @throws DataLoggerException If any critical exception happens while logging the file. and/or unable to persist the data.
	 */
	public DataLoggerFile<T> log(T data, Map<String, Object> ctx) throws DataLoggerException;
	
	/**
	 * Retrieves all the logged data. This is meant to be used at startup so any previous failure can be recovered. 
	 * @return The previously logged data.
	 */
	public Iterator<DataLoggerFile<T>> retrieve() throws DataLoggerException;
	
	/**
	 * Removes the already processed object from the logger so it is not retrieved at next startup of the application.
	 * @param id The ID of the logged data.
	 */
	public DataLoggerFile<T> remove(String id) throws DataLoggerException;

	/**
	 * Removes all the previously stored logs. Anything that is stored in the logger if removed. This
	 * can be used, for example, at the beginning of the day, when storage is guaranteed to be there.
	 * 
	 * @throws DataLoggerException
	 * 			If any critical error happens during the process.
	 */
	public void removeAll() throws DataLoggerException;
	
	/**
	 * This is a logged file. Contains the logged data and the logging context that was added at logging time.
	 * 
	 * @param <T> The log data type.
	 */
	@SuppressWarnings("hiding")
	public interface DataLoggerFile<T> {
		/**
		 * The ID of the data in the logger.
		 * 
		 * @return the data ID.
		 */
		public String getId();
		
		/**
		 * The logged data.
		 * 
		 * @return the logged data.
		 */
		public T getData();
		
		/**
		 * The logging context.
		 * 
		 * @return the logging context.
		 */
		public Map<String, Object> getCtx();
	}
	
	/**
	 * Error codes.
	 */
	public enum Error {
		/**
		 * Cannot write to a dir.
		 */
		CANNOT_WRITE_TO_A_DIR, 
		
		/**
		 * Cannot write message to file.
		 */
		CANNOT_WRITE_TO_FILE,
		
		/**
		 * Cannot write to existing file.
		 */
		CANNOT_WRITE_TO_EXISTING_FILE, 
		
		/**
		 * Cannot read from a directory.
		 */
		CANNOT_READ_FROM_A_DIR,
		
		/**
		 * Cannot read from file.
		 */
		CANNOT_READ_FROM_FILE,
		
		/**
		 * Classname for the log element could not be found.
		 */
		CLASSNAME_NOT_FOUND, 
		
		/**
		 * Invalid type of object.
		 */
		INVALID_OBJECT_TYPE,
		
		/**
		 * Invalid configuration for the logger dir.
		 */
		INVALID_LOGGER_DIR,
		
		/**
		 * could not write to the logger dir.
		 */
		CANNOT_WRITE_TO_LOGGER_DIR,
		
		/**
		 * Failed to log the data.
		 */
		FAILED_TO_LOG_DATA,

		/**
		 * The selected file isn't a valid file.
		 */
		INVALID_FILE,
		
		/**
		 * The selected file doesn't have a valid persisted object in it.
		 */
		INVALID_FILE_CONTENT, 
    /**
     * The file exists and shouldn't.
     */
    LOG_FILE_EXISTS, 
    /**
     * The file doesn't exist and should.
     */
    LOG_FILE_DOESNT_EXIST,
    /**
     * It should be a directory and it isn't.
     */
    LOG_FILE_ISNT_A_DIRECTORY;
	}
}
