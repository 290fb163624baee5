package com.welmevio.framework.spec;

import java.util.Iterator;
import java.util.Map;

import net.dramerio.util.xmap.XMLMarshallable;

/**
 * A DataLogger for XMLMarshallable data.
 */
public interface XMLMarshallableLogger extends DataLogger<XMLMarshallable> {
	/**
	 * Logs the data in the logger for later use.
	 * 
	 * @param data
	 *            The data to be logged.
	 * @param ctx
	 *            Context for the data itself. This context will be recovered at
	 *            startup time. This context will be logged along with the data
	 * 
	 * @return The DataLoggerFile that contains the identifier of the log
	 *         operation. This is used to <code>remove</code> the logged
	 *         object (once) after it was successfully processed.
	 * @throws DataLoggerException
	 *             If any critical exception happens while logging the file.
	 *             and/or unable to persist the data.
	 */
	@Override
	public DataLoggerFile<XMLMarshallable> log(XMLMarshallable data,
			Map<String, Object> ctx) throws DataLoggerException;

	/**
	 * Retrieves all the logged data. This is meant to be used at startup so any
	 * previous failure can be recovered.
	 * 
	 * @return The previously logged data.
	 * @throws DataLoggerException
	 *             if an error occurs retrieving the data.
	 */
	@Override
	public Iterator<DataLoggerFile<XMLMarshallable>> retrieve()
			throws DataLoggerException;
}
